/*
 * Shows short toasts with a given context or with the context that App.getContext() returns.
 */
package com.evdavan.lh.utils;

import android.content.Context;
import android.widget.Toast;

import com.evdavan.lh.App;

/**
 * Short toasts.
 */
public class AbToastUtil {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String text) {
        showToast(App.getContext(), text);
    }
}
