/*
 * Dialog that shows a given message at 5/6 of the screen width and closes when its confirm button
 * is pressed.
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
 * Shows the server's message when the user may not do something (status 104); its button only
 * dismisses.
 */
public class PermissionsDialog extends Dialog implements View.OnClickListener {

    public PermissionsDialog(Context context, String msg) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_permissions);
        ((TextView) findViewById(R.id.tv_content)).setText(msg);
        findViewById(R.id.tv_sumbit).setOnClickListener(this);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // For example, a 720 px screen gives 720 * 5 / 6 = 600 px.
        params.width = CommonUtils.getScreenWidth(context) * 5 / 6;
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // tv_sumbit is the only view registered, so every click here closes the dialog.
        dismiss();
    }
}
