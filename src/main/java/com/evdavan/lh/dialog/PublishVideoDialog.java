/*
 * A progress dialog for a video upload with a title line and a "sent/total" size line. The user
 * cannot cancel it, so it closes only when the code that opened it dismisses it.
 */
package com.evdavan.lh.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.utils.KbMbUtils;

public class PublishVideoDialog extends Dialog {
    private TextView tv_title;
    private TextView tv_title_size;

    public PublishVideoDialog(Context context) {
        this(context, R.style.Theme_Transparent);
    }

    public PublishVideoDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_publish_video);
        tv_title = (TextView) this.findViewById(R.id.dialog_publish_video_title);
        tv_title_size = (TextView) this.findViewById(R.id.dialog_publish_video_size);
        // Disables both outside taps and the back key, so the dialog cannot be closed mid-upload.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        // A null or empty title keeps whatever text the layout already has.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
    }

    public void setProgress(long written, long contentLength) {
        // Both byte counts go through KbMbUtils.getPrintSize and are joined with a slash, giving a
        // line like "written/total".
        tv_title_size.setText(KbMbUtils.getPrintSize(written) + "/" + KbMbUtils.getPrintSize(contentLength));
    }
}
