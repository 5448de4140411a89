/*
 * Shows the logged-in user's profile summary and a menu of entry rows, switching between a
 * signed-out and a signed-in layout. Once the view exists, the fragment registers on the default
 * EventBus, binds its views and, if someone is logged in, asks UserInfoHelper for that user's
 * info. The helper reports back through onData, which parses the JSON into mUserInfo, and
 * setUserUI then fills the layout. Login and refresh events repeat the fetch, and a logout event
 * shows the signed-out layout again.
 */
package com.evdavan.lh.activity.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavan.lh.R;
import com.evdavan.lh.UiHelper;
import com.evdavan.lh.activity.EditDataActivity;
import com.evdavan.lh.activity.LoginActivity;
import com.evdavan.lh.event.LoginEvent;
import com.evdavan.lh.event.LoginOutEvent;
import com.evdavan.lh.event.LoginRefreshEvent;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.model.UserInfo;
import com.evdavan.lh.presenters.UserInfoHelper;
import com.evdavan.lh.presenters.viewinface.UserInfoView;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.ImageUtils;
import com.evdavan.lh.utils.UserUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MeFragment extends BaseFragment implements View.OnClickListener,UserInfoView {
    private static final String TAG = "MeFragment";
    private TextView mTv_login, mTv_focus, mTv_follows, mTv_name, mTv_age;
    private RelativeLayout mRl_un_login, mRl_login;
    private LinearLayout mLay_focus;
    private ImageView mImg_icon;
    private RelativeLayout rl_my_works, rl_my_upload, rl_local_file, rl_setting;
    /**
     * Built in initView with this fragment as its UserInfoView, so fetch results arrive in onData;
     * the event handlers call it as well, so they rely on initView having run.
     */
    private UserInfoHelper mUserInfoHelper;
    /**
     * Null until onData gets a response with status 1; setUserUI and goToEditData both read it.
     */
    private UserInfo mUserInfo;

    /**
     * Arguments are attached only when a bundle is given; MainAdapter passes null, so its instance
     * has none.
     */
    public static MeFragment newInstance(Bundle args) {
        MeFragment fragment = new MeFragment();
        if (null != args)
            fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---onCreate---");

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "---onCreateView---");
        return inflater.inflate(R.layout.fragment_me, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view can be created again for the same instance while registration lasts until
        // onDestroy, and EventBus throws when an object registers twice, so the check is needed.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        initView(view);
    }

    private void initView(View view) {
        mUserInfoHelper = new UserInfoHelper(this);
        mTv_login = (TextView) view.findViewById(R.id.tv_login);
        mTv_focus = (TextView) view.findViewById(R.id.tv_focus);
        mTv_follows = (TextView) view.findViewById(R.id.tv_follows);
        mRl_un_login = (RelativeLayout) view.findViewById(R.id.rl_un_login);
        mRl_login = (RelativeLayout) view.findViewById(R.id.rl_login);
        mTv_name = (TextView) view.findViewById(R.id.tv_name);
        mTv_age = (TextView) view.findViewById(R.id.tv_age);
        mImg_icon = (ImageView) view.findViewById(R.id.iv_icon_login);
        mLay_focus = (LinearLayout) view.findViewById(R.id.lay_focus);
        rl_my_works = (RelativeLayout)view.findViewById(R.id.rl_my_works);
        rl_my_upload = (RelativeLayout)view.findViewById(R.id.rl_my_upload);
        rl_local_file = (RelativeLayout)view.findViewById(R.id.rl_local_file);
        rl_setting = (RelativeLayout)view.findViewById(R.id.rl_setting);

        mTv_login.setOnClickListener(this);
        mRl_login.setOnClickListener(this);
        mTv_focus.setOnClickListener(this);
        mTv_follows.setOnClickListener(this);
        rl_my_works.setOnClickListener(this);
        rl_my_upload.setOnClickListener(this);
        rl_local_file.setOnClickListener(this);
        rl_setting.setOnClickListener(this);

        // With nobody logged in no request is made and the layout keeps its inflated visibility;
        // otherwise the user id goes out as a string.
        if (UserUtils.isLogined())
            mUserInfoHelper.getUserInfo(String.valueOf(UserUtils.getUserId()));
    }

    @Override
    public void onClick(View v) {
        // Each of the eight views given this listener in initView has a case; every case except
        // the login text logs an analytics event before it navigates.
        switch (v.getId()) {
            case R.id.tv_login:
                goToLogin();
                break;
            case R.id.rl_login:
                MobclickAgent.onEvent(getActivity(), "enter_user_info");
                goToEditData();
                break;
            case R.id.tv_focus:
                MobclickAgent.onEvent(getActivity(), "enter_focus");
                // Focus and follows open the same helper screen and differ only in the second
                // argument, 1 here and 0 below.
                UiHelper.follower(getContext(),1);
                break;
            case R.id.tv_follows:
                MobclickAgent.onEvent(getActivity(), "enter_follower");
                UiHelper.follower(getContext(),0);
                break;
            case R.id.rl_my_works:
                MobclickAgent.onEvent(getActivity(), "enter_my_works");
                UiHelper.works(getActivity());
                break;
            case R.id.rl_my_upload:
                MobclickAgent.onEvent(getActivity(), "enter_my_upload");
                UiHelper.sketch(getActivity());
                break;
            case R.id.rl_local_file:
                MobclickAgent.onEvent(getActivity(), "enter_my_download");
                UiHelper.localVideoAndDownload(getActivity());
                break;
            case R.id.rl_setting:
                MobclickAgent.onEvent(getActivity(), "enter_setting");
                UiHelper.settings(getActivity());
                break;
            default:
                break;
        }
    }

    private void goToWorks() {
        UiHelper.works(getContext());
    }

    private void goToSketch() {
        UiHelper.sketch(getContext());
    }

    /**
     * Passes the current profile fields to the edit screen with a from value of 0, so it needs
     * mUserInfo to be set.
     */
    private void goToEditData() {
        Intent mIntent = new Intent(getContext(), EditDataActivity.class);
        mIntent.putExtra("nick", mUserInfo.getNick());
        mIntent.putExtra("icon", mUserInfo.getAvatar());
        mIntent.putExtra("gender", mUserInfo.getGender());
        mIntent.putExtra("birthday", mUserInfo.getBirthday());
        mIntent.putExtra("from", 0);
        startActivity(mIntent);

    }

    private void goToLogin() {
        startActivity(new Intent(getContext(),LoginActivity.class));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onViewCreated, so events stop reaching this fragment once
        // it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * All three handlers are delivered on the main thread. After a login, the profile is fetched
     * for the user id UserUtils now holds, and the result comes back through onData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(LoginEvent loginEvent){
        mUserInfoHelper.getUserInfo(String.valueOf(UserUtils.getUserId()));
    }

    /**
     * Only hides the signed-in views; mUserInfo keeps the old profile until the next successful
     * fetch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(LoginOutEvent loginOutEvent){
        mRl_un_login.setVisibility(View.VISIBLE);
        mLay_focus.setVisibility(View.GONE);
        mRl_login.setVisibility(View.GONE);
    }

    /**
     * Repeats the same fetch as the login handler, so the layout is refilled through onData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(LoginRefreshEvent loginRefreshEvent){
        HLog.debug(TAG,"refresh user info.......");
        mUserInfoHelper.getUserInfo(String.valueOf(UserUtils.getUserId()));
    }


    /**
     * Data that AbStrUtil.isEmpty rejects is ignored. Status 1 means success; any other status
     * shows msg as a toast. For example, {"status":0,"msg":"x"} shows x. A body without status
     * reads as 0 through optInt and shows msg, which optString makes empty when it is missing.
     */
    @Override
    public void onData(String data) {
        if (!AbStrUtil.isEmpty(data)) {
            try {
                JSONObject jo = new JSONObject(data);
                int code = jo.optInt("status");
                String msg = jo.optString("msg");

                if (code == 1) {
                    // The TypeToken gives Gson the target type. The same text whose status was
                    // just read is parsed again, so UserInfo's fields come from the top level of
                    // the response.
                    Type type = new TypeToken<UserInfo>() {
                    }.getType();
                    Gson gson = new Gson();
                    mUserInfo = gson.fromJson(data, type);
                    setUserUI();
                }else {
                    AbToastUtil.showToast(getContext(),msg);
                }
            } catch (Exception e) {
                // Malformed JSON, or a failure while filling the views, only prints a stack trace,
                // and the layout stays as far as it got.
                e.printStackTrace();

            }

        }
    }
    /**
     * Switches to the signed-in layout and fills it from mUserInfo, so it runs only after
     * mUserInfo is set; each count text is a label followed by the number.
     */
    private void setUserUI() {

        mRl_un_login.setVisibility(View.GONE);
        mLay_focus.setVisibility(View.VISIBLE);
        mRl_login.setVisibility(View.VISIBLE);
        /**
         * 关注
         */
        mTv_focus.setText("关注 "+mUserInfo.getFollowingCount());
        /**
         * 粉丝
         */
        mTv_follows.setText("粉丝 "+mUserInfo.getFollowerCount());
        /**
         * 昵称
         */
        mTv_name.setText(mUserInfo.getNick());
        /**
         * 年龄
         */
        mTv_age.setText(String.valueOf(mUserInfo.getAge()));
        Drawable man = getResources().getDrawable(R.drawable.man);
        Drawable women = getResources().getDrawable(R.drawable.women);
        // setCompoundDrawables draws with each drawable's bounds, not its intrinsic size, so the
        // bounds are set first or the icon would have no size.
        man.setBounds(0, 0, man.getMinimumWidth(),
                man.getMinimumHeight());
        women.setBounds(0, 0, women.getMinimumWidth(),
                women.getMinimumHeight());
        // Gender 1 gets the man icon and background; any other value, including 0, gets the women
        // ones.
        if (mUserInfo.getGender()==1) {
            // 男生
            mTv_age.setCompoundDrawables(man, null, null, null);
            mTv_age.setBackgroundResource(R.drawable.man_bg);

        } else {
            mTv_age.setCompoundDrawables(women, null, null, null);
            mTv_age.setBackgroundResource(R.drawable.women_bg);
        }

        ImageUtils.loadCircleImage(getContext(), mUserInfo.getAvatar(), R.drawable.logo, mImg_icon);
    }

    /**
     * This screen uses only onData, so the remaining UserInfoView callbacks do nothing.
     */
    @Override
    public void Focus(String result) {
    }

    @Override
    public void CancelFocus(String result) {
    }

    @Override
    public void onVideoList(String result) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "---onDestroyView---");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "---onDetach---");
    }
}
