/*
 * Shows a paged list of users for the user id passed in the intent: either fans or followed users,
 * chosen by the "type" extra. initView sets up the RecyclerView and the pull frame, then getData
 * asks FocusHelper for one page. The helper answers through onFocusList or onFollowsList. Each
 * parses the JSON reply, adds rows to mList (the list the adapter shows) and moves pageIndex to
 * the reply's "start" value. Pulling down resets pageIndex to 0 so the next reply replaces the
 * list, and pulling up requests from the current pageIndex. When there is nothing to show,
 * setDefaultUI swaps the list for an empty-state message.
 */
package com.evdavan.lh.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavan.lh.R;
import com.evdavan.lh.adapter.FocusOrFollowsAdapter;
import com.evdavan.lh.model.FriendshipInfo;
import com.evdavan.lh.presenters.FocusHelper;
import com.evdavan.lh.presenters.viewinface.FocusView;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.view.RecycleViewDivider;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 描述：关注或者粉丝的页面
 */
public class FocusOrFollowsActivity extends BaseActivity implements FocusOrFollowsAdapter.OnItemClickListener, View.OnClickListener,FocusView {
    private FocusOrFollowsAdapter mFocusOrFollowsAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Page size sent with every request, so each call asks for up to 20 rows.
     */
    private int pageSize = 20;
    /**
     * Offset for the next request. A reply with rows sets it to that reply's "start". If it is
     * still 0 when a reply arrives, that reply replaces mList instead of appending.
     */
    private int pageIndex = 0;
    /**
     * 0 selects the fans wording and getFocusList. Any other value selects the followed-users
     * wording and getFollowList.
     */
    private int mType;
    private int more;
    /**
     * The adapter receives this same list instance, so it is changed in place and each change is
     * followed by notifyDataSetChanged.
     */
    private List<FriendshipInfo> mList = new ArrayList<>();
    private PtrClassicFrameLayout mPtrFrame;
    private RelativeLayout mRl_empty;
    private TextView mTv_empty;
    private TextView mTv_title;
    private int mUser_id;
    private static final String STATE_PAGEINDEX = "pageIndex";
    private FocusHelper mFocusHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focus);
        initStatusBar();
        // The launching intent must carry extras. A missing key reads as 0, which for "type" means
        // the fans list.
        mType = getIntent().getExtras().getInt("type");
        mUser_id = getIntent().getExtras().getInt("user_id");
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the paging offset is kept across recreation; the loaded rows are not saved.
        savedInstanceState.putInt(STATE_PAGEINDEX, pageIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so initView has already issued the first getData with
        // pageIndex 0. The restored value only affects later pulls and the handling of replies
        // that arrive after this point.
        pageIndex = savedInstanceState.getInt(STATE_PAGEINDEX);
    }

    private void initView() {
        mFocusHelper = new FocusHelper(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mTv_title = (TextView) findViewById(R.id.tv_title);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_list_view);
        mRl_empty = (RelativeLayout) findViewById(R.id.rl_empty);
        mTv_empty = (TextView) findViewById(R.id.tv_empty);
        mRl_empty.setVisibility(View.GONE);
        // Title and empty-state text are both chosen by mType, before any data arrives.
        mTv_title.setText(mType == 0 ? "粉丝列表" : "关注列表");
        mTv_empty.setText(mType == 0 ? "暂无粉丝" : "暂无关注的人");
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, OrientationHelper.VERTICAL, false));
        mFocusOrFollowsAdapter = new FocusOrFollowsAdapter(this, this, mList);
        mRecyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, 1, Color.parseColor("#dddddd")));
        mRecyclerView.setAdapter(mFocusOrFollowsAdapter);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_title).setOnClickListener(this);
        // The pull handler is installed before the first load, so the refreshComplete calls in the
        // reply callbacks act on a configured frame.
        initPrmList();
        getData();
    }

    private void getData() {
        // Nonzero mType routes to getFollowList, and 0 routes to getFocusList.
        if (mType != 0) {
            mFocusHelper.getFollowList(mUser_id, pageIndex, pageSize);
        } else {
            mFocusHelper.getFocusList(mUser_id, pageIndex, pageSize);
        }
    }

    private void initPrmList() {
        mPtrFrame.setLastUpdateTimeRelateObject(FocusOrFollowsActivity.this);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                getData();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // With pageIndex at 0, the reply handler clears mList before adding the new page,
                // so the refresh replaces the rows rather than duplicating them.
                pageIndex = 0;
                getData();
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // The list itself is passed as the content view, so the "can load more" edge check
                // looks at whether the RecyclerView can still scroll.
                return super.checkCanDoLoadMore(frame, mRecyclerView, footer);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return super.checkCanDoRefresh(frame, mRecyclerView, header);
            }
        });

        // Pull feel: resistance 1.7; release triggers once the pull reaches 1.2 times the header
        // height; close animations last 200 and 1000; the header stays visible while a refresh
        // runs.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

    }

    @Override
    public void onServiceItemClick(View view, int user_id) {
        // The user id travels as a String extra. The activity finishes, so this list is not
        // returned to with Back.
        Intent intent = new Intent(this,SpaceActivity.class);
        intent.putExtra("user_id", String.valueOf(user_id));
        startActivity(intent);
        finish();
    }

    @Override
    public void onFocusList(String result) {
        // The pull header or footer is closed first, so it closes on every path below, including
        // empty input and parse failures.
        mPtrFrame.refreshComplete();
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                String friendships = jsonObject.optString("friendships");
                // getInt throws when "more" is absent, even on a failed status. The request then
                // lands in the catch, which shows the empty view unless rows are already listed.
                more = jsonObject.getInt("more");
                String msg = jsonObject.optString("msg");
                if (status == 1) {
                    // A successful reply without "start" also throws here and lands in the
                    // catch.
                    int start = jsonObject.getInt("start");
                    Type type = new TypeToken<ArrayList<FriendshipInfo>>() {
                    }.getType();
                    // Gson turns the "friendships" JSON array into FriendshipInfo rows. If that
                    // text does not parse, the exception is caught below.
                    List<FriendshipInfo> userInfoList = new Gson().fromJson(friendships, type);
                    if (userInfoList != null && userInfoList.size() > 0) {
                        // Example: the first load has pageIndex 0 and gets 20 rows with start 20.
                        // The list is cleared, the 20 rows are added and pageIndex becomes 20. The
                        // next pull-up requests offset 20 and appends without clearing.
                        if (pageIndex == 0) {
                            mList.clear();
                        }
                        pageIndex = start;
                        mList.addAll(userInfoList);
                        mFocusOrFollowsAdapter.notifyDataSetChanged();
                    } else {
                        // An empty page after the first means the end was reached, so a toast is
                        // shown and the rows stay. An empty first page shows the empty state.
                        if (pageIndex > 0) {
                            AbToastUtil.showToast("没有更多数据了");
                        } else {
                            setDefaultUI();
                        }
                    }
                } else {
                    // A non-success status keeps any rows already shown. The empty state appears
                    // only when nothing is listed, and the server's msg is toasted in both cases.
                    if (mList.isEmpty()) {
                        setDefaultUI();
                    }
                    AbToastUtil.showToast(this, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mList.isEmpty()) {
                    setDefaultUI();
                }
            }
        } else if (mList.isEmpty()) {
            setDefaultUI();
        }
    }

    /**
     * Hides the whole pull frame, not just the list, and shows the empty-state panel with a longer
     * two-line message than the one set in initView.
     */
    private void setDefaultUI() {
        mPtrFrame.setVisibility(View.GONE);
        mRl_empty.setVisibility(View.VISIBLE);
        if (mType == 0) {
            mTv_empty.setText("暂无粉丝\r\n听说发布视频会涨粉");
        } else {
            mTv_empty.setText("暂无关注的人\r\n关注后可以查看他的视频动态");
        }
    }

    @Override
    public void onFollowsList(String result) {
        mPtrFrame.refreshComplete();
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                String friendships = jsonObject.optString("friendships");
                more = jsonObject.getInt("more");
                String msg = jsonObject.optString("msg");
                if (status == 1) {
                    int start = jsonObject.getInt("start");
                    Type type = new TypeToken<ArrayList<FriendshipInfo>>() {
                    }.getType();
                    List<FriendshipInfo> userInfoList = new Gson().fromJson(friendships, type);
                    if (userInfoList != null && userInfoList.size() > 0) {
                        if (pageIndex == 0) {
                            mList.clear();
                        }
                        pageIndex = start;
                        mList.addAll(userInfoList);
                        mFocusOrFollowsAdapter.notifyDataSetChanged();
                    } else {
                        if (pageIndex > 0) {
                            AbToastUtil.showToast("没有更多数据了");
                        } else {
                            setDefaultUI();
                        }
                    }
                } else {
                    if (mList.isEmpty()) {
                        setDefaultUI();
                    }
                    AbToastUtil.showToast(this, msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mList.isEmpty()) {
                    setDefaultUI();
                }
            }
        } else if (mList.isEmpty()) {
            setDefaultUI();
        }
    }

    @Override
    public void onState(String result) {

    }

    @Override
    public void onClick(View view) {
        // The back icon and the title both close the screen.
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
        }
    }
}
