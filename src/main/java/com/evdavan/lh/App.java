/*
 * Sets up the process-wide state that the rest of the app reads through static accessors. onCreate
 * stores the running instance, then starts the image loader, hands AppConfig an IConfig built from
 * the application and AppConstant, touches the upload and resource-info caches, opens the database
 * and finishes with ResourceCtrl and LitePal. The version helpers query the package manager for
 * this app's own package on each call. The activity list is filled and emptied by BaseActivity,
 * and exitAllActivity walks it to close every screen.
 */
package com.evdavan.lh;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evdavan.lh.framework.AppConfig;
import com.evdavan.lh.framework.AppConstant;
import com.evdavan.lh.framework.IConfig;
import com.evdavan.lh.resource.ResourceCtrl;
import com.evdavan.lh.resource.db.DbManager;
import com.evdavan.lh.resource.db.ResInfoMemCache;
import com.evdavan.lh.resource.db.UploadMemCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: a singleton reachable from anywhere, the list of live activities (BaseActivity
 * adds and removes itself) and the start-up of the libraries.
 */
public class App extends Application {

    /**
     * Assigned in onCreate. getContext, getVersionCode and getVersionName dereference it, so they
     * may only run after App.onCreate has started.
     */
    private static App instance;

    /**
     * Kept in insertion order. An activity added twice is held twice, and removeActivity drops
     * only the first match.
     */
    private final List<Activity> activities = new ArrayList<Activity>();

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    /**
     * The installed versionCode, 0 if unknown.
     */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The installed versionName, "" if unknown.
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        try {
            // Flags 0 asks for no extra package data. A NameNotFoundException becomes null, which
            // the two callers turn into 0 or "".
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any library set-up, so the static helpers already work for anything the
        // rest of this method calls.
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AppConfig.getInstance().setAppContext(new IConfig() {
            @Override
            public Context getContext() {
                return App.this;
            }

            @Override
            public String getLogDir() {
                return AppConstant.LOG;
            }

            @Override
            public String getRootDir() {
                return AppConstant.getAppName();
            }
        });
        // The caches wait for the database-open event that DbManager.init posts.
        UploadMemCache.getInstance();
        ResInfoMemCache.getInstance();
        DbManager.init(AppConstant.getAppName() + ".db");
        ResourceCtrl.getInstance();
        LitePal.initialize(this);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every live activity.
     */
    public void exitAllActivity() {
        // Iterates a copy, so that removeActivity (reached from BaseActivity.onDestroy) cannot
        // change the list while it is being walked.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        // Empties the list at once rather than waiting for each onDestroy. Later removeActivity
        // calls then find nothing and leave the list unchanged.
        activities.clear();
    }
}
