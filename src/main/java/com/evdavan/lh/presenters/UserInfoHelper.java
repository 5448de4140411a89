/*
 * Fetches a user's profile and video list, and follows or unfollows a user, each as a background
 * request whose raw String result is handed to a UserInfoView. Every public method builds a new
 * AsyncTask and runs it on the inherited LIMITED_TASK_EXECUTOR, passing all arguments as Strings.
 * The result comes back through onPostExecute on the main thread, where it is delivered only if
 * dataView is non-null. Nothing in this class clears dataView or cancels a task.
 */
package com.evdavan.lh.presenters;

import android.os.AsyncTask;

import com.evdavan.lh.presenters.viewinface.UserInfoView;

public class UserInfoHelper extends Presenter {

    /**
     * Set only by the constructor and read by every task's onPostExecute, so a null view makes all
     * results be dropped silently.
     */
    private UserInfoView                dataView;
    /**
     * Each task field keeps only the latest task of its kind; a new call replaces the reference
     * without cancelling the earlier task, so two results of one kind can both arrive, in either
     * order.
     */
    private GetUserInfoTask             mGetUserInfoTask;
    private GetVideoListTask            mGetVideoListTask;
    private FocusTask                   mFocusTask;
    private CancelFocusTask             mCancelFocusTask;
    /**
     * The isOther flag travels as one of these two Strings because the tasks take only String
     * parameters; GetVideoListTask compares strings[3] against TRUE.
     */
    private static final String TRUE    = "true";
    private static final String FALSE   = "false";

    public UserInfoHelper(UserInfoView dataView) {
        this.dataView = dataView;
    }

    public void getUserInfo(String user_id) {
        mGetUserInfoTask = new GetUserInfoTask();
        mGetUserInfoTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, user_id);
    }

    public void getVideoList(int pageIndex, int pageSize, String user_id, boolean isOther) {
        mGetVideoListTask = new GetVideoListTask();
        String params_other;
        if (isOther==true) {
            params_other = TRUE;
        }else{
            params_other = FALSE;
        }
        // The order is page index, page size, user id, then the flag. GetVideoListTask reads them
        // by index, so the order must not change. The flag is sent as "true" or "false" because
        // the task only takes Strings.
        mGetVideoListTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, String.valueOf(pageIndex), String.valueOf(pageSize), user_id, params_other);
    }

    /**
     * The int id is turned into text because the task accepts only Strings, e.g. 42 is sent as
     * "42".
     */
    public void cancelFocus(int user_id) {
        mCancelFocusTask = new CancelFocusTask();
        mCancelFocusTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, String.valueOf(user_id));
    }

    public void focus(int user_id) {
        mFocusTask = new FocusTask();
        mFocusTask.executeOnExecutor(LIMITED_TASK_EXECUTOR, String.valueOf(user_id));
    }
    
    class GetVideoListTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            boolean isOther;
            // Only the exact text "true" gives true; any other value gives false. Calling equals
            // on the constant keeps a null strings[3] from throwing.
            if (TRUE.equals(strings[3]))
                isOther = true ;
            else
                isOther = false ;
            return ApiHelper.getInstance().getUserVideoList(strings[0],strings[1],strings[2],isOther);
        }
        @Override
        protected void onPostExecute(String s) {
            if (dataView != null) {
                dataView.onVideoList(s);
            }
        }
    }

    class GetUserInfoTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().getUserInfo(strings[0]);
        }
        @Override
        protected void onPostExecute(String s) {
            if (dataView != null) {
                dataView.onData(s);
            }
        }
    }

    class FocusTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().Focus(strings[0]);
        }
        @Override
        protected void onPostExecute(String s) {
            if (dataView != null) {
                dataView.Focus(s);
            }
        }
    }

    class CancelFocusTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            return ApiHelper.getInstance().CancelFocus(strings[0]);
        }
        @Override
        protected void onPostExecute(String s) {
            if (dataView != null) {
                dataView.CancelFocus(s);
            }
        }
    }

    /**
     * Empty, so tasks still running keep their link to dataView and deliver to it when they
     * finish.
     */
    @Override
    public void onDestory() { }
}
