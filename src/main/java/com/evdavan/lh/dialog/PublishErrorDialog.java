/*
 * A dialog that only shows the publish-error layout, with WinDialog as its default style.
 */
package com.evdavan.lh.dialog;

import android.app.Dialog;
import android.content.Context;

import com.evdavan.lh.R;

public class PublishErrorDialog extends Dialog {

    public PublishErrorDialog(Context context) {
        this(context, R.style.WinDialog);
    }

    public PublishErrorDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_publish_error_dialog);
    }
}
