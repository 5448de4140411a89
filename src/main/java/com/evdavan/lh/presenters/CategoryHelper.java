/*
 * Loads categories for a DataView on a background task. getCategoryLisst starts
 * GetCategoryListTask on the executor inherited from Presenter. The task's
 * ApiHelper.getCategoryList call may return the cached list or fetch it from the server.
 */
package com.evdavan.lh.presenters;

import android.os.AsyncTask;

import com.evdavan.lh.model.CategoryInfo;
import com.evdavan.lh.presenters.viewinface.DataView;

import java.util.ArrayList;

public class CategoryHelper extends Presenter {
   private DataView dataView;
   private GetCategoryListTask getCategoryListTask;

   public CategoryHelper(DataView view) {
      dataView = view;
   }

   public void getCategoryLisst() {
      getCategoryListTask = new GetCategoryListTask();
      getCategoryListTask.executeOnExecutor(LIMITED_TASK_EXECUTOR);
   }

   class GetCategoryListTask extends AsyncTask<String, String, ArrayList<CategoryInfo>> {

      @Override
      protected ArrayList<CategoryInfo> doInBackground(String... params) {
         return ApiHelper.getInstance().getCategoryList();
      }

      @Override
      protected void onPostExecute(ArrayList<CategoryInfo> result) {
         // The view is skipped only if it was null. result can still be null or empty, and the
         // view receives it either way.
         if (dataView != null) {
            dataView.onDataList(result);
         }
      }
   }

   @Override
   public void onDestory() {

   }
}
