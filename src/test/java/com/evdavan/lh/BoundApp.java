package com.evdavan.lh;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.evdavan.lh.resource.DownloadService;

import org.robolectric.Robolectric;

/**
 * The app, with DownloadService's own binder registered for bindService as Android would give it
 * (Robolectric connects only registered binders), so the upload engine that App starts gets its
 * service. Tests of uploads name it in @Config(application = BoundApp.class).
 */
public class BoundApp extends App {
    @Override
    public void onCreate() {
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, DownloadService.class), service.onBind(null));
        super.onCreate();
    }
}
