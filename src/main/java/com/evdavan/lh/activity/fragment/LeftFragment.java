/*
 * Fills the navigation drawer with a category list loaded through CategoryHelper, plus FAQ and
 * settings entries. Categories are taken once, from the first non-empty onDataList. Tapping a
 * category makes it the only selected one, closes the drawer and broadcasts
 * "com.evdavan.menu.change" with the category's id as a string, which HomeFragment's receiver
 * turns into a reload. Every click handler closes the drawer, so setDrawerLayout must be called
 * before any click.
 */
package com.evdavan.lh.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evdavan.lh.R;
import com.evdavan.lh.activity.BaseWebActivity;
import com.evdavan.lh.activity.SettingActivity;
import com.evdavan.lh.adapter.MenuAdapter;
import com.evdavan.lh.model.CategoryInfo;
import com.evdavan.lh.presenters.CategoryHelper;
import com.evdavan.lh.presenters.viewinface.DataView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LeftFragment extends Fragment implements View.OnClickListener, DataView {

    private MenuAdapter menuAdapter;
    private View view;
    private LinearLayout ll_menu_pro, ll_menu_setting;
    private DrawerLayout drawerLayout;
    private ListView listView;
    private CategoryHelper categoryHelper;
    private List<CategoryInfo> mDataList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so the category request in initView is made once per fragment
        // instance.
        if (view == null) {
            view = inflater.inflate(R.layout.menu_home, container, false);
            initView();
        }
        return view;
    }

    private void initView() {
        mDataList = new ArrayList<>();
        categoryHelper = new CategoryHelper(this);
        categoryHelper.getCategoryLisst();
        ll_menu_setting = (LinearLayout) view.findViewById(R.id.ll_menu_setting);
        ll_menu_pro = (LinearLayout) view.findViewById(R.id.ll_menu_pro);
        ll_menu_setting.setOnClickListener(this);
        ll_menu_pro.setOnClickListener(this);
        menuAdapter = new MenuAdapter(getActivity(), mDataList);
        listView = (ListView) view.findViewById(R.id.lv_menu);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every flag first leaves exactly one category selected.
                for (CategoryInfo info : mDataList) {
                    info.setSelect(false);
                }
                CategoryInfo categoryInfo = mDataList.get(position);
                categoryInfo.setSelect(true);
                menuAdapter.notifyDataSetChanged();
                drawerLayout.closeDrawer(Gravity.START);
                Intent intent = new Intent("com.evdavan.menu.change");
                // The id becomes a string by concatenation; the receiver parses it back into an
                // integer.
                intent.putExtra("categoryId", categoryInfo.getId() + "");
                // A null permission means any receiver with a matching filter gets the broadcast.
                getActivity().sendBroadcast(intent, null);
            }
        });
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_menu_pro: {
                //跳转h5 常见问题
                Intent webIntent = new Intent(getActivity(), BaseWebActivity.class);
                webIntent.putExtra("title", "常见问题");
                webIntent.putExtra("url", "http://test.faq-host.example/problem.html");
                startActivity(webIntent);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            }
            case R.id.ll_menu_setting: {
                //跳转设置 界面
                Intent intentSet = new Intent(getActivity(), SettingActivity.class);
                startActivity(intentSet);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            }
        }

    }

    @Override
    public void onDataList(ArrayList<?> data) {
        // Only the first non-empty delivery is taken; once mDataList holds items, later results
        // are ignored. The raw cast expects every element to be a CategoryInfo, or the loop below
        // throws.
        if (data != null && data.size() > 0 && mDataList.size() == 0) {
            mDataList.clear();
            mDataList.addAll((Collection) data);
            boolean isSelect = false;
            for (CategoryInfo info : mDataList) {
                if (info.isSelect()) {
                    isSelect = true;
                    break;
                }
            }
            // If no item arrived already selected, the first category is marked, so the menu shows
            // one selected entry.
            if (!isSelect)
                mDataList.get(0).setSelect(true);
            menuAdapter.notifyDataSetChanged();
        }
    }

}
