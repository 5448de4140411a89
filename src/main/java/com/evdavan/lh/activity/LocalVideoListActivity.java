/*
 * Lists the videos found on the device in a three-column grid. It asks for READ_EXTERNAL_STORAGE
 * on Marshmallow and later, and reads MediaStore directly on older versions. showVideos fills the
 * list that the adapter shares and toggles the empty label. getLocalVideos is static and also
 * feeds LocalVideoFragment.
 */
package com.evdavan.lh.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evdavan.lh.R;
import com.evdavan.lh.adapter.DownVideoAdapter;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.utils.MPermissionUtils;
import com.evdavan.lh.view.MyItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描到视频列表: the device's videos; the one picked is opened in EditVideoActivity for upload.
 */
public class LocalVideoListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private View tv_empty;
    /**
     * Shared by reference with the adapter, so it is filled in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<VideoInfo> mDataList = new ArrayList<>();
    private DownVideoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video_list);
        initStatusBar();
        findViewById(R.id.fl_close).setOnClickListener(this);
        tv_empty = findViewById(R.id.tv_empty);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new DownVideoAdapter(mDataList, new DownVideoAdapter.MyItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(LocalVideoListActivity.this, EditVideoActivity.class);
                // The position comes from the adapter at click time and indexes this same list.
                intent.putExtra("video", mDataList.get(position));
                startActivity(intent);
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new MyItemDecoration());
        recyclerView.setAdapter(adapter);
        // Below Marshmallow storage access is granted at install, so the list is read with no
        // prompt.
        if (MPermissionUtils.isOverMarshmallow()) {
            MPermissionUtils.requestPermissionsResult(this, 1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new MPermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    showVideos();
                }

                @Override
                public void onPermissionDenied() {
                    // On a denial no videos are loaded, and tv_empty keeps the visibility it has
                    // in the layout.
                    MPermissionUtils.showTipsDialog(LocalVideoListActivity.this);
                }
            });
        } else {
            showVideos();
        }
    }

    private void showVideos() {
        mDataList.addAll(getLocalVideos(this));
        adapter.notifyDataSetChanged();
        // tv_empty is shown only when the query found nothing.
        tv_empty.setVisibility(mDataList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The device's videos from MediaStore, newest first: path, title, length in seconds (timelong)
     * and size in bytes (sdSize).
     */
    public static List<VideoInfo> getLocalVideos(Context context) {
        List<VideoInfo> videos = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE},
                null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        // The query can return null. The method then returns an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VideoInfo video = new VideoInfo();
                video.setFilePath(cursor.getString(0));
                video.setTitle(cursor.getString(1));
                // DURATION is in milliseconds and integer division truncates it. For example,
                // 125900 becomes "125".
                video.setTimelong(String.valueOf(cursor.getLong(2) / 1000));
                video.setSdSize(cursor.getLong(3));
                videos.add(video);
            }
            cursor.close();
        }
        return videos;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fl_close) {
            finish();
        }
    }
}
