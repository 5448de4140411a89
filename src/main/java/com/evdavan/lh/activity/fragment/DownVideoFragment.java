/*
 * Lists downloaded videos from the LitePal VideoInfo table in a three-column grid. Only rows whose
 * file path points to an existing file are shown, and rows whose file is gone are deleted. The
 * view is inflated once and cached, so initView and the first database load run once per fragment
 * instance. Tapping an item opens LocalVideoPreviewActivity with request code 1. When that returns
 * RESULT_OK, the list is rebuilt from the table and the empty-state panel or the grid is shown.
 */
package com.evdavan.lh.activity.fragment;

import android.app.Activity;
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

import com.evdavan.lh.App;
import com.evdavan.lh.R;
import com.evdavan.lh.activity.LocalVideoPreviewActivity;
import com.evdavan.lh.activity.VideoPreviewActivity;
import com.evdavan.lh.adapter.DownVideoAdapter;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.utils.AbStrUtil;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.view.MyItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 描述：下载视频
 */
public class DownVideoFragment extends Fragment {

    private RecyclerView recyclerView;
    private DownVideoAdapter adapter;
    private List<VideoInfo> mDataList;//数据源
    private Button btn_reload;
    private LinearLayout ll_reload;

    private View view;
    /**
     * Filled by initView with rows whose file no longer exists, then read by delFileFiss to remove
     * those rows.
     */
    private List<VideoInfo> delVideos = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view, so a recreated view reuses the existing list and
        // adapter instead of reloading them.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
            initView();
        }
        return view;
    }

    /**
     * 视图
     */
    private void initView() {
        mDataList = new ArrayList<>();
        List<VideoInfo> mVideoList = DataSupport.findAll(VideoInfo.class);
        if (mVideoList != null) {
            for (int i = 0; i < mVideoList.size(); i++) {
                VideoInfo model = mVideoList.get(i);
                // Rows with a null or empty filePath are neither listed nor queued for deletion,
                // so they stay in the table.
                if (model != null && !AbStrUtil.isEmpty(model.getFilePath())) {
                    File file = new File(model.getFilePath());
                    if (file != null && file.exists()) {
                        mDataList.add(model);
                    }else{
                        delVideos.add(model);
                    }
                }
            }
        }

        btn_reload = (Button) view.findViewById(R.id.btn_reload);
        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);//获取RecyclerView

        //RecyclerView的adapter设置
        adapter = new DownVideoAdapter(mDataList, new DownVideoAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                // The file is checked again at tap time because it may have been removed after the
                // list was loaded.
                VideoInfo model = mDataList.get(postion);
                if (model != null && !AbStrUtil.isEmpty(model.getFilePath())) {
                    File file = new File(model.getFilePath());
                    if (file != null && file.exists()) {
                        Intent intent = new Intent(getActivity(), LocalVideoPreviewActivity.class);
                        intent.putExtra("video", mDataList.get(postion));
                        intent.putExtra("local", false);
                        // Request code 1 is the only case onActivityResult handles, so the list
                        // refreshes only after this screen returns RESULT_OK.
                        startActivityForResult(intent, 1);
                    } else {
                        // When the file is gone, a toast is shown and VideoPreviewActivity opens
                        // without a result request, so no refresh follows.
                        AbToastUtil.showToast(App.getContext(),"文件已丢失，需要重新下载");
                        Intent intent2 = new Intent(getActivity(), VideoPreviewActivity.class);
                        intent2.putExtra("video", mDataList.get(postion));
                        startActivity(intent2);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);

        //设置按钮监听
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty-state button closes the whole hosting activity, not just this
                // fragment.
                getActivity().finish();
            }
        });

        //RecyclerView的布局设置
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.addItemDecoration(new MyItemDecoration());

        // For example, if the table has three rows and one file is missing, two items show and the
        // grid is visible. If every file is missing, only ll_reload shows.
        if (mDataList != null && mDataList.size() != 0) {
            ll_reload.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            ll_reload.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // Runs after the list is built, so the rows it deletes were already left out of mDataList.
        delFileFiss();
    }

    private void delFileFiss() {
        // One try wraps the whole loop, so an exception stops any remaining deletions and is only
        // printed.
        try {
            for (VideoInfo delVideo:delVideos){
                // Only the row of the lost file goes; rows of other files with the same title stay.
                DataSupport.deleteAll(VideoInfo.class, "filePath=?", delVideo.getFilePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The list is cleared and refilled in place rather than replaced, so the list
                    // object given to the adapter's constructor is the one refreshed.
                    mDataList.clear();
                    // As in initView, only rows whose file still exists are listed.
                    List<VideoInfo> mVideoList = DataSupport.findAll(VideoInfo.class);
                    if (mVideoList != null) {
                        for (VideoInfo model : mVideoList) {
                            // Unlike initView, this loop has no null check on model, and rows with
                            // missing files are skipped here but not deleted.
                            if (!AbStrUtil.isEmpty(model.getFilePath()) && new File(model.getFilePath()).exists()) {
                                mDataList.add(model);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Applies the same empty-state rule as initView: ll_reload shows when the list
                    // is empty, otherwise the grid shows.
                    ll_reload.setVisibility(mDataList.isEmpty() ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility(mDataList.isEmpty() ? View.GONE : View.VISIBLE);
                    break;
            }
        }
    }
}
