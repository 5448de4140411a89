/*
 * Shows a user's profile page: avatar, name, age with a gender badge, following and follower
 * counts, a follow button, and a three-column grid of that user's videos with paging. initView
 * sends three requests at once (profile, first video page, follow state); they come back through
 * onData, onVideoList and onState. mFriendship and the two counts are kept locally, so follow and
 * unfollow replies update the screen without reloading the profile. Paging uses pageIndex, which
 * onVideoList sets from the server's "start" field, and stops once the server reports more as 0.
 */
package com.evdavan.lh.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavan.lh.R;
import com.evdavan.lh.adapter.VideoAdapter;
import com.evdavan.lh.event.LoginRefreshEvent;
import com.evdavan.lh.model.UserInfo;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.presenters.FocusHelper;
import com.evdavan.lh.presenters.UserInfoHelper;
import com.evdavan.lh.presenters.viewinface.FocusView;
import com.evdavan.lh.presenters.viewinface.UserInfoView;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.ImageUtils;
import com.evdavan.lh.utils.UserUtils;
import com.evdavan.lh.view.MyItemDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SpaceActivity extends BaseActivity implements UserInfoView, FocusView {

    private static final String STATE_PAGEINDEX = "pageIndex";
    private TextView mTv_age;
    private TextView mTv_focus;
    private TextView mTv_follows;
    private UserInfoHelper mUserInfoHelper;
    private FocusHelper mFocusHelper;
    private UserInfo mUserInfo;
    private TextView mTv_follow;
    /**
     * The id of the profile being shown, read from the "user_id" intent extra; it may be null if
     * no extra was given.
     */
    private String mUserId;
    /**
     * 1 means the current user follows this profile, and the button then offers to unfollow; any
     * other value offers to follow.
     */
    private int mFriendship;
    private int mFollowingCount;
    private int mFollowerCount;
    private RecyclerView mRecyclerView;
    private PtrClassicFrameLayout mPtr_list_view;
    private RelativeLayout mRl_empty;
    private RelativeLayout mRl_my_works;
    private ImageView mIv_icon_login;
    private TextView mTv_name;

    private List<VideoInfo> mDataList = new ArrayList<>();
    private VideoAdapter adapter;
    /**
     * 0 asks for the first page, which replaces the grid. After each non-empty page it holds the
     * server's "start" value, which the next load-more sends.
     */
    private int pageIndex = 0;
    private int pageSize = 30;
    /**
     * -1 until a reply carries "more". A value of 0 turns load-more off, and any other value
     * leaves it on.
     */
    private int more = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_space);
        initStatusBar();
        Intent intent = getIntent();
        if (intent != null) {
            mUserId = intent.getStringExtra("user_id");
        }
        initView();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        //保存数据
        savedInstanceState.putInt(STATE_PAGEINDEX, pageIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the first video request in initView has already been sent
        // with pageIndex 0. The restored value only affects later load-more requests.
        super.onRestoreInstanceState(savedInstanceState);

        //设置数据
        pageIndex = savedInstanceState.getInt(STATE_PAGEINDEX);
    }

    private void initView() {
        mUserInfoHelper = new UserInfoHelper(this);
        mFocusHelper = new FocusHelper(this);
        mIv_icon_login = (ImageView) findViewById(R.id.iv_icon_login);
        mTv_name = (TextView) findViewById(R.id.tv_name);

        mTv_age = (TextView) findViewById(R.id.tv_age);
        mTv_follow = (TextView) findViewById(R.id.tv_follow);
        mTv_focus = (TextView) findViewById(R.id.tv_focus);
        mTv_follows = (TextView) findViewById(R.id.tv_follows);
        mRl_empty = (RelativeLayout) findViewById(R.id.rl_empty);
        mRl_my_works = (RelativeLayout) findViewById(R.id.rl_my_works);

        mPtr_list_view = (PtrClassicFrameLayout) findViewById(R.id.ptr_list_view);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // A tapped cell opens the preview screen with the VideoInfo at that position in mDataList.
        adapter = new VideoAdapter(mDataList, new VideoAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                Intent intent = new Intent(SpaceActivity.this, VideoPreviewActivity.class);
                intent.putExtra("video", mDataList.get(position));
                startActivity(intent);
            }
        });
        mRecyclerView.setAdapter(adapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.addItemDecoration(new MyItemDecoration());
        initPrmList();

        mTv_follow.setOnClickListener(this);
        mTv_focus.setOnClickListener(this);
        mTv_follows.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        // Three independent requests; their replies can arrive in any order, and each reply
        // updates only its own part of the screen.
        mUserInfoHelper.getUserInfo(mUserId);
        mUserInfoHelper.getVideoList(pageIndex, pageSize, mUserId, true);
        mFocusHelper.getFocusState(mUserId);
    }

    private void initPrmList() {
        mPtr_list_view.setLastUpdateTimeRelateObject(this);
        mPtr_list_view.setPtrHandler(new PtrDefaultHandler2() {

            @Override
            public void onLoadMoreBegin(PtrFrameLayout ptrFrameLayout) {
                // Load-more reuses the current pageIndex, the "start" from the last non-empty
                // page.
                getRefreshData();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Resetting to 0 makes onVideoList clear the grid before adding the fresh page.
                pageIndex = 0;
                getRefreshData();
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // The scroll check is done on mRecyclerView rather than the given content view, so
                // the footer appears only when the grid itself has reached its end.
                return more == 0 ? false : super.checkCanDoLoadMore(frame, mRecyclerView, footer);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return super.checkCanDoRefresh(frame, mRecyclerView, header);
            }
        });

        mPtr_list_view.setResistance(1.7f);
        mPtr_list_view.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtr_list_view.setDurationToClose(200);
        mPtr_list_view.setDurationToCloseHeader(1000);
        mPtr_list_view.setKeepHeaderWhenRefresh(true);
    }

    private void getRefreshData() {
        // Refresh and load-more send the same request; only pageIndex tells the two apart.
        mUserInfoHelper.getVideoList(pageIndex, pageSize, mUserId, true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_follow: {
                if (mFriendship == 1) {
                    // The id sent comes from the loaded profile, not from mUserId.
                    mUserInfoHelper.cancelFocus(mUserInfo.getUserID());
                } else {
                    mUserInfoHelper.focus(mUserInfo.getUserID());
                }
                break;
            }
            case R.id.tv_focus:
                goToFocus();
                break;
            case R.id.tv_follows:
                goToFollows();
                break;
        }
    }

    private void goToFollows() {
        // The count is only a placeholder until the user's info has arrived.
        if (mUserInfo == null) {
            return;
        }
        // Type 0 is sent for the follower ("粉丝") list; this screen closes after the new one
        // starts.
        Intent intent = new Intent(this, FocusOrFollowsActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("user_id", mUserInfo.getUserID());
        startActivity(intent);
        finish();
    }

    private void goToFocus() {
        if (mUserInfo == null) {
            return;
        }
        // Type 1 is sent for the following ("关注") list. Like goToFollows, nothing happens before
        // the profile has loaded.
        Intent intent = new Intent(this, FocusOrFollowsActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("user_id", mUserInfo.getUserID());
        startActivity(intent);
        finish();
    }

    @Override
    protected void initStatusBar() {

    }

    @Override
    public void onData(String result) {
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                String msg = jsonObject.optString("msg");

                if (status == 1) {
                    Type type = new TypeToken<UserInfo>() {
                    }.getType();
                    // The whole reply, not a nested field, is parsed as UserInfo. A failed status
                    // shows the server's msg; a parse error is only printed.
                    mUserInfo = new Gson().fromJson(result, type);
                    setUserUI();
                } else {
                    AbToastUtil.showToast(this, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setUserUI() {
        // The follow button is shown only when the profile is not the logged-in user's own.
        if (mUserInfo.getUserID() != UserUtils.getUserId()) {
            mTv_follow.setVisibility(View.VISIBLE);
        }
        // The counts are copied into fields so Focus and CancelFocus can change them without
        // reloading the profile.
        mFollowingCount = mUserInfo.getFollowingCount();
        mFollowerCount = mUserInfo.getFollowerCount();
        mTv_focus.setText("关注 " + mFollowingCount);
        mTv_follows.setText("粉丝 " + mFollowerCount);
        mTv_name.setText(mUserInfo.getNick());

        mTv_age.setText(String.valueOf(mUserInfo.getAge()));

        Drawable man = getResources().getDrawable(R.drawable.man);
        Drawable women = getResources().getDrawable(R.drawable.women);

        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to the
        // minimum size first; without this the icon would not show.
        man.setBounds(0, 0, man.getMinimumWidth(), man.getMinimumHeight());
        women.setBounds(0, 0, women.getMinimumWidth(), women.getMinimumHeight());

        // Gender 1 gets the man icon and background; any other value, unknown ones included, gets
        // the women style.
        if (mUserInfo.getGender() == 1) {
            mTv_age.setCompoundDrawables(man, null, null, null);
            mTv_age.setBackgroundResource(R.drawable.man_bg);
        } else {
            mTv_age.setCompoundDrawables(women, null, null, null);
            mTv_age.setBackgroundResource(R.drawable.women_bg);
        }

        ImageUtils.loadCircleImage(this, mUserInfo.getAvatar(), R.drawable.logo, mIv_icon_login);
    }

    @Override
    public void Focus(String result) {
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                String msg = jsonObject.optString("msg");

                if (status == 1) {
                    AbToastUtil.showToast(this, "关注成功");
                    mTv_follow.setText("取消关注");
                    // The follower count is raised locally, e.g. 5 becomes 6. The
                    // LoginRefreshEvent lets subscribers elsewhere reload their data.
                    mFollowerCount = mFollowerCount + 1;
                    mTv_follows.setText("粉丝 " + mFollowerCount);
                    mFriendship = 1;
                    EventBus.getDefault().post(new LoginRefreshEvent());
                } else {
                    AbToastUtil.showToast(this, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void CancelFocus(String result) {
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                String msg = jsonObject.optString("msg");

                if (status == 1) {
                    AbToastUtil.showToast(this, "取消关注成功");
                    // The count never drops below zero: 0 stays 0 and 3 becomes 2.
                    if (mFollowerCount > 0) {
                        mFollowerCount = mFollowerCount - 1;
                    }
                    mTv_follows.setText("粉丝 " + mFollowerCount);
                    mTv_follow.setText("关注");
                    mFriendship = 0;
                    EventBus.getDefault().post(new LoginRefreshEvent());
                } else {
                    AbToastUtil.showToast(this, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onVideoList(String result) {
        // Ends both pull-to-refresh and load-more, whatever the reply holds.
        mPtr_list_view.refreshComplete();
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                String list = jsonObject.optString("list");
                // A reply without "more" keeps the last value. getInt throws when a successful
                // reply lacks "start"; the catch then skips the whole update.
                more = jsonObject.optInt("more", more);

                String msg = jsonObject.optString("msg");
                if (status == 1) {
                    int start = jsonObject.getInt("start");
                    // On status 1 the works section is shown even when the page turns out to be
                    // empty.
                    mRl_my_works.setVisibility(View.VISIBLE);
                    mRl_empty.setVisibility(View.GONE);
                    Type type = new TypeToken<ArrayList<VideoInfo>>() {
                    }.getType();
                    List<VideoInfo> dataList = new Gson().fromJson(list, type);
                    if (dataList != null && dataList.size() > 0) {
                        mRl_empty.setVisibility(View.GONE);
                        // Only the first page replaces the grid; later pages are appended.
                        if (pageIndex == 0) {
                            mDataList.clear();
                        }
                        pageIndex = start;
                        mDataList.addAll(dataList);
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page after the first one means paging is done; an empty first
                        // page clears the grid.
                        if (pageIndex > 0) {
                            AbToastUtil.showToast("没有更多数据了");
                        } else {
                            mDataList.clear();
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // Any other status shows the empty view and the server's message.
                    mRl_empty.setVisibility(View.VISIBLE);
                    AbToastUtil.showToast(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFocusList(String result) {

    }

    @Override
    public void onFollowsList(String result) {

    }

    @Override
    public void onState(String result) {
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                // friendship is read before status is checked, so even a failed reply sets
                // mFriendship, and to 0 when the key is missing.
                mFriendship = jsonObject.optInt("friendship");
                String msg = jsonObject.optString("msg");

                if (status == 1) {
                    if (mFriendship == 1) {
                        mTv_follow.setText("取消关注");
                    } else {
                        mTv_follow.setText("关注");
                    }
                } else {
                    AbToastUtil.showToast(this, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
