package com.evdavan.lh.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * The crop frame drawn over ClipZoomImageView: the area outside the frame is dimmed and the frame
 * gets a white border. The frame is the view's width minus the horizontal padding on both sides,
 * its height that width * scale, centred vertically.
 */
public class ClipImageBorderView extends View {

    private int mHorizontalPadding;
    /** Frame height / frame width. */
    private double mScale = 1.0;
    private final int mBorderWidth;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClipImageBorderView(Context context) {
        super(context);
        mBorderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    public void setHorizontalPadding(int horizontalPadding) {
        mHorizontalPadding = horizontalPadding;
        invalidate();
    }

    public void setScale(double scale) {
        mScale = scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float frameHeight = (float) ((width - 2 * mHorizontalPadding) * mScale);
        float top = (height - frameHeight) / 2;
        float bottom = top + frameHeight;

        mPaint.setColor(0xaa000000);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, width, top, mPaint);
        canvas.drawRect(0, bottom, width, height, mPaint);
        canvas.drawRect(0, top, mHorizontalPadding, bottom, mPaint);
        canvas.drawRect(width - mHorizontalPadding, top, width, bottom, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBorderWidth);
        canvas.drawRect(mHorizontalPadding, top, width - mHorizontalPadding, bottom, mPaint);
    }
}
