package com.evdavan.lh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The download button of the player: state 0 shows its text, state 1 (downloading) fills from the
 * left as far as the progress and shows the progress text with the percentage.
 */
public class DownloadProgressButton extends TextView {
    private int mState = 0;
    private int mProgress = 0;
    private Paint mProgressPaint;

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(Color.parseColor("#80ff9600"));
    }

    public void setCurrentText(String text) {
        setText(text);
    }

    public void setState(int state) {
        mState = state;
        invalidate();
    }

    public void setProgressText(String text, int progress) {
        mProgress = progress;
        setText(text + " " + progress + "%");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mState == 1) {
            canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mProgressPaint);
        }
        super.onDraw(canvas);
    }
}
