package com.evdavan.lh.framework.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

public class UtilsApkPackage {


    /**
     * 取得当前前台任务顶部Activity所属的包名
     *
     * @param activity a context
     * @return the package name of the top activity
     */
    public static String getAppPackageName(Context activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most one task, and get(0) throws if the list is empty. On
        // newer Android versions it may only report the caller's own tasks.
        ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
        ComponentName componentInfo = runningTaskInfo.topActivity;
        return componentInfo.getPackageName();
    }

}
