// Stand-in for the umeng share SDK's com.umeng.socialize.UMShareAPI (the SDK is not served by the
// registry, and no QQ sign-in service can be reached): a sign-in hands back the identity set with
// setIdentity (by a test or the start), as the platform's account would. The listener is called
// on the main thread after the call returns, as when the platform's app answers.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    /** The action codes passed to UMAuthListener. */
    private static final int ACTION_AUTH = 0;
    private static final int ACTION_GET_PROFILE = 2;

    private static UMShareAPI sInstance;
    private static Map<String, String> sIdentity;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /**
     * The account the platform signs in, as the map its profile gives (keys such as openid,
     * access_token, screen_name, gender, profile_image_url); null means no account, so a sign-in
     * fails.
     */
    public static synchronized void setIdentity(Map<String, String> identity) {
        sIdentity = identity == null ? null : new HashMap<String, String>(identity);
    }

    /** Signs in to the platform: onComplete gets the identity, onError when none is set. */
    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, ACTION_AUTH, listener);
    }

    /** Fetches the signed-in account's profile: onComplete gets the identity, onError when none. */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, ACTION_GET_PROFILE, listener);
    }

    /** The platform's app answers through here on a device; the stand-in has already answered. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void answer(final SHARE_MEDIA platform, final int action, final UMAuthListener listener) {
        final Map<String, String> identity;
        synchronized (UMShareAPI.class) {
            identity = sIdentity == null ? null : new HashMap<String, String>(sIdentity);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                if (identity == null) {
                    listener.onError(platform, action, new Throwable("no account signed in"));
                } else {
                    listener.onComplete(platform, action, identity);
                }
            }
        });
    }
}
