/*
 * Runs the version check off the main thread. getAppUpdateInfo starts a GetAppUpdateTask on the
 * LIMITED_TASK_EXECUTOR inherited from Presenter. The task calls ApiHelper.getVersion in the
 * background and passes the raw reply to the AppUpdateView.
 */
package com.evdavan.lh.presenters;

import android.content.Context;
import android.os.AsyncTask;

import com.evdavan.lh.presenters.viewinface.AppUpdateView;

/**
 * 应用更新类
 */
public class AppUpdateHelper extends Presenter {
   private Context mContext;
   private GetAppUpdateTask getAppUpdateTask;
   private AppUpdateView mView;

   public AppUpdateHelper(AppUpdateView view) {
      mView = view;
   }

   public void getAppUpdateInfo() {
      getAppUpdateTask = new GetAppUpdateTask();
      getAppUpdateTask.executeOnExecutor(LIMITED_TASK_EXECUTOR);
   }

   class GetAppUpdateTask extends AsyncTask<String, String, String> {

      @Override
      protected String doInBackground(String... params) {
         return ApiHelper.getInstance().getVersion();
      }

      @Override
      protected void onPostExecute(String result) {
         // result is null when the request failed, and the view receives it as is.
         mView.onVersionUpdate(result);
      }
   }

   @Override
   public void onDestory() {

   }
}
