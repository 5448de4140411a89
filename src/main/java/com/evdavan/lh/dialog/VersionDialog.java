/*
 * Tells the user about a new app version and starts its download. The constructor stores the URL,
 * change notes, version and size, then sets the texts and makes the dialog five sixths of the
 * screen width. The only handled button shows a toast, builds an UpdateService download for the
 * stored URL, and closes the dialog.
 */
package com.evdavan.lh.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdavan.lh.App;
import com.evdavan.lh.R;
import com.evdavan.lh.server.UpdateService;
import com.evdavan.lh.server.utils.NToast;
import com.evdavan.lh.utils.CommonUtils;

/**
 * 版本更新提示
 */
public class VersionDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView version_name;
    private TextView apk_size;
    private TextView version_description;
    private TextView tv_submit;

    private String updateUrl;
    private String updateContent;
    private String updateVersion;
    private String updateSize;

    /**
     * Size is plain text and gets "M" appended, so "12.5" shows as the size label followed by
     * "12.5M"; version and content are also shown as given.
     */
    public VersionDialog(Context context, String url, String content, String version, String size) {
        super(context, R.style.WinDialog);
        setContentView(R.layout.dialog_new_version);
        this.context = context;

        this.updateUrl = url;
        this.updateContent = content;
        this.updateVersion = version;
        this.updateSize = size;

        // Runs after the fields are set because initView writes them straight into the views.
        initView();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Integer math, multiplying before dividing: a 1080-pixel-wide screen gives 1080 * 5 / 6 =
        // 900 pixels.
        params.width = CommonUtils.getScreenWidth(context) * 5 / 6;
        getWindow().setAttributes(params);
    }

    private void initView() {
        version_name = (TextView) findViewById(R.id.version_name);
        apk_size = (TextView) findViewById(R.id.apk_size);
        version_description = (TextView) findViewById(R.id.version_description);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);

        // Labels come from App.getContext() rather than the dialog's context, with the values
        // added directly after the label text.
        version_name.setText(App.getContext().getString(R.string.version_new) + updateVersion);
        apk_size.setText(App.getContext().getString(R.string.version_size) + updateSize + "M");
        version_description.setText(updateContent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_submit:
                // The toast appears as soon as the button is tapped, before the download request
                // is built.
                NToast.shortToast(context,context.getString(R.string.downloading_apk));
                // Starts the download with a fixed store directory and both notification flags set
                // to DEFAULT_ALL. The dialog closes right after the request is built and does not
                // wait for the download.
                UpdateService.Builder.create(updateUrl)
                        .setStoreDir("update/flag")
                        .setDownloadSuccessNotificationFlag(NotificationCompat.DEFAULT_ALL)
                        .setDownloadErrorNotificationFlag(NotificationCompat.DEFAULT_ALL)
                        .build(context);
                this.dismiss();
                break;
            default:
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

}
