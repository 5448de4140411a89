/*
 * Lists the videos stored in the LitePal VideoInfo table whose files still exist, in a
 * three-column grid, and shows a reload panel when there are none. initView sorts records into
 * shown and missing-file ones, builds the grid, then delFileFiss deletes the missing-file rows. A
 * tap rechecks the file: if it exists, LocalVideoPreviewActivity opens for a result with request
 * code 1, otherwise VideoPreviewActivity opens. When that preview returns RESULT_OK,
 * onActivityResult reloads the list from the table.
 */
package com.evdavan.lh.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

public class DownloadVideoFragment extends Fragment {
    private static final String TAG = "DownloadVideoFragment";
    /**
     * The root view is cached, so later onCreateView calls return it without running initView
     * again.
     */
    private View view;
    private List<VideoInfo> mDataList;
    private Button btn_reload;
    private LinearLayout ll_reload;
    private RecyclerView recyclerView;
    private DownVideoAdapter adapter;
    /**
     * Holds records whose file is gone; initView fills it and delFileFiss consumes it.
     */
    private List<VideoInfo> delVideos = new ArrayList<>();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
            initView();
        }
        return view;
    }

    private void initView() {
        mDataList = new ArrayList<>();
        List<VideoInfo> allVideos = DataSupport.findAll(VideoInfo.class);
        if (allVideos != null) {
            for (int i = 0; i < allVideos.size(); i++) {
                VideoInfo model = allVideos.get(i);
                Log.i(TAG, "model:" + model);
                // A null record, or one with an empty path, is neither shown nor queued for
                // deletion.
                if (model != null && !AbStrUtil.isEmpty(model.getFilePath())) {
                    File file = new File(model.getFilePath());
                    if (file != null && file.exists()) {
                        mDataList.add(model);
                    } else {
                        delVideos.add(model);
                    }
                }
            }
        }
        btn_reload = (Button) view.findViewById(R.id.btn_reload);
        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        adapter = new DownVideoAdapter(mDataList, new DownVideoAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int postion) {
                VideoInfo model = mDataList.get(postion);
                if (model != null && !AbStrUtil.isEmpty(model.getFilePath())) {
                    File file = new File(model.getFilePath());
                    // The file is checked again at tap time because it may have been removed after
                    // the list was built; the cell stays in the list either way.
                    if (file != null && file.exists()) {
                        Intent intent = new Intent(getActivity(), LocalVideoPreviewActivity.class);
                        intent.putExtra("video", mDataList.get(postion));
                        intent.putExtra("local", false);
                        // Request code 1 is the only one onActivityResult reacts to.
                        startActivityForResult(intent, 1);
                    } else {
                        AbToastUtil.showToast(App.getContext(), "文件已丢失，需要重新下载");
                        Intent intent = new Intent(getActivity(), VideoPreviewActivity.class);
                        intent.putExtra("video", mDataList.get(postion));
                        startActivity(intent);
                    }

                }

            }
        });
        recyclerView.setAdapter(adapter);
        btn_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing to show, the reload button closes the host activity.
                getActivity().finish();
            }
        });
        //创建默认的布局管理器
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        //设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new MyItemDecoration());
        // mDataList was created at the start of this method, so only the size test can decide
        // here.
        if (mDataList == null || mDataList.size() == 0) {
            ll_reload.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            ll_reload.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // Deletion runs after the grid is built, and only records with existing files reach the
        // adapter.
        delFileFiss();
    }

    /**
     * 删除文件已丢失的数据
     */
    private void delFileFiss() {
        // The try wraps the whole loop, so one failing delete skips the remaining queued rows.
        try {
            for (VideoInfo delVideo : delVideos) {
                // Only the row of the lost file goes; rows of other files with the same title stay.
                DataSupport.deleteAll(VideoInfo.class, "filePath=?", delVideo.getFilePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK for request code 1 leaves the list untouched.
        super.onActivityResult(requestCode, resultCode, data);
        //判断返回的code
        if (resultCode == Activity.RESULT_OK) {
            //判断请求码
            switch (requestCode) {
                case 1:
                    // After RESULT_OK the list is rebuilt from the stored records, with the
                    // file-exists filter used in initView.
                    mDataList.clear();
                    List<VideoInfo> allVideos = DataSupport.findAll(VideoInfo.class);
                    if (allVideos != null) {
                        for (VideoInfo model : allVideos) {
                            if (!AbStrUtil.isEmpty(model.getFilePath()) && new File(model.getFilePath()).exists()) {
                                mDataList.add(model);
                            }
                        }
                    }
                    // Rows whose files have gone missing are dropped from the list here but are
                    // not queued for deletion. The panel and grid visibilities then follow the
                    // same empty test as initView.
                    adapter.notifyDataSetChanged();
                    ll_reload.setVisibility(mDataList.isEmpty() ? View.VISIBLE : View.GONE);
                    recyclerView.setVisibility(mDataList.isEmpty() ? View.GONE : View.VISIBLE);
                    break;
            }
        }
    }
}
