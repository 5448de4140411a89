/*
 * Builds a PhotoViewAttacher in its constructor and forwards tap listeners and horizontal-scroll
 * queries to it; each new drawable makes the attacher refit the image and drop the zoom.
 */
package com.evdavan.lh.gallery.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image can be zoomed and panned (see PhotoViewAttacher).
 */
public class PhotoView extends ImageView {

    private PhotoViewAttacher mAttacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attacher switches this view to MATRIX scaling and installs itself as its touch and
        // layout-change listener.
        mAttacher = new PhotoViewAttacher(this);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        mAttacher.setOnPhotoTapListener(listener);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        mAttacher.setOnViewTapListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set an XML drawable before the attacher exists.
        if (mAttacher != null) {
            mAttacher.update();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Lets a pager around it see whether a drag should pan the zoomed image.
        return mAttacher.canScrollHorizontally(direction);
    }
}
