/*
 * Draws the rows around the selected index, shifted by a drag offset. Each touch move adds to the
 * offset; whenever it passes half a row, the selection steps by one and the offset is pulled back
 * by a row, so the text slides smoothly while the index changes in whole steps. Lifting the finger
 * snaps the offset back to zero. setData resets the selection to the first row, so setDefault must
 * come after it.
 */
package com.evdavan.lh.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A scroll wheel of texts. Dragging moves the list; the row in the middle is the selection.
 * OnSelectListener hears each change while dragging (selecting) and the final choice when the
 * finger is lifted (endSelect).
 */
public class WheelView extends View {
    /**
     * Rows visible at once; it sets both the measured height (five rows of 40 dp) and the row
     * height used when drawing and dragging.
     */
    private static final int SHOW_COUNT = 5;
    private ArrayList<String> mData = new ArrayList<String>();
    private int mSelected = 0;
    /**
     * Pixel shift of the drawn rows from rest; it stays within half a row either way while the
     * selection can still move.
     */
    private float mOffset = 0;
    /**
     * Finger y of the previous event, so each move adds only the change since then.
     */
    private float mLastY;
    private Paint mPaint;
    private Paint mSelectPaint;
    private Paint mLinePaint;
    private OnSelectListener mOnSelectListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(15 * density);
        mPaint.setColor(Color.parseColor("#999999"));
        mSelectPaint = new Paint(mPaint);
        mSelectPaint.setTextSize(17 * density);
        mSelectPaint.setColor(Color.parseColor("#333333"));
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.parseColor("#dddddd"));
        mLinePaint.setStrokeWidth(density);
    }

    public void setData(ArrayList<String> data) {
        mData = data;
        mSelected = 0;
        mOffset = 0;
        invalidate();
    }

    /**
     * Out-of-range indices, including any index on an empty wheel, are ignored and the selection
     * stays as it was.
     */
    public void setDefault(int index) {
        if (index >= 0 && index < mData.size()) {
            mSelected = index;
            mOffset = 0;
            invalidate();
        }
    }

    /**
     * -1 while the wheel is empty.
     */
    public int getSelected() {
        return mData.isEmpty() ? -1 : mSelected;
    }

    public String getSelectedText() {
        return mData.isEmpty() ? "" : mData.get(mSelected);
    }

    public int getListSize() {
        return mData.size();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five rows of 40 dp, e.g. 600 px at density 3.0; resolveSize lets an exact or smaller
        // parent limit win.
        int height = (int) (SHOW_COUNT * 40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = getHeight() / (float) SHOW_COUNT;
        float centerY = getHeight() / 2f;
        // The two lines frame the middle row, half a row above and half a row below the centre.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, mLinePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, mLinePaint);
        // i runs from -3 to 3, one row beyond each visible edge, so a row sliding in during a drag
        // is already drawn.
        for (int i = -SHOW_COUNT / 2 - 1; i <= SHOW_COUNT / 2 + 1; i++) {
            int index = mSelected + i;
            if (index < 0 || index >= mData.size()) {
                continue;
            }
            Paint paint = i == 0 ? mSelectPaint : mPaint;
            // Subtracting half of descent plus ascent centres the text vertically on its row
            // position.
            float y = centerY + i * itemHeight + mOffset - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(mData.get(index), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An empty wheel consumes touches without reacting, so no listener is called when there is
        // no data.
        if (mData.isEmpty()) {
            return true;
        }
        float itemHeight = getHeight() / (float) SHOW_COUNT;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                // A downward drag shows earlier rows: with 80 px rows and an offset of 100, the
                // selection moves up one row and the offset becomes 20.
                while (mOffset > itemHeight / 2 && mSelected > 0) {
                    mSelected--;
                    mOffset -= itemHeight;
                    selecting();
                }
                // An upward drag shows later rows, stopping at the last index.
                while (mOffset < -itemHeight / 2 && mSelected < mData.size() - 1) {
                    mSelected++;
                    mOffset += itemHeight;
                    selecting();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The offset is dropped without animation, so the rows jump to rest on the
                // selection before endSelect reports it.
                mOffset = 0;
                invalidate();
                if (mOnSelectListener != null) {
                    mOnSelectListener.endSelect(mSelected, mData.get(mSelected));
                }
                break;
        }
        return true;
    }

    private void selecting() {
        if (mOnSelectListener != null) {
            mOnSelectListener.selecting(mSelected, mData.get(mSelected));
        }
    }

    public interface OnSelectListener {
        void endSelect(int id, String text);

        void selecting(int id, String text);
    }
}
