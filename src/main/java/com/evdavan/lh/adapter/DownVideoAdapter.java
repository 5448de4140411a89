package com.evdavan.lh.adapter;

import com.evdavan.lh.model.VideoInfo;

import java.util.List;

/**
 * Grid cells of videos on the device: a frame of the file at filePath as cover and the title.
 */
public class DownVideoAdapter extends VideoAdapter {

    public DownVideoAdapter(List<VideoInfo> mDatas, MyItemClickListener mItemClickListener) {
        super(mDatas, mItemClickListener);
    }

    @Override
    protected String getCover(VideoInfo videoInfo) {
        return videoInfo.getFilePath();
    }

    public interface MyItemClickListener extends VideoAdapter.MyItemClickListener {
    }
}
