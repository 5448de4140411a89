/*
 * Supplies the two pages of a ViewPager. Position 0 is a HomeFragment and position 1 a MeFragment;
 * each is created without arguments on its first request and then kept in fragmentPool for the
 * adapter's lifetime.
 */
package com.evdavan.lh.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evdavan.lh.activity.fragment.BaseFragment;
import com.evdavan.lh.activity.fragment.HomeFragment;
import com.evdavan.lh.activity.fragment.MeFragment;

import java.util.HashMap;

public class MainAdapter extends FragmentStatePagerAdapter {
    /**
     * getItem returns the same instance for a position each time.
     */
    private HashMap<Integer, BaseFragment> fragmentPool = new HashMap<Integer, BaseFragment>();

    public MainAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The pooled fragment is returned even when the pager asks for a page again after
        // discarding its state.
        BaseFragment fragment = fragmentPool.get(position);
        if (null == fragment) {
            switch (position) {
                case 0:
                    fragment = HomeFragment.newInstance(null);
                    break;
                case 1:
                    fragment = MeFragment.newInstance(null);
                    break;
            }
            fragmentPool.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
