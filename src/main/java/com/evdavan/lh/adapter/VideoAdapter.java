/*
 * RecyclerView adapter for the video grids. Each cell inflates item_video, shows the title and
 * loads the picture from getCover into the cover view with Glide, centre-cropped. DownVideoAdapter
 * overrides getCover to use the file path. Clicks are passed on with the adapter position.
 */
package com.evdavan.lh.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdavan.lh.R;
import com.evdavan.lh.model.VideoInfo;

import java.util.List;

/**
 * Grid cells of server videos: the cover from imgurl and the title. The list is kept by
 * reference, so changes to it must be followed by a notify call.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private List<VideoInfo> mDatas;
    private MyItemClickListener mItemClickListener;

    public VideoAdapter(List<VideoInfo> mDatas, MyItemClickListener mItemClickListener) {
        this.mDatas = mDatas;
        this.mItemClickListener = mItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        VideoInfo videoInfo = mDatas.get(position);
        holder.tv_title.setText(videoInfo.getTitle());
        // Glide takes either a URL or a local path here, which is why the subclass can return a
        // file path.
        Glide.with(holder.itemView.getContext()).load(getCover(videoInfo)).centerCrop().into(holder.iv_cover);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; taps are then ignored.
                if (mItemClickListener != null) {
                    // Uses getAdapterPosition at click time, so moves after binding are respected.
                    // It may be RecyclerView.NO_POSITION (-1) while an update is pending.
                    mItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Override point for the image source. The base class uses imgurl.
     */
    protected String getCover(VideoInfo videoInfo) {
        return videoInfo.getImgurl();
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_cover;
        TextView tv_title;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_cover = (ImageView) itemView.findViewById(R.id.iv_cover);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }

    public interface MyItemClickListener {
        void onItemClick(View view, int position);
    }
}
