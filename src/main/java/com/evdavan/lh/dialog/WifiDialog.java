package com.evdavan.lh.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.utils.CommonUtils;

/**
 * Asks before using mobile data. Continue dismisses it and calls OpereteListener; cancel only
 * dismisses. The listener is used without a null check, so it must be supplied.
 */
public class WifiDialog extends Dialog implements View.OnClickListener {
    private TextView tv_content;
    private OpereteListener opereteListener;

    public WifiDialog(Context context, OpereteListener opereteListener) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_wifi);
        this.opereteListener = opereteListener;
        tv_content = (TextView) findViewById(R.id.tv_content);
        findViewById(R.id.tv_cancle).setOnClickListener(this);
        findViewById(R.id.tv_sumbit).setOnClickListener(this);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = CommonUtils.getScreenWidth(context) * 5 / 6;
        getWindow().setAttributes(params);
    }

    public void setContent(String content) {
        tv_content.setText(content);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                dismiss();
                break;
            case R.id.tv_sumbit:
                dismiss();
                opereteListener.onCallBack("");
                break;
        }
    }

    public interface OpereteListener {
        void onCallBack(String obj);
    }
}
