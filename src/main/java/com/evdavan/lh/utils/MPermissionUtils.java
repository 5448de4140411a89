/*
 * Checks runtime permissions and asks the system only for those not yet granted. A single pending
 * request is held in two static fields, the listener and the request code, so a second request
 * made before the answer replaces the first listener. The activity's result must be passed to
 * onRequestPermissionsResult, which matches the code, clears the pending state and then calls
 * granted or denied. After a refusal, the dialog and settings helpers send the user to the app's
 * system settings page.
 */
package com.evdavan.lh.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions. Permissions already granted call onPermissionGranted at once; otherwise
 * they are requested and the answer reaches the listener through onRequestPermissionsResult,
 * which BaseActivity forwards.
 */
public class MPermissionUtils {
    /**
     * -1 means no request is waiting; any other value is the code of the outstanding system
     * request.
     */
    private static int mRequestCode = -1;
    private static OnPermissionListener mOnPermissionListener;

    public static boolean isOverMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions, OnPermissionListener callback) {
        requestPermissions(activity, requestCode, permissions, callback);
    }

    /**
     * Asks through the fragment's activity, so the answer comes back to BaseActivity.
     */
    public static void requestPermissionsResult(Fragment fragment, int requestCode, String[] permissions, OnPermissionListener callback) {
        requestPermissions(fragment.getActivity(), requestCode, permissions, callback);
    }

    /**
     * Only the denied subset is requested: with the camera granted and storage not, the system
     * dialog asks for storage alone. The listener is stored before the check, so the immediate
     * path can use it too.
     */
    private static void requestPermissions(Activity activity, int requestCode, String[] permissions, OnPermissionListener callback) {
        mOnPermissionListener = callback;
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.isEmpty()) {
            // With nothing to ask for, the listener is called synchronously and mRequestCode is
            // left as it was.
            mOnPermissionListener.onPermissionGranted();
        } else {
            mRequestCode = requestCode;
            ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
        }
    }

    /**
     * Results whose code differs from the pending one, or that arrive with nothing pending, are
     * ignored. The state is cleared before the listener runs, so a listener that starts a new
     * request is not wiped out afterwards.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mRequestCode != -1 && requestCode == mRequestCode && mOnPermissionListener != null) {
            OnPermissionListener listener = mOnPermissionListener;
            mRequestCode = -1;
            mOnPermissionListener = null;
            if (verifyPermissions(grantResults)) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied();
            }
        }
    }

    private static boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as denied.
        if (grantResults.length == 0) {
            return false;
        }
        // Every entry must be granted; a single refusal makes the whole request denied.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 权限被拒绝后的提示，可前往设置中心授权
     */
    public static void showTipsDialog(final Context context) {
        new AlertDialog.Builder(context).setTitle("提示信息").setMessage("当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确定】按钮前往设置中心进行权限授权。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings(context);
                    }
                }).show();
    }

    /**
     * 打开本应用的设置页
     */
    public static void startAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" scheme Uri points the details screen at this app.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
