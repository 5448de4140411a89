/*
 * Two-button dialog styled with R.style.dialog and sized to 5/6 of the screen width. Its text and
 * button labels can be replaced by resource id. WifiDialog reuses it with a different confirm
 * label.
 */
package com.evdavan.lh.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.utils.CommonUtils;

/**
 * Confirmation dialog, by default for deleting a video. Confirm dismisses it and calls
 * OpereteListener; cancel only dismisses. The listener is used without a null check, so it must
 * be supplied.
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {
    private TextView tv_content;
    private TextView tv_cancle;
    private TextView tv_sumbit;
    /**
     * Called on confirm only.
     */
    private OpereteListener opereteListener;

    public DeleteDialog(Context context, OpereteListener opereteListener) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_delete);
        this.opereteListener = opereteListener;
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_cancle = (TextView) findViewById(R.id.tv_cancle);
        tv_sumbit = (TextView) findViewById(R.id.tv_sumbit);
        tv_cancle.setOnClickListener(this);
        tv_sumbit.setOnClickListener(this);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Integer arithmetic, for example 1080 * 5 / 6 = 900 px.
        params.width = CommonUtils.getScreenWidth(context) * 5 / 6;
        getWindow().setAttributes(params);
    }

    public void setContent(int resId) {
        tv_content.setText(resId);
    }

    public void setCancleText(int resId) {
        tv_cancle.setText(resId);
    }

    public void setSumbitText(int resId) {
        tv_sumbit.setText(resId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                dismiss();
                break;
            case R.id.tv_sumbit:
                // Dismisses before the callback, so a listener that opens another dialog is not
                // stacked over this one.
                dismiss();
                // The argument carries no data from this dialog.
                opereteListener.onCallBack("");
                break;
        }
    }

    public interface OpereteListener {
        void onCallBack(String obj);
    }
}
