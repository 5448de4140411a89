// Stand-in for com.qiushui.blurredview.BlurredView (a blurred-background view library, not served
// by the registry): a plain container view; the app only looks it up by id, so no blur is drawn.
package com.qiushui.blurredview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BlurredView extends RelativeLayout {

    public BlurredView(Context context) {
        super(context);
    }

    public BlurredView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurredView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
