/*
 * Submits profile edits on a background task and hands the raw reply, null on failure, to an
 * EditDataView.
 */
package com.evdavan.lh.presenters;

import android.os.AsyncTask;

import com.evdavan.lh.presenters.viewinface.EditDataView;

public class EditDataHelper extends Presenter {

   private EditDataView dataView;
   private EditDataTask mEditDataTask;

   public EditDataHelper(EditDataView view) {
      dataView = view;
   }

   public void editData(String nick, String gender, String birthDay, String avatar) {
      mEditDataTask = new EditDataTask();
      // The four strings travel as varargs in the order nick, gender, birthday, avatar.
      mEditDataTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, nick, gender, birthDay, avatar);
   }

   class EditDataTask extends AsyncTask<String, String, String> {

      @Override
      protected String doInBackground(String... params) {
         // Reads the arguments by position, so this order must match editData's call to
         // executeOnExecutor.
         return ApiHelper.getInstance().editData(params[0], params[1], params[2], params[3]);
      }

      @Override
      protected void onPostExecute(String result) {
         if (dataView != null) {
            dataView.onData(result);
         }
      }
   }
   @Override
   public void onDestory() {

   }
}
