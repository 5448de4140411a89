/*
 * Hosts two fragments in a ViewPager, downloads at page 0 and local videos at page 1, with two
 * title labels acting as tabs. Tapping a label switches pages without animation and sets the
 * highlight directly. Swiping reaches onPageSelected, which applies the same highlight, so the
 * labels match the page either way.
 */
package com.evdavan.lh.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.activity.fragment.DownloadVideoFragment;
import com.evdavan.lh.activity.fragment.LocalVideoFragment;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoAndDownloadActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private FrameLayout fl_close;
    private TextView tv_title_left;
    private TextView tv_title_right;
    private LocalVideoFragment localVideoFragment;
    private DownloadVideoFragment downloadVideoFragment;
    private List<Fragment> mFragment = new ArrayList<>();
    public ViewPager mViewPager;
    private FragmentPagerAdapter fragmentPagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        initView();
    }

    /**
     * The empty override does not call super, so this screen skips the base class's status-bar
     * setup.
     */
    @Override
    protected void initStatusBar() {

    }

    private void initView() {
        fl_close = (FrameLayout) findViewById(R.id.fl_close);
        tv_title_left = (TextView) findViewById(R.id.tv_title_left);
        tv_title_right = (TextView) findViewById(R.id.tv_title_right);
        fl_close.setOnClickListener(this);
        tv_title_left.setOnClickListener(this);
        tv_title_right.setOnClickListener(this);
        localVideoFragment = new LocalVideoFragment();
        downloadVideoFragment = new DownloadVideoFragment();
        // The order of adds fixes the page indexes: downloads is page 0 (left label) and local
        // videos is page 1 (right label).
        mFragment.add(downloadVideoFragment);
        mFragment.add(localVideoFragment);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter serves the two fragment instances built above, by position in mFragment.
        fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragment.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragment.get(position);
            }
        };
        mViewPager.setAdapter(fragmentPagerAdapter);
        // With only two pages, a limit of 1 keeps both fragments created while either is shown.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_close:
                finish();
                break;
            case R.id.tv_title_left:
                // When the page actually changes, onPageSelected also fires and sets the same
                // backgrounds. Setting them here also covers a tap on the label that is already
                // selected.
                mViewPager.setCurrentItem(0, false);
                tv_title_left.setBackgroundResource(R.drawable.shape_local_left);
                // Resource id 0 removes the background from the label that is not selected.
                tv_title_right.setBackgroundResource(0);
                break;
            case R.id.tv_title_right:
                mViewPager.setCurrentItem(1, false);
                tv_title_left.setBackgroundResource(0);
                tv_title_right.setBackgroundResource(R.drawable.shape_local_right);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                tv_title_left.setBackgroundResource(R.drawable.shape_local_left);
                tv_title_right.setBackgroundResource(0);
                break;
            case 1:
                tv_title_left.setBackgroundResource(0);
                tv_title_right.setBackgroundResource(R.drawable.shape_local_right);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
