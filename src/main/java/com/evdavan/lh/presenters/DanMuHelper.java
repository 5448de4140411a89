/*
 * Sends a comment for a video on a background task and reports the raw server reply to a
 * DanMuView.
 */
package com.evdavan.lh.presenters;

import android.os.AsyncTask;

import com.evdavan.lh.presenters.viewinface.DanMuView;

public class DanMuHelper extends Presenter {

   /**
    * 接口数据回调
    */
   private DanMuView dataView;
   /**
    * 发送弹幕任务
    */
   private SendDanMuTask mSendDanMuTask;


   public DanMuHelper(DanMuView view) {
      dataView = view;
   }

   /**
    * 发送弹幕
    */
   public void sendDanmu(String content, String video_id, String imageUrl) {
      mSendDanMuTask = new SendDanMuTask();
      // The three strings are passed as varargs, and doInBackground reads them back by position.
      mSendDanMuTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, content, video_id, imageUrl);
   }


   class SendDanMuTask extends AsyncTask<String, String, String> {

      @Override
      protected String doInBackground(String... params) {
         // The arguments arrive in the order passed to executeOnExecutor: content, video id, image
         // URL. Changing either side alone breaks the mapping.
         return ApiHelper.getInstance().sendDanMu(params[0], params[1], params[2]);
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
