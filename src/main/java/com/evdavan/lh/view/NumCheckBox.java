/*
 * Wraps a check box and a description label taken from one layout. The label is red while the box
 * is checked and translucent white otherwise. Both setChecked and toggle go through
 * switchTextColor, so the label color follows the box.
 */
package com.evdavan.lh.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.lh.R;

/**
 * 显示数字的 CheckBox
 */
public class NumCheckBox extends LinearLayout {
    private CheckBox checkBox;
    private TextView tv_desc;

    public NumCheckBox(Context context) {
        this(context, null);
    }

    public NumCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public NumCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without attaching it, so its returned root can be added
        // explicitly as the one child of this horizontal layout.
        View inflate = inflater.inflate(R.layout.checkbox_num_show, this, false);
        checkBox = (CheckBox) inflate.findViewById(R.id.checkBox);
        tv_desc = (TextView) inflate.findViewById(R.id.tv_desc);
        addView(inflate);
    }

    public void setChecked(boolean check) {
        checkBox.setChecked(check);
        switchTextColor();
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setText(String num) {
        checkBox.setText(num);
    }

    public void toggle() {
        checkBox.toggle();
        switchTextColor();
    }

    private void switchTextColor() {
        if (checkBox.isChecked()) {
            tv_desc.setTextColor(Color.parseColor("#ed4d4d"));
        } else {
            tv_desc.setTextColor(Color.parseColor("#66ffffff"));
            // Unchecking also clears the number shown on the check box, so callers must set the
            // text again after re-checking it.
            setText("");
        }
    }

}
