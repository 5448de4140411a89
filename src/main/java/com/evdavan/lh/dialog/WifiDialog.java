package com.evdavan.lh.dialog;

import android.content.Context;
import android.widget.TextView;

import com.evdavan.lh.R;

/**
 * Asks before using mobile data: DeleteDialog's layout with "continue" as the confirm button.
 */
public class WifiDialog extends DeleteDialog {

    public WifiDialog(Context context, OpereteListener opereteListener) {
        super(context, opereteListener);
        setSumbitText(R.string.dialog_continue);
    }

    public void setContent(String content) {
        ((TextView) findViewById(R.id.tv_content)).setText(content);
    }

    public interface OpereteListener extends DeleteDialog.OpereteListener {
    }
}
