/*
 * Home screen with a two-page ViewPager driven by custom bottom tabs, a start-side drawer holding
 * LeftFragment, an app-update check and a double-back exit. onCreate must run initView before
 * initAdapter, because initAdapter binds mStl to mViewPager, and that binding creates the tab
 * views. initBottomViewListener then attaches this activity to those tabs. The tabs' ids 100 and
 * 101, set in setItemId, are what onClick turns back into page indexes. The drawer can only be
 * swiped open on page 0, and it also opens when an OpenMenuEvent arrives through EventBus.
 */
package com.evdavan.lh.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.lh.App;
import com.evdavan.lh.R;
import com.evdavan.lh.activity.fragment.LeftFragment;
import com.evdavan.lh.adapter.MainAdapter;
import com.evdavan.lh.dialog.VersionDialog;
import com.evdavan.lh.event.OpenMenuEvent;
import com.evdavan.lh.presenters.AppUpdateHelper;
import com.evdavan.lh.presenters.viewinface.AppUpdateView;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.UserUtils;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements AppUpdateView {
    private static final String TAG = "MainActivity";
    private ViewPager mViewPager;
    private LayoutInflater inflater;
    private MainAdapter mainAdapter;
    private LeftFragment leftFragment;
    private FragmentManager fragmentManager;
    private DrawerLayout drawerLayout;
    private SmartTabLayout mStl;
    private View mView_top;
    /**
     * Icons are indexed by tab position, so this array and the activity_bottom_items titles must
     * cover every page the adapter returns.
     */
    private final static int[] stl_icons = {R.drawable.index_normal, R.drawable.my_normal};
    private AppUpdateHelper appUpdateHelper;
    private FrameLayout nv_main;
    /**
     * True during the 2000 ms window after the first back press, when a second press quits the
     * app.
     */
    private Boolean isExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBar();
        setContentView(R.layout.activity_main);
        // The guard avoids registering twice, which EventBus rejects. The matching unregister is
        // in onDestroy.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        inflater = LayoutInflater.from(this);
        initView();
        initAdapter();
        initBottomViewListener();
        appUpdateHelper = new AppUpdateHelper(this);
        appUpdateHelper.getAppUpdateInfo();
    }

    private void initAdapter() {
        mainAdapter = new MainAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mainAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the only page where the drawer can be swiped open; page 1 keeps it
                // locked shut.
                if (position == 0) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mStl.setViewPager(mViewPager);
    }

    private void initView() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        nv_main = (FrameLayout) findViewById(R.id.nv_main);
        mView_top = findViewById(R.id.view_top);
        // The spacer is shown only when SDK_INT is above 18 and below 21, which means on 19 and
        // 20.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mView_top.setVisibility(View.VISIBLE);
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The same page rule is applied again while the drawer slides. This reads
                // mViewPager, which is assigned later in initView but before any slide can happen.
                if (mViewPager.getCurrentItem() == 1) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        initLeftFragment();
        initBottomView();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // With only two pages, a limit of 2 keeps both pages alive the whole time.
        mViewPager.setOffscreenPageLimit(2);
        findViewById(R.id.iv_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploading needs a signed-in user; otherwise the login screen opens instead of
                // the local video list.
                if (UserUtils.isLogined()) {
                    Intent intent = new Intent(MainActivity.this, LocalVideoListActivity.class);// 扫描到视频列表
                    MainActivity.this.startActivity(intent);
                } else {
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                }

            }
        });
    }

    private void initLeftFragment() {
        leftFragment = new LeftFragment();
        leftFragment.setDrawerLayout(drawerLayout);
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Puts the drawer fragment into the nv_main container, replacing anything already there.
        transaction.replace(R.id.nv_main, leftFragment);
        transaction.commit();
    }

    private void initBottomView() {
        mStl = (SmartTabLayout) findViewById(R.id.activity_home_bottom_stl);
        final String[] stl_titles = getResources().getStringArray(R.array.activity_bottom_items);
        mStl.setCustomTabView(new SmartTabLayout.TabProvider() {

            private ViewGroup mBottom_item;

            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                // Each tab is inflated fresh, given its id through setItemId, and filled with the
                // title and icon for its position.
                mBottom_item = (ViewGroup) inflater.inflate(R.layout.item_main_activity_bottom_item, container, false);
                setItemId(mBottom_item, position);
                ImageView icon = (ImageView) mBottom_item.findViewById(R.id.item_main_activity_bottom_item_icon);
                TextView info = (TextView) mBottom_item.findViewById(R.id.item_main_activity_bottom_item_tv);
                info.setText(stl_titles[position]);
                icon.setImageDrawable(getResources().getDrawable(stl_icons[position]));
                return mBottom_item;
            }

        });
    }

    private void initBottomViewListener() {
        // The first child of SmartTabLayout is the tab strip, and its child count is the number of
        // tabs created by setViewPager. Passing this works because onClick here overrides the
        // BaseActivity handler.
        if (mStl.getChildAt(0) instanceof ViewGroup) {
            ViewGroup tabStrip = (ViewGroup) mStl.getChildAt(0);
            int count = tabStrip.getChildCount();
            for (int i = 0; i < count; i++) {
                Log.i(TAG, "i:" + i);
                mStl.getTabAt(i).setOnClickListener(this);
            }
        }
        Log.i(TAG, "No");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(OpenMenuEvent event) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, then the tab ids are mapped to pages: 100 goes to page 0,
        // 101 to page 1, and any other id is ignored.
        super.onClick(v);
        switch (v.getId()) {
            case 100:
                mViewPager.setCurrentItem(0);
                break;
            case 101:
                mViewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise, the first press shows a toast and opens a
        // 2000 ms window. A second press within that window calls exitAllActivity, and after the
        // window ends the next press starts over.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!isExit) {
                isExit = true;
                AbToastUtil.showToast("再按一次退出程序");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        isExit = false;
                    }
                }, 2000);
            } else {
                App.getInstance().exitAllActivity();
            }
        }
    }

    @Override
    public void onVersionUpdate(String result) {
        if (!AbStrUtil.isEmpty(result)) {
            try {
                JSONObject object = new JSONObject(result);
                int code = object.optInt("status");
                String address = object.optString("address");
                String message = object.optString("message");
                String newVersion = object.optString("newVersion");
                int versionCode = object.optInt("versionCode");
                String versionSize = object.optString("versionSize");
                // Example: status 1, a non-empty newVersion and versionCode 12 against an
                // installed version code of 11 shows the dialog, while 11 against 11 shows
                // nothing. A missing versionCode reads as 0.
                if (code == 1 && !AbStrUtil.isEmpty(newVersion) && (versionCode > App.getVersionCode())) {
                    VersionDialog versionDialog = new VersionDialog(this, address, message, newVersion, versionSize);
                    versionDialog.show();
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setItemId(View item, int position) {
        switch (position) {
            case 0:
                item.setId(100);
                break;
            case 1:
                item.setId(101);
                break;
            default:
                // Any position other than 0 or 1 throws, so the adapter must not return more than
                // two pages.
                throw new IllegalArgumentException("Unexpected position!");
        }
    }
}
