/*
 * Starts background requests for a user's focus list, a user's follow list and a focus state, and
 * hands each reply string back to a FocusView. Each public method builds a new AsyncTask and runs
 * it on the shared LIMITED_TASK_EXECUTOR from Presenter. The task's doInBackground passes its
 * string arguments in order to the ApiHelper singleton. onPostExecute runs on the main thread and
 * forwards the reply only when the view reference is non-null.
 */
package com.evdavan.lh.presenters;

import android.os.AsyncTask;

import com.evdavan.lh.presenters.viewinface.FocusView;

public class FocusHelper extends Presenter {

	/**
	 * Each field keeps only the latest task. A second call replaces the reference without
	 * cancelling the earlier task, so both replies still reach the view.
	 */
	private GetFocusListTask mGetFocusListTask;
	private GetFocusStateTask mGetFocusStateTask;
	private GetFollowListTask mGetFollowListTask;

	private FocusView dataView;

	public FocusHelper(FocusView dataView) {
		this.dataView = dataView;
	}

	public void getFocusList(int user_id, int pageIndex, int pageSize) {
		mGetFocusListTask = new GetFocusListTask();
		// The ints are sent as strings in the order user id, page index, page size. For example,
		// (7, 1, 20) becomes "7", "1", "20" and arrives as params[0..2] in GetFocusListTask.
		mGetFocusListTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, String.valueOf(user_id), String.valueOf(pageIndex), String.valueOf(pageSize));
	}
	
	public void getFollowList(int user_id, int pageIndex, int pageSize) {
		mGetFollowListTask = new GetFollowListTask();
		mGetFollowListTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, String.valueOf(user_id), String.valueOf(pageIndex), String.valueOf(pageSize));
	}
	
	public void getFocusState(String id) {
		mGetFocusStateTask = new GetFocusStateTask();
		mGetFocusStateTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, id);
	}
	
	@Override
	public void onDestory() {

	}
	
	class GetFocusStateTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return ApiHelper.getInstance().getFocusState(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// This runs on the main thread after doInBackground returns, so the view can update
			// widgets directly.
			if (dataView != null) {
				dataView.onState(result);
			}
		}
	}

	class GetFocusListTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return ApiHelper.getInstance().getFocusList(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dataView != null) {
				dataView.onFocusList(result);
			}
		}
	}
	
	class GetFollowListTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return ApiHelper.getInstance().getFollowList(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dataView != null) {
				dataView.onFollowsList(result);
			}
		}
	}
}
