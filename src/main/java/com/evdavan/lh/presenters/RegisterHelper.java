/*
 * Requests a verification code for a phone number and submits a registration, each on the shared
 * limited pool. Both replies reach the view through the same RegisterView.onData callback, so the
 * only way to tell which request answered is the reply text.
 */
package com.evdavan.lh.presenters;

import android.os.AsyncTask;

import com.evdavan.lh.presenters.viewinface.RegisterView;

public class RegisterHelper extends Presenter {

	private RegisterTask mRegisterTask;
	private GetCodeTask mGetCodeTask;

	private RegisterView dataView;

	public RegisterHelper(RegisterView dataView) {
		this.dataView = dataView;
	}

	public void goToRegister(String phone, String password, String code) {
		mRegisterTask = new RegisterTask();
		// The arguments are sent in the order phone, password, code, and RegisterTask reads them
		// as params[0..2] for ApiHelper.register.
		mRegisterTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, phone, password, code);
	}
	
	public void getCode(String phone) {
		mGetCodeTask = new GetCodeTask();
		// This uses the same pool as registration, so a code request and a register request can
		// run concurrently.
		mGetCodeTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, phone);
	}

	@Override
	public void onDestory() {

	}

	class GetCodeTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return ApiHelper.getInstance().getCode(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dataView != null) {
				dataView.onData(result);
			}
		}
	};
	
	class RegisterTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			return ApiHelper.getInstance().register(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dataView != null) {
				dataView.onData(result);
			}
		}
	}

}
