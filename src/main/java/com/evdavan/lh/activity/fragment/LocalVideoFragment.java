/*
 * Fragment page that shows the device's videos in a three-column grid. The fragment reuses
 * LocalVideoListActivity.getLocalVideos for the data, after the storage permission check on
 * Marshmallow and later. If nothing is found or reading is denied, it swaps the grid for a reload
 * panel whose button closes the host activity. A tapped video is sent with "local" set to true.
 */
package com.evdavan.lh.activity.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evdavan.lh.R;
import com.evdavan.lh.activity.LocalVideoListActivity;
import com.evdavan.lh.activity.LocalVideoPreviewActivity;
import com.evdavan.lh.adapter.DownVideoAdapter;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.utils.MPermissionUtils;
import com.evdavan.lh.view.MyItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Page 1 of LocalVideoAndDownloadActivity: the device's videos. A tap plays one in
 * LocalVideoPreviewActivity as a local file (no delete entry there).
 */
public class LocalVideoFragment extends Fragment {
    private View view;
    private List<VideoInfo> mDataList = new ArrayList<>();
    private Button btn_reload;
    private LinearLayout ll_reload;
    private RecyclerView recyclerView;
    private DownVideoAdapter adapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a view recreated for the same fragment instance skips
        // initView. The list is therefore not loaded or appended to again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
            initView();
        }
        return view;
    }

    private void initView() {
        btn_reload = (Button) view.findViewById(R.id.btn_reload);
        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        adapter = new DownVideoAdapter(mDataList, new DownVideoAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(), LocalVideoPreviewActivity.class);
                intent.putExtra("video", mDataList.get(position));
                intent.putExtra("local", true);
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Reload" closes the host activity instead of querying again.
                getActivity().finish();
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.addItemDecoration(new MyItemDecoration());
        if (MPermissionUtils.isOverMarshmallow()) {
            // Requested through the fragment. Its result arrives in the host activity's
            // onRequestPermissionsResult, which, if the host is a BaseActivity, forwards it to
            // MPermissionUtils.
            MPermissionUtils.requestPermissionsResult(this, 1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new MPermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    showVideos(LocalVideoListActivity.getLocalVideos(getActivity()));
                }

                @Override
                public void onPermissionDenied() {
                    // A denial goes through the same path with an empty list, so the reload panel
                    // appears.
                    showVideos(new ArrayList<VideoInfo>());
                }
            });
        } else {
            showVideos(LocalVideoListActivity.getLocalVideos(getActivity()));
        }
    }

    /**
     * An empty list (also when reading storage is denied) shows the empty panel.
     */
    private void showVideos(List<VideoInfo> videos) {
        // Appends. Because initView runs once per fragment instance, the device list is added only
        // once.
        mDataList.addAll(videos);
        adapter.notifyDataSetChanged();
        if (mDataList.isEmpty()) {
            ll_reload.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            ll_reload.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
