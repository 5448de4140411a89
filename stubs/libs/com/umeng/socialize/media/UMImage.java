// Stand-in for the umeng share SDK's com.umeng.socialize.media.UMImage (the SDK is not served by
// the registry): an image to share, here a drawable resource of the app.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int mResId;

    public UMImage(Context context, int resId) {
        mResId = resId;
    }

    /** The drawable resource id the image was made from. */
    public int getResId() {
        return mResId;
    }
}
