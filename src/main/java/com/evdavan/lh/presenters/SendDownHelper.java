/*
 * Sends a down-count request for an id in the background and does not act on the reply.
 * onPostExecute ignores the result, and the class has no view to notify.
 */
package com.evdavan.lh.presenters;

import android.content.Context;
import android.os.AsyncTask;

public class SendDownHelper extends Presenter {

	private Context mContext;

	private SendDownTask sendDownTask;

	public void sendDownCount(String id) {
		sendDownTask = new SendDownTask();
		// A new task is created for each call, because an AsyncTask instance can execute only
		// once.
		sendDownTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, id);
	}

	@Override
	public void onDestory() {

	}

	class SendDownTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return ApiHelper.getInstance().sendDownTask(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

}
