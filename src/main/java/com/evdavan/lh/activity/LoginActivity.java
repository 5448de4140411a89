/*
 * Signs the user in with QQ through the UMeng social SDK and then with the app's own server. A tap
 * on btn_login first checks that the QQ package is installed. goToLogin then starts OAuth and
 * shows a progress dialog. authListener asks for the QQ profile, getInfoListener passes it to
 * login, and LoginHelper sends the resulting LoginInfo to the server. The reply comes back through
 * onData, which stores the user in UserUtils, posts LoginEvent and closes this screen. The isLogin
 * flag, also kept in the saved instance state, brings the dialog back after onPause has dismissed
 * it while QQ is in front. onActivityResult forwards the QQ result to the SDK.
 */
package com.evdavan.lh.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavan.lh.R;
import com.evdavan.lh.event.LoginEvent;
import com.evdavan.lh.model.LoginInfo;
import com.evdavan.lh.model.MyInfo;
import com.evdavan.lh.presenters.LoginHelper;
import com.evdavan.lh.presenters.viewinface.LoginView;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.UserUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, LoginView {
    private TextView mTv_forget_pw;
    private TextView mBtn_login;
    private TextView mTv_login;
    private TextView mTv_login_qq;
    private UMShareAPI mShareAPI;
    private ProgressDialog mPb;
    private LoginHelper mLoginHelper;
    private String mProfile_image_url;
    private String mScreen_name;
    private int mGender;
    private static final String STATE_ISLOGIN = "isLogin";
    /**
     * True from the moment OAuth starts until the first onResume after it, which redraws the
     * progress dialog once.
     */
    private boolean isLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        MobclickAgent.onEvent(this, "enter_login");
        initStatusBar();
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPb != null && mPb.isShowing()) {
            mPb.dismiss();
        }
        // Dropping the reference makes dismissLoginDialog do nothing until showLoginDialog creates
        // a new dialog.
        mPb = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When control returns from the QQ app, the login is still under way, so the dialog is
        // shown again. The flag is cleared so that later pause and resume cycles do not show it
        // again.
        if (isLogin) {
            showLoginDialog();
            isLogin = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeping the flag means that a re-created activity still redraws the dialog.
        // onRestoreInstanceState runs before onResume, so the restored value is seen there.
        outState.putBoolean(STATE_ISLOGIN, isLogin);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isLogin = savedInstanceState.getBoolean(STATE_ISLOGIN);
    }

    private void initView() {
        mLoginHelper = new LoginHelper(this);
        mBtn_login = (TextView) findViewById(R.id.btn_login);
        mTv_login = (TextView) findViewById(R.id.tv_login);
        mTv_forget_pw = (TextView) findViewById(R.id.tv_forget_pw);
        mTv_login_qq = (TextView) findViewById(R.id.tv_login_qq);
        mBtn_login.setOnClickListener(this);
        mTv_login.setOnClickListener(this);
        mTv_forget_pw.setOnClickListener(this);
        mTv_login_qq.setOnClickListener(this);
        findViewById(R.id.tv_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens BaseWebActivity with a title and url extra to show the agreement page.
                Intent web = new Intent(LoginActivity.this, BaseWebActivity.class);
                web.putExtra("title", "用户协议");
                web.putExtra("url", "http://server.example/agreement.html");
                startActivity(web);
            }
        });
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The login starts only if the package named here is installed; otherwise a toast
                // is shown and nothing else happens.
                if (isAvilible(LoginActivity.this, "com.tencent.mobileqq")) {
                    goToLogin();
                } else {
                    AbToastUtil.showToast(LoginActivity.this, "暂未安装QQ");
                }
                break;
            case R.id.tv_login:
                Intent intent = new Intent(this, RegisterActivity.class);
                // RegisterActivity is opened with type 0 from tv_login and type 1 from
                // tv_forget_pw, and reads that extra to choose its mode.
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case R.id.tv_forget_pw:
                Intent intent1 = new Intent(this, RegisterActivity.class);
                intent1.putExtra("type", 1);
                startActivity(intent1);
                break;
        }
    }

    private void goToLogin() {
        // The SDK instance is fetched once, lazily, and reused for later attempts and for the
        // profile request.
        if (mShareAPI == null) {
            mShareAPI = UMShareAPI.get(this);
        }
        mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.QQ, authListener);
        isLogin = true;
        showLoginDialog();
    }

    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // A successful OAuth only grants access. The profile is then fetched as a second call,
            // whose result goes to getInfoListener.
            mShareAPI.getPlatformInfo(LoginActivity.this, platform, getInfoListener);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // An OAuth error or cancel only closes the dialog, and the user can tap login again.
            dismissLoginDialog();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            dismissLoginDialog();
        }
    };

    private UMAuthListener getInfoListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Log.d("auth", "获取用户信息成功" + data);
            // Only a non-null profile map goes on to the server login.
            if (data != null) {
                login(data);
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            dismissLoginDialog();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            dismissLoginDialog();
        }
    };

    private void login(Map<String, String> data) {
        mProfile_image_url = data.get("profile_image_url");
        mScreen_name = data.get("screen_name");
        // The gender text is compared with the literal: a match gives 1, and any other value gives
        // 2.
        if (data.get("gender").equals("男")) {
            mGender = 1;
        } else {
            mGender = 2;
        }
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setAccess_token(data.get("access_token"));
        loginInfo.setOpenid(data.get("openid"));
        loginInfo.setScreen_name(mScreen_name);
        loginInfo.setProfile_image_url(mProfile_image_url);
        loginInfo.setGender(mGender);
        // The helper's reply returns through onData or onExit on this activity, as LoginView.
        mLoginHelper.goToLogin(loginInfo);
    }

    @Override
    public void onData(String result) {
        // An empty result leaves the dialog showing. The token is stored only once the status
        // and the user have been read.
        if (!AbStrUtil.isEmpty(result)) {
            dismissLoginDialog();
            try {
                JSONObject object = new JSONObject(result);
                // optInt and optString give 0 and "" for missing keys. A reply with no "status"
                // therefore takes the failure branch and shows msg, which may be empty.
                int code = object.optInt("status");
                // When "user" is a JSON object, optString returns its text form, which Gson then
                // parses into MyInfo.
                String body = object.optString("user");
                String token = object.optString("_key");
                String msg = object.optString("msg");
                int isRegister = object.optInt("isRegister");
                // Example: {"status":1,"_key":"k","isRegister":0,"user":{...}} stores token "k"
                // and the user fields, posts LoginEvent and finishes. The same reply with
                // "isRegister":1 also opens EditDataActivity.
                if (code == 1) {//登陆成功
                    Type type = new TypeToken<MyInfo>() {
                    }.getType();
                    Gson gson = new Gson();
                    MyInfo myInfo = gson.fromJson(body, type);
                    String nick = myInfo.getNick();
                    String avatar = myInfo.getAvatar();
                    int gender = myInfo.getGender();
                    long birthday = myInfo.getBirthday();
                    UserUtils.setToken(token);
                    UserUtils.setNick(nick);
                    UserUtils.setIcon(avatar);
                    UserUtils.setGender(gender);
                    UserUtils.setUserId(myInfo.getUserID());
                    UserUtils.setBirthday(birthday);
                    // Both post LoginEvent; isRegister == 1 also sends a new account to the
                    // profile editor with from=1.
                    if (isRegister == 1) {
                        EventBus.getDefault().post(new LoginEvent());
                        Intent intent = new Intent(this, EditDataActivity.class);
                        intent.putExtra("nick", nick);
                        intent.putExtra("icon", avatar);
                        intent.putExtra("gender", gender);
                        intent.putExtra("birthday", birthday);
                        intent.putExtra("from", 1);
                        startActivity(intent);
                        finish();
                    } else {
                        EventBus.getDefault().post(new LoginEvent());
                        finish();
                    }
                } else {
                    AbToastUtil.showToast(this, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AbToastUtil.showToast(this, "登录失败");
            }
        }
    }

    @Override
    public void onExit(String result) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the SDK never learns the QQ app's result, and authListener is
        // never called.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collects the package names of all installed apps and checks whether the given name is among
     * them. A null list from the package manager gives false.
     */
    private boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> packageNames = new ArrayList<String>();//用于存储所有已安装程序的包名
        //逐一取出包名，存入packageNames
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        return packageNames.contains(packageName);
    }

    private void showLoginDialog() {
        // Each call builds a new dialog and replaces the stored reference. Because the dialog is
        // cancelable, the user can dismiss it with back while the login continues.
        mPb = new ProgressDialog(this);
        mPb.setMessage("正在登陆...");
        mPb.setCancelable(true);
        mPb.show();
    }

    private void dismissLoginDialog() {
        if (mPb != null && mPb.isShowing()) {
            mPb.dismiss();
        }
    }
}
