/*
 * Loads either a category's video list or search results for a key in the background and hands the
 * raw String to VideoListView.onDataList on the main thread. Both tasks get their arguments in the
 * order name-or-key, offset, count, and both report through that one callback, so the view cannot
 * tell which request a result answers.
 */
package com.evdavan.lh.presenters;

import android.os.AsyncTask;

import com.evdavan.lh.presenters.viewinface.VideoListView;

public class VideoHelper extends Presenter {

	private VideoListView dataView;
	private GetVideoListTask getVideoListTask;
	private GetSearchTask getSearchTask;
	
	public VideoHelper(VideoListView dataView){
		this.dataView = dataView;
	}
	
	/**
	 * offset and count are sent as text, e.g. (…, 20, 10) passes "20" and "10" as params[1] and
	 * params[2].
	 */
	public void getDataList(String category, int offset, int count){
		getVideoListTask = new GetVideoListTask();
		getVideoListTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, category, String.valueOf(offset), String.valueOf(count));
	}
	
	public void getSearch(String key, int offset, int count){
		getSearchTask = new GetSearchTask();
		getSearchTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, key, String.valueOf(offset), String.valueOf(count));
	}
	
	class GetSearchTask extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().searchList(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String s) {
            if(dataView != null){
            	dataView.onDataList(s);
            }
        }

	}
	
	class GetVideoListTask extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... params) {
            return ApiHelper.getInstance().getVideoList(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String s) {
            if(dataView != null){
            	dataView.onDataList(s);
            }
        }

	}

    /**
     * Empty; tasks already started still run and deliver to dataView if it is non-null.
     */
    @Override
    public void onDestory() {
    	
    }
}
