/*
 * Runs login and logout requests off the main thread on the shared limited pool and reports each
 * reply string to a LoginView. goToLogin unpacks a LoginInfo into five strings whose order must
 * match what LoginTask passes to ApiHelper.login. The login reply goes to onData and the logout
 * reply goes to onExit.
 */
package com.evdavan.lh.presenters;

import android.os.AsyncTask;

import com.evdavan.lh.model.LoginInfo;
import com.evdavan.lh.presenters.viewinface.LoginView;

public class LoginHelper extends Presenter {

	private LoginTask mLoginTask;
	private ExitTask mExitTask;

	private LoginView dataView;

	public LoginHelper(LoginView dataView) {
		this.dataView = dataView;
	}

	public void goToLogin(LoginInfo loginInfo) {
		mLoginTask = new LoginTask();
		// The order is token, openid, screen name, profile image URL, gender, and it is read back
		// as params[0] through params[4]. Gender is converted with String.valueOf, so 1 becomes
		// "1".
		mLoginTask.executeOnExecutor(LIMITED_TASK_EXECUTOR,
				loginInfo.getAccess_token(), loginInfo.getOpenid(),
				loginInfo.getScreen_name(),
				loginInfo.getProfile_image_url(),
				String.valueOf(loginInfo.getGender()));
	}

	public void goToExit() {
		mExitTask = new ExitTask();
		// The task is started with no arguments because ExitTask never reads params.
		mExitTask.executeOnExecutor(LIMITED_TASK_EXECUTOR);
	}

	@Override
	public void onDestory() {

	}

	class LoginTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			return ApiHelper.getInstance().login(params[0], params[1],
					params[2], params[3], params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (dataView != null) {
				dataView.onData(result);
			}
		}
	}

	class ExitTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			return ApiHelper.getInstance().exitLogin();
		}

		@Override
		protected void onPostExecute(String result) {
			if (dataView != null) {
				dataView.onExit(result);
			}
		}
	}
}
