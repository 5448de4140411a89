/*
 * Shows one drawable through an image Matrix that is only ever scaled evenly and translated.
 * initMatrix makes the image just cover the frame at mMinScale and centres it; it runs again on
 * any change of padding, ratio, drawable or layout size, which drops the user's zoom. Pinch and
 * drag gestures edit mMatrix, then checkBorder pulls the image back over the frame and applies it.
 * clip() renders the view and cuts out the frame rectangle, so it returns what the user sees
 * inside the frame.
 */
package com.evdavan.lh.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The image under the crop frame of ClipImageLayout. It always covers the frame (width minus the
 * horizontal padding on both sides, height = frame width * scale, centred vertically), can be
 * pinched up to MAX_ZOOM times that and dragged, and clip() returns what lies inside the frame.
 */
public class ClipZoomImageView extends ImageView {

    /**
     * The upper limit is relative to mMinScale: a minimum of 0.5 allows zoom up to 2.0.
     */
    private static final float MAX_ZOOM = 4.0f;

    private int mHorizontalPadding;
    /** Frame height / frame width. */
    private double mScale = 1.0;
    /** The smallest zoom at which the image still covers the frame. */
    private float mMinScale;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ClipZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getCurrentScale();
                // Clamps the new absolute scale, e.g. min 0.5, current 1.8, factor 1.2: 2.16
                // becomes 2.0, so the post-scale ratio is 2.0 / 1.8 ≈ 1.11 about the fingers'
                // focus point.
                float target = Math.max(mMinScale, Math.min(mMinScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                checkBorder();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning pauses during a pinch; distanceX and distanceY are the previous point
                // minus the current one, so they are negated to follow the finger.
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    checkBorder();
                }
                return true;
            }
        });
    }

    public void setHorizontalPadding(int horizontalPadding) {
        mHorizontalPadding = horizontalPadding;
        initMatrix();
    }

    public void setScale(double scale) {
        mScale = scale;
        initMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        initMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The frame depends on the view size, so a new size refits the image.
        if (changed) {
            initMatrix();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming to the detectors.
        return true;
    }

    /**
     * 剪切图片，返回剪切后的bitmap对象
     */
    public Bitmap clip() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the whole view bakes the current matrix into the bitmap; the crop then uses the
        // same frame that checkBorder keeps covered.
        draw(new Canvas(bitmap));
        RectF frame = getFrame();
        return Bitmap.createBitmap(bitmap, (int) frame.left, (int) frame.top, (int) frame.width(), (int) frame.height());
    }

    private RectF getFrame() {
        float width = getWidth() - 2 * mHorizontalPadding;
        float height = (float) (width * mScale);
        float top = (getHeight() - height) / 2;
        return new RectF(mHorizontalPadding, top, mHorizontalPadding + width, top + height);
    }

    /**
     * Zooms the image so that it just covers the frame, centred in the view.
     */
    private void initMatrix() {
        Drawable d = getDrawable();
        // Before the first layout the size is 0, so fitting waits for onLayout; a drawable without
        // an intrinsic size is not fitted.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF frame = getFrame();
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        // Example: a 1000x1000 frame and a 2000x1500 image give max(0.5, 0.667) = 0.667, a
        // 1333x1000 image that fills the frame height and overflows its width.
        mMinScale = Math.max(frame.width() / dw, frame.height() / dh);
        mMatrix.reset();
        mMatrix.postScale(mMinScale, mMinScale);
        mMatrix.postTranslate((getWidth() - dw * mMinScale) / 2, (getHeight() - dh * mMinScale) / 2);
        setImageMatrix(mMatrix);
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // MSCALE_X is the zoom because the matrix only scales evenly and translates.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves the image back so that no part of the frame is left uncovered, then shows it.
     */
    private void checkBorder() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            RectF frame = getFrame();
            float dx = 0, dy = 0;
            // At mMinScale or above the image is at least as large as the frame, so on each axis a
            // gap can open on one side only, and the shift closes it.
            if (rect.left > frame.left) {
                dx = frame.left - rect.left;
            } else if (rect.right < frame.right) {
                dx = frame.right - rect.right;
            }
            if (rect.top > frame.top) {
                dy = frame.top - rect.top;
            } else if (rect.bottom < frame.bottom) {
                dy = frame.bottom - rect.bottom;
            }
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }
}
