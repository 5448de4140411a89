/*
 * Shows a message in a platform AlertDialog with two buttons, through a lazily created shared
 * instance. The instance holds no state, so each showDialog call is independent of the others.
 */
package com.evdavan.lh.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Yes/no question dialogs. "确定" runs DialogCallBack.executeEvent, "取消" only closes.
 */
public class DialogWithYesOrNoUtils {
    private static DialogWithYesOrNoUtils instance;

    public static DialogWithYesOrNoUtils getInstance() {
        if (instance == null) {
            instance = new DialogWithYesOrNoUtils();
        }
        return instance;
    }

    /**
     * callBack is used only when the positive button is tapped, so it must not be null if that
     * button can be pressed.
     */
    public void showDialog(Context context, String message, final DialogCallBack callBack) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.executeEvent();
                    }
                }).show();
    }

    public interface DialogCallBack {
        void executeEvent();

        void executeEditEvent(String editText);

        void updatePassword(String oldPwd, String newPwd);
    }
}
