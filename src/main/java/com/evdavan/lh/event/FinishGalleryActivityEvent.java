/*
 * A plain data holder with no logic: it carries a checked flag and a listener type declared in
 * ImagePreviewActivity, each written and read through its own setter and getter, and nothing is
 * set at construction, so they start as false and null.
 */
package com.evdavan.lh.event;

import com.evdavan.lh.gallery.ImagePreviewActivity;

public class FinishGalleryActivityEvent {
    private boolean originalBtnIsCheck;
    private ImagePreviewActivity.onFinishGalleryActivityListener onFinishGalleryActivityListener;


    public boolean isOriginalBtnIsCheck() {
        return originalBtnIsCheck;
    }

    public void setOriginalBtnIsCheck(boolean originalBtnIsCheck) {
        this.originalBtnIsCheck = originalBtnIsCheck;
    }


    public ImagePreviewActivity.onFinishGalleryActivityListener getOnFinishGalleryActivityListener() {
        return onFinishGalleryActivityListener;
    }

    public void setOnFinishGalleryActivityListener(ImagePreviewActivity.onFinishGalleryActivityListener onFinishGalleryActivityListener) {
        this.onFinishGalleryActivityListener = onFinishGalleryActivityListener;
    }
}
