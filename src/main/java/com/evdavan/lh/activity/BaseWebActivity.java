/*
 * Shows a web page in a web view under a title bar with a close button. onCreate reads the "title"
 * and "url" extras before the init methods run, because they depend on them. initTitle falls back
 * to the app name when the title is empty, and initData loads nothing when the url is empty. Links
 * open inside the same view, and the back key walks the view's history before it leaves the
 * screen.
 */
package com.evdavan.lh.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.view.ProgressWebView;

/**
 * Description : 基于WebView的WebActivity父类
 */

public class BaseWebActivity extends BaseActivity {
    private final String mPageName = "BaseWebActivity";
    private String mTitle, mUrl;


    private TextView tv_title_right;

    protected ProgressWebView mWebView;
    private ProgressBar web_progressbar;
    private FrameLayout fl_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_progress);
        initStatusBar();
        mTitle = getIntent().getStringExtra("title");
        mUrl = getIntent().getStringExtra("url");
        initTitle();
        initWebView();
        initData();
    }


    private void initTitle() {
        tv_title_right = (TextView) findViewById(R.id.tv_title_right);
        fl_close = (FrameLayout) findViewById(R.id.fl_close);
        fl_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button finishes the screen at once, whatever history the web view
                // holds.
                finish();
            }
        });

        tv_title_right.setText(AbStrUtil.isEmpty(mTitle) ? getString(R.string.app_name) : mTitle);
    }


    private void initWebView() {
        mWebView = (ProgressWebView) findViewById(R.id.baseweb_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded into this same view, and returning true tells the WebView
                // that the app handled the navigation itself.
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        // Cached resources are used whenever they are present, even if stale; the network is used
        // only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        mWebView.requestFocusFromTouch();
    }

    private void initData() {
        if (!AbStrUtil.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the view has history, back goes to the previous page. On the first page it falls
        // through to the default handling, which closes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }


}
