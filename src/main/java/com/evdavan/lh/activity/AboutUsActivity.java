/*
 * Shows the app name and the installed version name behind a label, with a close button that
 * finishes the screen.
 */
package com.evdavan.lh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evdavan.lh.App;
import com.evdavan.lh.R;

/**
 * 关于我们: the app's name and version.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initStatusBar();
        ((TextView) findViewById(R.id.tv_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.current) + App.getVersionName());
        // The click reaches onClick because BaseActivity is the View.OnClickListener.
        findViewById(R.id.fl_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fl_close) {
            finish();
        }
    }
}
