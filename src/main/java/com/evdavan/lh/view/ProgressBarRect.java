/*
 * A progress bar that swaps its progress drawable between a yellow style when stopped and a green
 * style otherwise, choosing again on every draw. Text size and color come from custom attributes
 * and are applied to a paint object at construction.
 */
package com.evdavan.lh.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.evdavan.lh.R;

public class ProgressBarRect extends ProgressBar {
    private Paint textPaint = new Paint();
    /**
     * Read only in onDraw; setStop does not request a redraw, so a change shows on the next draw.
     */
    private boolean mStopProgress = false;

    public ProgressBarRect(Context context) {
        super(context);
    }

    public ProgressBarRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        InitViewByAttr(context, attrs);
    }

    public ProgressBarRect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        InitViewByAttr(context, attrs);
    }

    private void InitViewByAttr(Context c, AttributeSet attrs) {
        textPaint = new Paint();
        TypedArray a = c.obtainStyledAttributes(attrs, new int[]{R.attr.textSize, R.attr.textColor});
        // Defaults to 15 and is then multiplied by the screen density cast to int; for example, 15
        // at density 2.0 gives 30 pixels.
        int textSize = a.getInt(0, 15);
        int textColor = a.getColor(1, Color.BLACK);
        a.recycle();

        textSize *= (int) c.getResources().getDisplayMetrics().density;
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = null;
        if (mStopProgress) {
            drawable = this.getContext().getResources().getDrawable(R.drawable.style_prog_yellow);
        } else {
            drawable = this.getContext().getResources().getDrawable(R.drawable.style_prog_green);
        }
        // Copies the current drawable's bounds so the new one fills the same area; a freshly
        // loaded drawable otherwise has empty bounds.
        if (getProgressDrawable() != null){
            Rect bounds = getProgressDrawable().getBounds();
            drawable.setBounds(bounds);
        }
        super.setProgressDrawable(drawable);
        super.onDraw(canvas);
    }

    public void setStop(boolean stop) {
        if (stop != mStopProgress) {
            mStopProgress = stop;
        }
    }

    public void setTextSize(int size) {
        textPaint.setTextSize(size);
    }

    @Override
    public void setMax(int max) {
        super.setMax(max);
    }

    @Override
    public void setProgress(int cur) {
        super.setProgress(cur);
    }
}
