/*
 * Runs the settings screen: sound toggles saved through AbSharedUtil, cache clearing, help and
 * feedback pages, update checks, stopping the live wallpaper, and logout. onCreate builds
 * AppUpdateHelper and LoginHelper with this activity as their view before initView, so click
 * handlers can use them. Their replies arrive in onVersionUpdate and onExit. The "voice_open" and
 * "screen_shot" flags are linked: turning main sound off also writes "screen_shot" as false and
 * hides the screen-effect row. A progress dialog covers the logout request and is removed in
 * onPause or when onExit runs.
 */
package com.evdavan.lh.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.evdavan.lh.App;
import com.evdavan.lh.R;
import com.evdavan.lh.dialog.DeleteDialog;
import com.evdavan.lh.dialog.VersionDialog;
import com.evdavan.lh.event.LoginOutEvent;
import com.evdavan.lh.presenters.AppUpdateHelper;
import com.evdavan.lh.presenters.LoginHelper;
import com.evdavan.lh.presenters.viewinface.AppUpdateView;
import com.evdavan.lh.presenters.viewinface.LoginView;
import com.evdavan.lh.server.utils.NToast;
import com.evdavan.lh.service.VideoLiveWallpaper;
import com.evdavan.lh.utils.AbAppUtil;
import com.evdavan.lh.utils.AbSharedUtil;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.UserUtils;
import com.evdavan.lh.view.DialogWithYesOrNoUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener, AppUpdateView, LoginView {
    private LinearLayout ll_cache;//清理缓存
    private LinearLayout ll_set_white_list;//设置白名单
    private LinearLayout ll_opinion;//意见反馈
    private LinearLayout ll_version;//当前版本
    private LinearLayout ll_about;//关于老虎动态壁纸
    private LinearLayout ll_stop;//停止动态壁纸
    private LinearLayout ll_screen_voice;//屏幕特效声音开关
    private LinearLayout mLl_problem;//常见问题
    private TextView tv_screen;
    private TextView mTv_exit;//退出登录
    private FrameLayout fl_close;//图标的关闭按钮
    private LinearLayout mLay_line;//分界线

    private SwitchButton sb_voice;// 主屏声音开关
    private SwitchButton sb_screen_voice;// 屏幕特效声音开关
    private SwitchButton mSb_notify;//消息推送开关
    private TextView tv_version;
    private AppUpdateHelper appUpdateHelper;
    private LoginHelper mLoginHelper;
    /**
     * Set by showProgressDialog and nulled in onPause. dismissProgressDialog checks for null, so
     * an onExit that arrives after a pause leaves it alone.
     */
    private ProgressDialog mPb;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initStatusBar();
        appUpdateHelper = new AppUpdateHelper(this);
        mLoginHelper = new LoginHelper(this);
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the visible window. Clearing the field
        // lets a late onExit skip it.
        if (mPb != null && mPb.isShowing()) {
            mPb.dismiss();
        }
        mPb = null;
    }

    private void initView() {

        sb_voice = (SwitchButton) findViewById(R.id.sb_voice);//声音开关
        sb_screen_voice = (SwitchButton) findViewById(R.id.sb_screen_voice);//屏幕声音开关

        mSb_notify = (SwitchButton) findViewById(R.id.sb_notify);//消息推送

        ll_cache = (LinearLayout) findViewById(R.id.ll_cache);//清除缓存
        ll_set_white_list = (LinearLayout) findViewById(R.id.ll_set_white_list);//  设置白名单
        ll_opinion = (LinearLayout) findViewById(R.id.ll_opinion);//意见反馈
        ll_version = (LinearLayout) findViewById(R.id.ll_version);//当前版本
        ll_about = (LinearLayout) findViewById(R.id.ll_about);//关于老虎动站
        ll_stop = (LinearLayout) findViewById(R.id.ll_stop);//停止动态壁纸
        ll_screen_voice = (LinearLayout) findViewById(R.id.ll_screen_voice);
        mLl_problem = (LinearLayout) findViewById(R.id.ll_problem);//常见问题

        mTv_exit = (TextView) findViewById(R.id.tv_exit);//退出登录

        mLay_line = (LinearLayout) findViewById(R.id.lay_line);//分界线
        fl_close = (FrameLayout) findViewById(R.id.fl_close);//关闭
        fl_close.setOnClickListener(this);
        findViewById(R.id.tv_title_left).setOnClickListener(this);

        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_screen = (TextView) findViewById(R.id.tv_screen);//屏幕状态显示

        // The version label is the "current" string resource followed by App.getVersionName().
        tv_version.setText(getString(R.string.current) + App.getVersionName());

        ll_cache.setOnClickListener(this);
        ll_set_white_list.setOnClickListener(this);
        ll_opinion.setOnClickListener(this);
        ll_version.setOnClickListener(this);
        ll_about.setOnClickListener(this);
        ll_stop.setOnClickListener(this);
        mLl_problem.setOnClickListener(this);
        mTv_exit.setOnClickListener(this);
        sb_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning sound on enables the screen-effect switch and shows its row, but leaves
                // its stored "screen_shot" value unchanged.
                if (isChecked) {
                    sb_screen_voice.setEnabled(true);
                    ll_screen_voice.setVisibility(View.VISIBLE);
                    mLay_line.setVisibility(View.VISIBLE);
                    MobclickAgent.onEvent(SettingActivity.this, "setting_open_voice");
                    AbSharedUtil.putBoolean(App.getContext(), "voice_open", true);
                } else {
                    sb_screen_voice.setEnabled(false);
                    // Unchecking the dependent switch and writing "screen_shot" as false keeps the
                    // rule that screen-effect sound is off whenever main sound is off.
                    sb_screen_voice.setChecked(false);
                    ll_screen_voice.setVisibility(View.GONE);
                    mLay_line.setVisibility(View.GONE);
                    MobclickAgent.onEvent(SettingActivity.this, "setting_close_voice");
                    AbSharedUtil.putBoolean(App.getContext(), "screen_shot", false);
                    AbSharedUtil.putBoolean(App.getContext(), "voice_open", false);

                }
            }
        });
        sb_screen_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {


                if (isChecked) {
                    MobclickAgent.onEvent(SettingActivity.this, "setting_open_screen_voice");
                    AbSharedUtil.putBoolean(App.getContext(), "screen_shot", true);

                } else {
                    MobclickAgent.onEvent(SettingActivity.this, "setting_close_screen_voice");
                    AbSharedUtil.putBoolean(App.getContext(), "screen_shot", false);
                }

            }
        });
        mSb_notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        // Both flags default to false when never saved. On a first launch the sound switch shows
        // off and the screen-effect row is hidden.
        boolean isOpen = AbSharedUtil.getBoolean(App.getContext(), "voice_open", false);
        boolean isShot = AbSharedUtil.getBoolean(App.getContext(), "screen_shot", false);
        // With main sound off, the screen-effect row is hidden, so its switch cannot be tapped
        // even though it is not disabled on this path.
        if (!isOpen) {
            ll_screen_voice.setVisibility(View.GONE);
            mLay_line.setVisibility(View.GONE);
        }
        // Main sound is applied before the screen-effect switch that depends on it.
        sb_voice.setChecked(isOpen);
        sb_screen_voice.setChecked(isShot);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both close controls fall through to finish().
            case R.id.fl_close:// 退出
            case R.id.tv_title_left:// 退出
                finish();
                break;
            case R.id.ll_cache:// 清理缓存
                DialogWithYesOrNoUtils.getInstance().showDialog(this, "是否清除缓存?", new DialogWithYesOrNoUtils.DialogCallBack() {
                    @Override
                    public void executeEvent() {
                        // The target is the directory named after the package under external
                        // storage. deleteFile removes it together with everything inside.
                        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + getPackageName());
                        deleteFile(file);
                        NToast.shortToast(SettingActivity.this, "清除成功");
                    }

                    @Override
                    public void executeEditEvent(String editText) {

                    }

                    @Override
                    public void updatePassword(String oldPwd, String newPwd) {

                    }
                });
                break;
            case R.id.ll_problem://帮助问题
                // Help and whitelist both open BaseWebActivity with a "title" and a "url" extra,
                // and only those values differ.
                Intent web1 = new Intent(this, BaseWebActivity.class);
                web1.putExtra("title", "常见问题");
                web1.putExtra("url", "http://test.app.example/problem.html");
                startActivity(web1);
                break;
            case R.id.ll_set_white_list:// 设置白名单
                Intent web = new Intent(this, BaseWebActivity.class);
                web.putExtra("title", "白名单");
                web.putExtra("url", "http://test.app.example/white.html");
                startActivity(web);
                break;
            case R.id.ll_opinion://意见反馈
                Intent intentFeedBack = new Intent(this, FeedbackActivity.class);
                startActivity(intentFeedBack);
                break;
            case R.id.ll_version:
                // Only sends the request. The reply is handled in onVersionUpdate.
                appUpdateHelper.getAppUpdateInfo();//版本更新
                break;
            case R.id.ll_about://关于老虎
                Intent intentAbout = new Intent(this, AboutUsActivity.class);
                startActivity(intentAbout);
                break;
            case R.id.ll_stop:// 停止动态壁纸并回到桌面

                DeleteDialog deleteDialog = new DeleteDialog(this, new DeleteDialog.OpereteListener() {
                    @Override
                    public void onCallBack(String obj) {
                        // On confirm, stops the running VideoLiveWallpaper service and calls its
                        // setStop hook. It then brings up the home screen through an ACTION_MAIN
                        // intent with CATEGORY_HOME.
                        AbAppUtil.stopRunningService(App.getContext(), VideoLiveWallpaper.class.getName());
                        VideoLiveWallpaper.setStop(App.getContext());
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        startActivity(home);
                    }
                });
                deleteDialog.setContent(R.string.close_hy_prompt);
                deleteDialog.setCancleText(R.string.cancel);
                deleteDialog.setSumbitText(R.string.confirm);
                deleteDialog.show();

                break;
            case R.id.tv_exit://退出登录
                // The dialog is shown before the request so it covers the whole wait. onExit
                // dismisses it.
                showProgressDialog("正在退出...");
                mLoginHelper.goToExit();
                break;
        }
    }

    /***
     * 删除文件
     *
     * @param file
     */
    public void deleteFile(File file) {
        // Depth-first delete: a plain file is removed at once, and a directory's children are
        // removed before the directory itself. For a folder A holding file b and empty folder C: b
        // is deleted, then C through the empty branch, then A.
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            // listFiles returns null when the listing fails. In that case, as for an empty folder,
            // the directory delete is attempted directly.
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                deleteFile(f);
            }
            file.delete();
        }
    }

    @Override
    public void onVersionUpdate(String result) {
        // An empty reply is ignored.
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                int code = object.optInt("status");
                String address = object.optString("address");
                String message = object.optString("message");
                String newVersion = object.optString("newVersion");
                // optInt yields 0 for a missing versionCode, which never exceeds a positive
                // installed code.
                int versionCode = object.optInt("versionCode");
                String versionSize = object.optString("versionSize");// 版本大小
                // Only status 1 with a non-empty newVersion leads anywhere. Every other reply ends
                // without feedback.
                if (code == 1) {
                    if (AbStrUtil.isEmpty(newVersion)) {

                    } else {
                        // A dialog appears only for a strictly higher code. Server 12 over
                        // installed 11 shows VersionDialog, while 11 over 11 shows the up-to-date
                        // toast.
                        if (versionCode > App.getVersionCode()) {
                            VersionDialog versionDialog = new VersionDialog(this, address, message, newVersion, versionSize);
                            versionDialog.show();
                        } else {
                            AbToastUtil.showToast(App.getContext(), "已经是最新版本了");
                        }

                    }


                }

            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onData(String result) {

    }

    @Override
    public void onExit(String result) {

        // Dismissed first so the dialog closes whatever the reply contains.
        dismissProgressDialog();
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                int code = object.optInt("status");
                String msg = object.optString("msg");
                // Status 1 posts LoginOutEvent through EventBus for its subscribers, resets the
                // saved user id to 0, clears the token and closes the screen. Any other status
                // shows "msg".
                if(code == 1){
                    // 退出登录
                    EventBus.getDefault().post(new LoginOutEvent());
                    UserUtils.setUserId(0);
                    UserUtils.setToken("");
                    finish();
                }else{
                    AbToastUtil.showToast(this, msg);
                }
            }catch (Exception e){
                // Parse errors are only logged. The dialog is already gone by this point.
                e.printStackTrace();
            }
        }
    }

    /**
     * Always creates a new dialog. mPb then points to it so that dismissProgressDialog and onPause
     * can close it.
     */
    private void showProgressDialog(String msg) {
        mPb = new ProgressDialog(this);//进度条
        mPb.setMessage(msg);
        mPb.setCancelable(false);// 设置是否可以通过点击Back键取消
        mPb.show();
    }

    private void dismissProgressDialog() {
        if (mPb != null && mPb.isShowing()) {
            mPb.dismiss();
        }
    }
}
