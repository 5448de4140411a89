/*
 * A full-width sharing dialog with four targets and a close button. Every button closes the dialog
 * first. The three social buttons pass a SHARE_MEDIA value (WeChat moments, QZone, Sina) to the
 * OpereteListener given at construction. The copy button puts a fixed download link on the
 * clipboard and shows a toast, without calling the listener.
 */
package com.evdavan.lh.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.utils.AbAppUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.CommonUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView tv_share_circle;
    private TextView tv_share_qq;
    private TextView tv_share_sina;
    private TextView tv_share_copy;
    private TextView tv_dialog_close;
    private OpereteListener opereteListener;

    /**
     * The listener is stored without a null check, so any of the three share buttons throws if it
     * is null.
     */
    public ShareDialog(Context context, OpereteListener opereteListener) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_active_share);
        this.context = context;
        this.opereteListener = opereteListener;
        initView();
        // Window attributes are changed after setContentView, and the width is set to the full
        // screen width so the dialog spans the display.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = CommonUtils.getScreenWidth(context);
        getWindow().setAttributes(params);
    }

    private void initView() {
        tv_share_circle = (TextView) findViewById(R.id.tv_share_circle);
        tv_share_qq = (TextView) findViewById(R.id.tv_share_qq);
        tv_share_sina = (TextView) findViewById(R.id.tv_share_sina);
        tv_share_copy = (TextView) findViewById(R.id.tv_share_copy);
        tv_dialog_close = (TextView) findViewById(R.id.tv_dialog_close);
        tv_share_circle.setOnClickListener(this);
        tv_share_qq.setOnClickListener(this);
        tv_share_sina.setOnClickListener(this);
        tv_share_copy.setOnClickListener(this);
        tv_dialog_close.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share_circle:
                // Closes the dialog before the callback runs, so the listener can open a share
                // screen on top without this dialog showing.
                dismiss();
                opereteListener.onCallBack(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.tv_share_qq:
                dismiss();
                opereteListener.onCallBack(SHARE_MEDIA.QZONE);
                break;
            case R.id.tv_share_sina:
                dismiss();
                opereteListener.onCallBack(SHARE_MEDIA.SINA);
                break;
            case R.id.tv_share_copy:
                dismiss();
                // The toast is shown before the copy call, so it appears even if the copy fails.
                AbToastUtil.showToast(context, "复制成功");
                AbAppUtil.copy("http://cdn.download.example/game/video.apk", context);
                break;
            case R.id.tv_dialog_close:
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public interface OpereteListener {
        void onCallBack(SHARE_MEDIA share_media);
    }
}
