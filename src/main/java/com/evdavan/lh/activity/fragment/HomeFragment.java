/*
 * Drives the home screen: a drawer that hosts LeftFragment, a top bar of actions, and a
 * three-column pull-to-refresh video grid. A pull down, or the delayed first autoRefresh, resets
 * pageIndex and asks VideoHelper for a page of catId. VideoHelper answers through onDataList with
 * a JSON string. That result replaces or extends mDataList and moves pageIndex to the response's
 * start value, and a pull up fetches from that value. A category picked in the drawer arrives as a
 * "com.evdavan.menu.change" broadcast, which MyReceiver catches only while the fragment is
 * resumed; it swaps catId and fetches again from page 0. The "voice_open" preference is kept in
 * step with the voice icon, a SystemSetInfo row and the live wallpaper's sound.
 */
package com.evdavan.lh.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdavan.lh.App;
import com.evdavan.lh.R;
import com.evdavan.lh.activity.LocalVideoAndDownloadActivity;
import com.evdavan.lh.activity.SearchActivity;
import com.evdavan.lh.activity.VideoPreviewActivity;
import com.evdavan.lh.adapter.VideoAdapter;
import com.evdavan.lh.event.OpenMenuEvent;
import com.evdavan.lh.log.HLog;
import com.evdavan.lh.model.SystemSetInfo;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.presenters.VideoHelper;
import com.evdavan.lh.presenters.viewinface.VideoListView;
import com.evdavan.lh.service.VideoLiveWallpaper;
import com.evdavan.lh.utils.AbAppUtil;
import com.evdavan.lh.utils.AbSharedUtil;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.view.MyItemDecoration;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class HomeFragment extends BaseFragment implements VideoListView, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "HomeFragment";
    private View view;
    private DrawerLayout drawerLayout;
    private FrameLayout nv_main_navigation;
    private LeftFragment leftFragment;
    private ImageView iv_open_menu;
    private Button btn_reload;
    private TextView ll_search_text;
    private View iv_search;
    private ImageView iv_voice, iv_exit;
    private View ll_local;
    /**
     * Handed to VideoAdapter and also read by the item click handler; onDataList changes it in
     * place and then calls notifyDataSetChanged.
     */
    private List<VideoInfo> mDataList;
    private VideoAdapter adapter;
    private VideoHelper videoHelper;


    private PtrClassicFrameLayout mPtrFrame;
    private LinearLayout ll_reload;
    private RecyclerView recyclerView;
    private FragmentManager fragmentManager;
    private SharedPreferences sharedPreferences;
    private MyReceiver myReceiver;
    private RelativeLayout mLl_search;

    public static HomeFragment newInstance(Bundle args) {
        HomeFragment fragment = new HomeFragment();
        if (args != null)
            fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in a field, so when the view is created again, initView and
        // the drawer transaction are not run a second time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list, container, false);
            initView();
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener keeps the voice icon in step when "voice_open" changes, and it stays
        // registered until onDestroy; each new instance starts on category "1".
        sharedPreferences = AbSharedUtil.getDefaultSharedPreferences(getContext());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        catId = "1";

    }

    private void initView() {
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        nv_main_navigation = (FrameLayout) view.findViewById(R.id.nv_main_navigation);
        iv_voice = (ImageView) view.findViewById(R.id.item_voice_group_iv_voice);
        mLl_search = (RelativeLayout) view.findViewById(R.id.ll_search);
        initTopView();
        initLeftFragment();
        setVoice();
        // mDataList and videoHelper must exist before the adapter is built and before the first
        // autoRefresh reaches getRefreshData.
        mDataList = new ArrayList<>();
        videoHelper = new VideoHelper(this);
        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.ptr_list_view);
        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        btn_reload = (Button) view.findViewById(R.id.btn_reload);
        ll_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload panel is hidden before the refresh, and onDataList shows it again if
                // page 0 comes back empty.
                ll_reload.setVisibility(View.GONE);
                // autoRefresh runs onRefreshBegin, which resets pageIndex and fetches.
                mPtrFrame.autoRefresh();
            }
        });
        mPtrFrame.setVisibility(View.VISIBLE);
        ll_reload.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        adapter = new VideoAdapter(mDataList, new VideoAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                Intent intent = new Intent(getActivity(), VideoPreviewActivity.class);
                Log.i(TAG, "data:" + mDataList.get(postion));
                // The tapped VideoInfo goes to the preview screen as the "video" extra.
                intent.putExtra("video", mDataList.get(postion));
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        // Three columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new MyItemDecoration());
        initPrmList();
        // The first load fires 100 ms later through autoRefresh, so it takes the same
        // onRefreshBegin path as a manual pull and shows the header.
        mPtrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPtrFrame.autoRefresh();
            }
        },100);
    }


    /**
     * Runs once at view creation: it reads "voice_open" (off by default), rewrites the stored
     * SystemSetInfo volume as "1" or "0", then applies the icon and the wallpaper sound.
     */
    private void setVoice() {
        boolean voiceOpen = AbSharedUtil.getBoolean(App.getContext(), "voice_open", false);
        saveVolumeSetting(voiceOpen ? "1" : "0");
        setOpenOffVoice(voiceOpen);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "voice_open" key is handled. The value is read again through AbSharedUtil
        // rather than from the passed preferences, and only the icon and wallpaper sound are
        // updated here, not SystemSetInfo.
        if ("voice_open".equals(key)) {
            boolean voiceOpen = AbSharedUtil.getBoolean(App.getContext(), "voice_open", false);
            setOpenOffVoice(voiceOpen);
        }
    }

    private void saveVolumeSetting(String volume) {
        try {
            // deleteAll with the always-true condition "1=1" empties the table before the save, so
            // at most one settings row is left; any database exception is printed and ignored.
            DataSupport.deleteAll(SystemSetInfo.class, "1=1");
            SystemSetInfo info = new SystemSetInfo();
            info.setVolume(volume);
            info.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initLeftFragment() {
        leftFragment = new LeftFragment();
        // LeftFragment closes this drawer from its click handlers, so the drawer has to be handed
        // over before the fragment can be shown.
        leftFragment.setDrawerLayout(drawerLayout);
        // Uses the activity's fragment manager, not a child manager, and replaces whatever sits in
        // nv_main_navigation.
        fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.nv_main_navigation, leftFragment);
        transaction.commit();
    }

    private void initTopView() {
        iv_open_menu = (ImageView) view.findViewById(R.id.item_home_top_iv_open_menu);
        iv_exit = (ImageView) view.findViewById(R.id.item_voice_group_iv_exit);
        iv_search = view.findViewById(R.id.item_home_top_group_iv_search);
        ll_search_text = (TextView) view.findViewById(R.id.ll_search_text);
        ll_local = view.findViewById(R.id.item_home_top_iv_downlaod);
        iv_open_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(),"hone_enter_slide");
                // The menu icon only posts an OpenMenuEvent; opening the drawer is left to
                // EventBus subscribers.
                EventBus.getDefault().post(new OpenMenuEvent());
            }
        });

        iv_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by reading the stored flag rather than the icon, then writes its
                // inverse. The branch below tests the old value, so !voiceOpen means sound was
                // just turned on.
                boolean voiceOpen = AbSharedUtil.getBoolean(App.getContext(), "voice_open", false);
                AbSharedUtil.putBoolean(App.getContext(), "voice_open", !voiceOpen);
                setOpenOffVoice(!voiceOpen);
                if (!voiceOpen) {
                    saveVolumeSetting("1");
                    MobclickAgent.onEvent(getActivity(),"home_voice_open");
                    AbToastUtil.showToast("桌面声音已开启");
                    VideoLiveWallpaper.voiceNormal(App.getContext());
                } else {
                    saveVolumeSetting("0");
                    MobclickAgent.onEvent(getActivity(),"home_voice_close");
                    AbToastUtil.showToast("桌面声音已关闭");
                    VideoLiveWallpaper.voiceSilence(App.getContext());
                }

            }
        });

        ll_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LocalVideoAndDownloadActivity.class);
                startActivity(intent);
            }
        });

        iv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whether a live wallpaper is active is judged by the service class name being
                // among the running services; when it is not, only a toast is shown.
                if (AbAppUtil.isServiceRunning(getContext(), "com.evdavan.lh.service.VideoLiveWallpaper")) {
                    MobclickAgent.onEvent(getActivity(),"home_close_video");

                    VideoLiveWallpaper.setRefresh(getContext(), "");
                    AbToastUtil.showToast("已关闭动态桌面");
                } else {
                    AbToastUtil.showToast("请先设置动态桌面");
                }

            }
        });

        mLl_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the analytics event before opening the search screen.
                MobclickAgent.onEvent(getActivity(),"home_enter_search");
                Intent intent = new Intent(getContext(), SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Swaps the icon between on and off and switches the wallpaper sound to match.
     */
    private void setOpenOffVoice(boolean voiceOpen) {
        iv_voice.setBackgroundResource(voiceOpen ? R.drawable.icon_voice_on : R.drawable.icon_voice_off);
        if (voiceOpen)
            VideoLiveWallpaper.voiceNormal(getContext());
        else
            VideoLiveWallpaper.voiceSilence(getContext());
    }

    private void initPrmList() {

        // Ties the header's last-update time to this fragment.
        mPtrFrame.setLastUpdateTimeRelateObject(HomeFragment.this);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Load-more keeps pageIndex, which onDataList last set from the response's start,
                // so the request carries on from there.
                getRefreshData();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always restarts at page 0, and onDataList clears the list only in that
                // case.
                pageIndex = 0;
                getRefreshData();

            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                // A more value of 0 in the last response blocks pulling up; the initial -1 allows
                // it before any response has arrived.
                if (more == 0)
                    return false;
                // recyclerView is passed instead of the frame's content view, so a pull only
                // starts when the grid itself is at its edge.
                return super.checkCanDoLoadMore(frame, recyclerView, footer);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return super.checkCanDoRefresh(frame, recyclerView, header);
            }
        });
        // Drag resistance is 1.7, and a refresh triggers once the pull reaches 1.2 times the
        // header height. Closing takes 200 ms, or 1000 ms for the header, and the header stays
        // visible while loading.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

    }

    private void getRefreshData() {
        videoHelper.getDataList(catId, pageIndex, pageSize);
    }

    /**
     * Offset sent with the next request: 0 on refresh, then the start value of the last non-empty
     * response.
     */
    private int pageIndex = 0;
    private int pageSize = 30;
    /**
     * The response's more flag; 0 turns off load-more.
     */
    private int more = -1;// 更多数据
    private String catId = "1";
    /**
     * Set by a category change, so that the next non-empty page scrolls the grid back to the top.
     */
    private boolean isChange;

    @Override
    public void onDataList(String result) {
        Log.i(TAG, "result:" + result);
        // The header closes first, so it never stays open on an empty, failed or unparsable
        // result.
        mPtrFrame.refreshComplete();
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int status = jsonObject.optInt("status");
                String list = jsonObject.optString("list");
                // getInt throws if "more", or later "start", is missing. The catch then skips
                // everything after it, even the status check, and the list stays as it was.
                more = jsonObject.getInt("more");
                String msg = jsonObject.optString("msg");
                if (status == 1) {
                    Type type = new TypeToken<ArrayList<VideoInfo>>() {
                    }.getType();
                    Log.i(TAG, "body:" + list);
                    List<VideoInfo> listVideoData = new Gson().fromJson(list, type);
                    // Example: a refresh that returns 30 items with start 30 clears the list, adds
                    // the 30 items and sets pageIndex to 30, which the next load-more sends.
                    int start = jsonObject.getInt("start");
                    if (listVideoData != null && listVideoData.size() > 0) {
                        mPtrFrame.setVisibility(View.VISIBLE);
                        ll_reload.setVisibility(View.GONE);
                        if (pageIndex == 0) {
                            mDataList.clear();
                        }
                        pageIndex = start;
                        mDataList.addAll(listVideoData);
                        adapter.notifyDataSetChanged();
                        // Runs only after a non-empty page. If the new category comes back empty,
                        // isChange stays true until a later non-empty result.
                        if (isChange) {
                            isChange = false;
                            recyclerView.smoothScrollToPosition(0);
                        }
                    } else {
                        // An empty later page only shows a toast and keeps the list. An empty
                        // first page clears the grid and shows the reload panel.
                        if (pageIndex > 0) {
                            AbToastUtil.showToast("没有更多数据了");
                        } else {
                            mDataList.clear();
                            adapter.notifyDataSetChanged();
                            ll_reload.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    // Any status other than 1 shows the server's msg and leaves the list
                    // untouched.
                    AbToastUtil.showToast(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        HLog.debug(TAG, "pageIndex %d; pageSize %d", pageIndex, pageSize);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver lives only between onResume and onPause, so a category picked while this
        // fragment is paused is not seen.
        IntentFilter intentFilter = new IntentFilter("com.evdavan.menu.change");
        myReceiver = new MyReceiver();
        getActivity().registerReceiver(myReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; a new receiver is created on each resume.
        getActivity().unregisterReceiver(myReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered in onCreate, so a destroyed fragment no longer follows "voice_open".
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Turns a drawer selection into a reload of the grid.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.evdavan.menu.change".equals(intent.getAction())) {
                String categoryId = intent.getStringExtra("categoryId");
                Integer newCategoryId;
                try {
                    // A missing or non-numeric categoryId makes valueOf throw
                    // NumberFormatException, and the broadcast is ignored.
                    newCategoryId = Integer.valueOf(categoryId);
                } catch (NumberFormatException e) {
                    return;
                }
                // The ids are compared as integers, so "01" matches "1" and causes no reload. A
                // different id resets paging, sets isChange and fetches directly, without showing
                // the refresh header.
                if (!newCategoryId.equals(Integer.valueOf(catId))) {
                    isChange = true;
                    catId = categoryId;
                    pageIndex = 0;
                    getRefreshData();
                }
            }
        }
    }
}
