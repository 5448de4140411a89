/*
 * Page indicator that shows nothing for zero or one page, one dot per page for two to nine pages,
 * and a shadowed current/total text for more. setTotal rebuilds the children and must come before
 * setIndex, since setIndex rejects any index outside 0 to total minus 1 and the total starts at 0.
 * updateIndex then marks the matching dot activated or rewrites the text.
 */
package com.evdavan.lh.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.lh.R;

public class IndicatorView extends LinearLayout {
    /**
     * Above this count a text label replaces the dots: 9 pages give nine dots, 10 give text.
     */
    private static final int SHOW_NUMBER_THRESHOLD = 9;

    private int mTotal;

    public IndicatorView(Context context) {
        super(context);
        init(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

    }

    public void setTotal(int total) {
        // A negative total is treated as 0, which leaves the view empty.
        mTotal = total < 0 ? 0 : total;
        createIndicator(mTotal);
    }

    public void setIndex(int index) {
        if(index < 0 || index > mTotal -1)
            return;
        updateIndex(index);
    }

    private void createIndicator(int total) {
        removeAllViews();
        if(total > 1) {
            if(total > SHOW_NUMBER_THRESHOLD) {
                TextView textView = new TextView(getContext());
                textView.setTextColor(0xFFFFFFFF);
                textView.setShadowLayer(3, 3, 3, 0xCC000000);
                textView.setTextSize(18);
                textView.setText("0/0");
                addView(textView);
            } else {
                // 5 scaled pixels of padding on each side of every dot, converted with the
                // display's scaled density.
                int padding = (int) (5 * getResources().getDisplayMetrics().scaledDensity);
                for(int i = 0; i < total; ++i) {
                    ImageView v = new ImageView(getContext());
                    v.setPadding(padding, padding, padding, padding);
                    v.setImageResource(R.drawable.indicator_bg);
                    addView(v);
                }
            }
        }
    }

    private void updateIndex(final int index) {
        if(mTotal > 1) {
            if(mTotal > SHOW_NUMBER_THRESHOLD) {
                // The text reads 0/0 until the first valid setIndex; index 4 of 12 pages then
                // reads 5/12.
                View v = getChildAt(0);
                if(v instanceof TextView) {
                    ((TextView) v).setText((index + 1) + "/" + mTotal);
                }
            } else {
                final int indicatorCount = getChildCount();
                for(int i = 0; i < indicatorCount; ++i) {
                    // Only the dot at the index is activated and every other is cleared, so one
                    // dot is marked at a time.
                    getChildAt(i).setActivated(index == i);
                }
            }
        }
    }
}
