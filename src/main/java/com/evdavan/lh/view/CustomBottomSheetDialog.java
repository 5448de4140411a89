/*
 * Builds a bottom-anchored dialog whose rows are created from the action list each time showDialog
 * runs. Callers add actions and set the listener, then call showDialog, which rebuilds the rows
 * and shows the dialog. The cancel row from the layout only dismisses.
 */
package com.evdavan.lh.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.model.ActionItem;
import com.evdavan.lh.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet at the bottom of the screen listing the added actions above a cancel row. A tap on an
 * action dismisses the sheet and reports the action and its position.
 */
public class CustomBottomSheetDialog extends Dialog {
    /**
     * Kept for creating the row views and reading the display density in showDialog.
     */
    private Context context;
    private LinearLayout ll_actions;
    private List<ActionItem> mActions = new ArrayList<>();
    private OnItemOnClickListener mOnItemClickListener;

    public CustomBottomSheetDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setContentView(R.layout.dialog_bottom_sheet);
        ll_actions = (LinearLayout) findViewById(R.id.ll_actions);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Anchoring the window to the bottom and setting it to the screen width makes the sheet
        // span the full width instead of the dialog's default size.
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = CommonUtils.getScreenWidth(context);
        getWindow().setAttributes(params);
    }

    /**
     * An added action appears only the next time showDialog runs; adding one while the sheet is
     * showing changes nothing on screen.
     */
    public void addAction(ActionItem action) {
        mActions.add(action);
    }

    public void setOnItemClickListener(OnItemOnClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void showDialog() {
        // Rows are cleared first, so calling showDialog again does not duplicate them.
        ll_actions.removeAllViews();
        // 50 dp in pixels, e.g. 150 px at density 3.0.
        int height = (int) (50 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < mActions.size(); i++) {
            final ActionItem item = mActions.get(i);
            // Copied to a final local so each click listener reports its own row index.
            final int position = i;
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(16);
            textView.setText(item.mTitle);
            // color is parsed as a colour string such as "#ff0000"; null keeps the default text
            // colour.
            if (item.color != null) {
                textView.setTextColor(Color.parseColor(item.color));
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissal comes before the listener call; without a listener, a tap only
                    // closes the sheet.
                    dismiss();
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(item, position);
                    }
                }
            });
            ll_actions.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        show();
    }

    public interface OnItemOnClickListener {
        void onItemClick(ActionItem item, int position);
    }
}
