package com.evdavan.lh.view;

import android.content.Context;
import android.util.AttributeSet;

import com.evdavan.lh.media.IjkVideoView;

/**
 * The video view of the trim screen (EditVideoActivity); it plays like IjkVideoView, so
 * PlayerManager can drive it.
 */
public class EditVideoView extends IjkVideoView {

    public EditVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
