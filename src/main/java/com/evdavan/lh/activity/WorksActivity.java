/*
 * Shows a paged three-column grid of videos fetched through UserInfoHelper, with pull-down refresh
 * and pull-up load-more. initView builds the adapter over mDataList, sets up the pull handler and
 * asks for the first page. Every request goes through getRefreshData with the current pageIndex.
 * onVideoList parses each reply, stores the more flag that gates load-more, and either replaces or
 * extends mDataList before notifying the adapter.
 */
package com.evdavan.lh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavan.lh.R;
import com.evdavan.lh.adapter.VideoAdapter;
import com.evdavan.lh.model.UserInfo;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.presenters.UserInfoHelper;
import com.evdavan.lh.presenters.viewinface.UserInfoView;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.view.MyItemDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorksActivity extends BaseActivity implements UserInfoView, View.OnClickListener {
    private PtrClassicFrameLayout mPtr_list_view;
    private RecyclerView mRecyclerView;
    private RelativeLayout mRl_empty;

    private UserInfoHelper mUserInfoHelper;
    /**
     * The same list object is given to the adapter and read by the click handler, so replies
     * change it in place with clear and addAll.
     */
    private List<VideoInfo> mDataList = new ArrayList<>();
    /**
     * The start offset sent with the next request: 0 on a refresh, else the server's last "start".
     * At 0 the response replaces the list instead of appending to it.
     */
    private int pageIndex = 0;
    private int pageSize = 30;
    /**
     * The server's "more" value from the last reply; it is -1 before any reply, so load-more stays
     * allowed until a reply sets it to 0.
     */
    private int more = -1;
    private UserInfo mUserInfo;
    private VideoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_works);
        initStatusBar();
        initView();
    }

    private void initView() {
        mUserInfoHelper = new UserInfoHelper(this);
        mRl_empty = (RelativeLayout) findViewById(R.id.rl_empty);
        mPtr_list_view = (PtrClassicFrameLayout) findViewById(R.id.ptr_list_view);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new VideoAdapter(mDataList, new VideoAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                Intent intent = new Intent(mContext, VideoPreviewActivity.class);
                // The position indexes mDataList, which is the list handed to the adapter.
                intent.putExtra("video", mDataList.get(postion));
                startActivity(intent);
            }
        });
        mRecyclerView.setAdapter(adapter);
        //创建默认的布局管理器
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        //设置布局管理器
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new MyItemDecoration());
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_title).setOnClickListener(this);
        initPrmList();
        getRefreshData();
    }


    /**
     * 初始化刷新工具
     */
    private void initPrmList() {
        mPtr_list_view.setLastUpdateTimeRelateObject(this);
        mPtr_list_view.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // This asks for the page at the last "start" the server reported.
                getRefreshData();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pageIndex = 0;
                getRefreshData();
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                if (more == 0) {
                    return false;
                } else {
                    // This passes mRecyclerView instead of the given content view, so the
                    // library's scroll test is made on the grid itself; refresh below does the
                    // same.
                    return super.checkCanDoLoadMore(frame, mRecyclerView, footer);
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return super.checkCanDoRefresh(frame, mRecyclerView, header);
            }
        });
        // The header resists the drag, and a pull must reach 1.2 times the header height to start
        // a refresh. The close durations are in milliseconds, and the header stays visible while
        // refreshing.
        mPtr_list_view.setResistance(1.7f);
        mPtr_list_view.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtr_list_view.setDurationToClose(200);
        mPtr_list_view.setDurationToCloseHeader(1000);
        mPtr_list_view.setKeepHeaderWhenRefresh(true);
    }

    private void getRefreshData() {
        // Sends the current offset with a page size of 30; the reply is handled in onVideoList.
        mUserInfoHelper.getVideoList(pageIndex, pageSize, "0", false);
    }


    @Override
    public void onClick(View v) {
        // The base class handles the click first; the back icon and the title both close the
        // activity.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_title:
                finish();
                break;
        }
    }


    /**
     * Of the UserInfoView callbacks, only onVideoList does work here; this one and the two below
     * have empty bodies.
     */
    @Override
    public void onData(String result) {

    }


    @Override
    public void Focus(String result) {

    }

    @Override
    public void CancelFocus(String result) {

    }

    @Override
    public void onVideoList(String result) {
        // This is called before any parsing, so the header or footer closes even when the reply is
        // empty or cannot be parsed.
        mPtr_list_view.refreshComplete();
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                int code = object.optInt("status");
                String body = object.optString("list");
                // getInt throws when "more" or "start" is absent, which sends control to the catch
                // with the list unchanged. more is stored before status is checked, so a failed
                // request still updates it.
                more = object.getInt("more");
                int start = object.getInt("start");
                String msg = object.optString("msg");
                if (code == 1) {
                    //请求成功
                    mPtr_list_view.setVisibility(View.VISIBLE);
                    mRl_empty.setVisibility(View.GONE);
                    Type listType = new TypeToken<ArrayList<VideoInfo>>() {
                    }.getType();
                    Gson gson = new Gson();
                    List<VideoInfo> list = gson.fromJson(body, listType);
                    if (list != null && list.size() > 0) {
                        //清空已有数据
                        if (pageIndex == 0) {
                            mDataList.clear();
                        }
                        // Example: a refresh reply with start 30 and 30 items arrives while
                        // pageIndex is 0, so the list is cleared, pageIndex becomes 30 and the
                        // items are added. The next load-more then sends 30, and its items are
                        // appended after them.
                        pageIndex = start;
                        mDataList.addAll(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        //没有更多数据了
                        if (pageIndex > 0) {
                            // If a later page comes back empty, a toast says there is no more data.
                            AbToastUtil.showToast("没有更多数据了");
                        } else {
                            //空数据
                            if (pageIndex == pageIndex) {
                                // An empty first page clears the old items, so a refresh that
                                // finds nothing leaves an empty grid.
                                mDataList.clear();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    // On any status other than 1, the empty view is shown while the list view and
                    // its current items are left as they were.
                    mRl_empty.setVisibility(View.VISIBLE);
                    //请求失败
                    AbToastUtil.showToast(msg);
                }
            } catch (Exception e) {
                // Parse errors are only printed; the list, pageIndex and the visibilities keep
                // their earlier state.
                e.printStackTrace();
            }
        }
    }


}
