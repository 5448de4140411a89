/*
 * Hands the running service to clients in the same process through a local binder, and wraps the
 * binding in Client. Client.connect asks the system to bind with BIND_AUTO_CREATE, which creates
 * the service if it is not running. The outcome arrives later through the ServiceConnection, which
 * passes the instance, or the loss of it, to the Callback.
 */
package com.evdavan.lh.resource;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.evdavan.lh.log.HLog;

/**
 * The service that keeps the uploads running (its notification shows their progress). Clients
 * bind it in the same process and get the instance through a local binder.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    /**
     * One binder per service instance, so every bind gets this same object, and its getService
     * returns this service.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Binds the service and tells the callback once it is connected or lost.
     */
    public static class Client {

        public interface Callback {
            void onConnected(DownloadService s);

            void onDisconnected();
        }

        private Context mContext;
        private Callback mCallback;

        private ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A binder of any other class cannot be cast, so the callback is not told and only
                // a log line is written.
                if (service instanceof LocalBinder) {
                    mCallback.onConnected(((LocalBinder) service).getService());
                } else {
                    HLog.error(TAG, "download service %s gave no local binder: %s", name, service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The system calls this when the connection is lost, not when the client unbinds.
                mCallback.onDisconnected();
            }
        };

        public Client(Context context, Callback callback) {
            mContext = context;
            mCallback = callback;
        }

        public void connect() {
            Intent intent = new Intent(mContext, DownloadService.class);
            // If bound is false, neither callback method is called, and the failure shows only in
            // this log line.
            boolean bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            HLog.info(TAG, "bind download service %b", bound);
        }
    }
}
