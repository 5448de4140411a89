/*
 * Downloads one file over HTTP on the IntentService worker thread into a directory under external
 * storage, keeping a notification current. Builder.build puts the URL, the directory and two
 * notification-default flags in the intent and starts the service. onHandleIntent reads them back,
 * shows an ongoing notification at 0%, and streams the body to disk. It then turns the
 * notification into a finished or failed one. Intents queue and run one at a time.
 */
package com.evdavan.lh.server;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.evdavan.lh.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file (the update APK) into a directory under external storage, showing its
 * progress in a notification. Started through Builder.
 */
public class UpdateService extends IntentService {
    private static final String KEY_URL = "url";
    private static final String KEY_STORE_DIR = "storeDir";
    private static final String KEY_SUCCESS_FLAG = "downloadSuccessNotificationFlag";
    private static final String KEY_ERROR_FLAG = "downloadErrorNotificationFlag";
    private static final String CHANNEL_ID = "update";
    /**
     * Every download uses this id, so each notify replaces the earlier notification instead of
     * adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(KEY_URL);
        // setStoreDir must have been called: with a null child path, the File constructor throws
        // NullPointerException before any notification is shown.
        File storeDir = new File(Environment.getExternalStorageDirectory(), intent.getStringExtra(KEY_STORE_DIR));
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0 (API 26). Creating the channel again for each intent
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在下载")
                .setOngoing(true)
                .setProgress(100, 0, false);
        manager.notify(NOTIFICATION_ID, builder.build());

        // The file name is the text after the last slash, so a URL ending in /dl/app.apk gives
        // app.apk; with no slash, lastIndexOf returns -1 and the whole URL becomes the name.
        File file = new File(storeDir, url.substring(url.lastIndexOf('/') + 1));
        HttpURLConnection connection = null;
        try {
            storeDir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Any status other than 200 throws, which takes the failure path below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength returns -1 when the server sends no length, and then the percent
            // stays 0 for the whole download.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = 0;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // With total 2,000,000 and done 1,000,000, this gives 1,000,000 * 100 /
                    // 2,000,000 = 50; the product is computed in long.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Notifying only when the whole percent changes gives one update per percent
                    // step, not one per 8 KB read.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        manager.notify(NOTIFICATION_ID, builder.setProgress(100, percent, false).build());
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            builder.setContentText("下载完成 " + file.getAbsolutePath())
                    .setDefaults(intent.getIntExtra(KEY_SUCCESS_FLAG, 0));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure deletes the partly written file, so no truncated download is left
            // behind.
            file.delete();
            builder.setContentText("下载失败")
                    .setDefaults(intent.getIntExtra(KEY_ERROR_FLAG, 0));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after success and failure alike: setProgress(0, 0, false) removes the bar, and
        // because the notification is no longer ongoing, the user can dismiss it.
        manager.notify(NOTIFICATION_ID, builder.setOngoing(false).setProgress(0, 0, false).build());
    }

    /**
     * Gathers the extras for one download; build starts the service at once and returns this same
     * builder.
     */
    public static class Builder {
        private final String url;
        private String storeDir;
        private int downloadSuccessNotificationFlag;
        private int downloadErrorNotificationFlag;

        private Builder(String url) {
            this.url = url;
        }

        public static Builder create(String url) {
            return new Builder(url);
        }

        /**
         * Directory under external storage that receives the file.
         */
        public Builder setStoreDir(String storeDir) {
            this.storeDir = storeDir;
            return this;
        }

        /**
         * Notification defaults (sound, vibration, lights; -1 is all) when the download succeeds.
         */
        public Builder setDownloadSuccessNotificationFlag(int flag) {
            this.downloadSuccessNotificationFlag = flag;
            return this;
        }

        /**
         * Like the success flag, but used when the download fails. A flag never set stays 0, which
         * adds no defaults.
         */
        public Builder setDownloadErrorNotificationFlag(int flag) {
            this.downloadErrorNotificationFlag = flag;
            return this;
        }

        public Builder build(Context context) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.putExtra(KEY_URL, url);
            intent.putExtra(KEY_STORE_DIR, storeDir);
            intent.putExtra(KEY_SUCCESS_FLAG, downloadSuccessNotificationFlag);
            intent.putExtra(KEY_ERROR_FLAG, downloadErrorNotificationFlag);
            context.startService(intent);
            return this;
        }
    }
}
