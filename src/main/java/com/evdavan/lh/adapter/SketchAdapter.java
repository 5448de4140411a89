/*
 * Drives a RecyclerView list of upload tasks, one row per ResTaskInfo, drawing each row from the
 * task's UploadRecord, the ResDbInfo cached under the original file's MD5, and the last audit
 * results passed to refreshAuditState. Rows fall into three states: broken (no cache entry or
 * record), uploading or stopped, and finished, where the audit text replaces the progress bar.
 * tapEdit and refreshAuditState change shared state and then rebind every row. All taps go to one
 * OnItemClickListener, and the row tap passes through a 1.5 s debounce.
 */
package com.evdavan.lh.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.model.VideoInfo;
import com.evdavan.lh.resource.ResourceCtrl;
import com.evdavan.lh.resource.bean.ResTaskInfo;
import com.evdavan.lh.resource.db.ResDbInfo;
import com.evdavan.lh.resource.db.ResInfoMemCache;
import com.evdavan.lh.resource.db.TaskState;
import com.evdavan.lh.resource.db.UploadRecord;
import com.evdavan.lh.util.LocalImageUtil;
import com.evdavan.lh.utils.StringUtils;
import com.evdavan.lh.view.ProgressBarRect;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SketchAdapter extends RecyclerView.Adapter<SketchAdapter.ViewHolder> {

    private Context mContext;
    private List<ResTaskInfo> mDatas;
    /**
     * Keyed by String.valueOf(VideoInfo.getId()), so it matches the String resId on a task's
     * record; refreshAuditState fills it.
     */
    private Map<String, VideoInfo> mAuditInfoMap = new HashMap<>();//<resId,AuditInfo>
    private OnItemClickListener mOnItemClickListener;
    /**
     * Public and read on every bind, so changing it directly shows only after the next rebind;
     * tapEdit flips it and rebinds.
     */
    public boolean isOnEdit = false;//是否处于编辑状态，是的话显示空checkbox，否则显示暂停按钮

    public SketchAdapter(Context context, OnItemClickListener onItemClickListener, List<ResTaskInfo> datas) {
        this.mContext = context;
        this.mOnItemClickListener = onItemClickListener;
        this.mDatas = datas;
    }

    public void tapEdit() {
        isOnEdit = !isOnEdit;
        // Redraws all rows because every visible row has to swap its pause icon for the checkbox,
        // or back.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sketch, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ResTaskInfo info = mDatas.get(position);
        UploadRecord record = info.record;
        ResDbInfo resDbInfo = ResInfoMemCache.getInstance().getRecord(info.oriFileMd5);
        // Stays true only for unfinished tasks with a valid record; it later decides whether the
        // pause button may show outside edit mode.
        boolean isHandle = true;
        if (resDbInfo == null || info == null || record == null) {//如果找不到task
            holder.tv_name.setText("---");
            holder.tv_state.setText("任务出错了，请删除");
            holder.pro_video.setMax(5);
            holder.pro_video.setProgress(10000);
            holder.pro_video.setStop(true);
            holder.pro_video.setVisibility(View.VISIBLE);
            // Holders are recycled, so a thumbnail listener left from an earlier valid row is
            // cleared here.
            holder.iv_video.setOnClickListener(null);
            isHandle = false;
        } else {
            boolean isStop = ResourceCtrl.getInstance().isStop(info);//是否暂停
            holder.tv_name.setText(resDbInfo.title);
            String sizeTxt = StringUtils.getProgressText(record.progress, record.total);
            // A finished task shows audit text instead of progress and never gets a pause button.
            if (info.state == TaskState.SUCC.state) {
                String auditTxt = getAuditState(info.record.resId);
                holder.tv_state.setText(auditTxt);
                holder.pro_video.setVisibility(View.INVISIBLE);
                isHandle = false;
            } else {
                String stateTxt = isStop ? "任务已停止, 点击重试 " + sizeTxt : "上传中 " + sizeTxt;
                holder.tv_state.setText(stateTxt);
                // In KiB, so files past 2 GB still fit an int.
                holder.pro_video.setMax((int) (record.total >> 10));
                // Shifted like the max so the bar keeps the right ratio: 1536 MiB sent of 3 GiB
                // gives 1572864 out of 3145728.
                holder.pro_video.setProgress((int) (record.progress >> 10));
                holder.pro_video.setStop(isStop);
                holder.pro_video.setVisibility(View.VISIBLE);
            }
            // A null path becomes " " so it can still serve as a non-null tag, and the image is
            // reloaded only when the path changes.
            String imgTag = record.imagePath == null ? " " : record.imagePath;
            if (!imgTag.equals(holder.iv_video.getTag())) {
                LocalImageUtil.getInstance().displayFromSDCard(record.imagePath, holder.iv_video);
                holder.iv_video.setTag(imgTag);
            }
            // The tag is the drawable id as a string, so the icon is redrawn only when the row
            // switches between stopped and running.
            String pauseTag = isStop ? String.valueOf(R.drawable.upload_con) : String.valueOf(R.drawable.upload_pause);
            if (!pauseTag.equals(holder.iv_pause.getTag())) {
                LocalImageUtil.getInstance().displayFromDrawable(isStop ? R.drawable.upload_con : R.drawable.upload_pause, holder.iv_pause);
                holder.iv_pause.setTag(pauseTag);
            }
            holder.iv_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onVideoClick(holder.itemView, info);
                    }
                }
            });
        }
        // In edit mode the checkbox shows on every row, broken and finished ones included; outside
        // it, only rows with isHandle set get the pause button.
        if (isOnEdit) {//处于编辑状态，显示checkbox
            holder.iv_action.setVisibility(View.VISIBLE);
            holder.iv_pause.setVisibility(View.GONE);
        } else {//显示暂停
            if (isHandle) {
                holder.iv_action.setVisibility(View.GONE);
                holder.iv_pause.setVisibility(View.VISIBLE);
            } else {
                holder.iv_action.setVisibility(View.GONE);
                holder.iv_pause.setVisibility(View.GONE);
            }
        }
        holder.iv_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onAction(holder.itemView,info);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onServiceItemClick(holder.itemView,info);
                }
            }
        });
        // Creates a fresh debounce listener on each bind, so the 1.5 s window starts over whenever
        // the row is rebound.
        holder.itemView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onServiceItemClick(holder.itemView,info);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Looks each child view up once per holder, and onBindViewHolder reuses them on every rebind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_video;
        TextView tv_name;
        ProgressBarRect pro_video;
        TextView tv_state;
        ImageView iv_action;
        ImageView iv_pause;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_video = (ImageView) itemView.findViewById(R.id.iv_video);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            pro_video = (ProgressBarRect) itemView.findViewById(R.id.pro_video);
            tv_state = (TextView) itemView.findViewById(R.id.tv_state);
            iv_action = (ImageView) itemView.findViewById(R.id.iv_action);
            iv_pause = (ImageView) itemView.findViewById(R.id.iv_pause);
        }
    }

    /**
     * onVideoClick comes from the thumbnail and only on valid rows, onAction from the edit
     * checkbox, and onServiceItemClick from a debounced tap on the whole row.
     */
    public interface OnItemClickListener {
        void onVideoClick(View view, ResTaskInfo info);

        void onServiceItemClick(View view, ResTaskInfo info);

        void onAction(View view, ResTaskInfo info);
    }

    /**
     * Replaces all earlier results instead of merging them; if two entries share an id, the later
     * one wins, and a null list throws NullPointerException in the loop.
     */
    public void refreshAuditState(List<VideoInfo> auditInfos) {
        mAuditInfoMap.clear();
        for (VideoInfo info : auditInfos) {
            mAuditInfoMap.put(String.valueOf(info.getId()), info);
        }
        notifyDataSetChanged();
    }

    //根据resId得到审核状态文案
    private String getAuditState(String resId) {
        String auditTxt = "上传完成，等待审核";
        VideoInfo info = mAuditInfoMap.get(resId);
        if (info != null) {
            if (info.getStatus() == AuditStatus.PASS.status) {
                auditTxt = "恭喜~您的视频已通过审核";
            } else if (info.getStatus() == AuditStatus.DENY.status) {
                auditTxt = "抱歉，您的视频被拒了";
            }
        }
        return auditTxt;
    }

    /**
     * Each constant holds the numeric status that VideoInfo.getStatus() is compared against.
     */
    enum AuditStatus {
        WAITING_FOR_AUDIT(1),
        DENY(2),
        PASS(5);
        public int status;

        AuditStatus(int status) {
            this.status = status;
        }
    }

    /**
     * 防止重复点击
     */
    public abstract class NoDoubleClickListener implements View.OnClickListener {
        /**
         * In milliseconds; a tap counts only if more than this much time has passed since the last
         * accepted tap.
         */
        public static final int MIN_CLICK_DELAY_TIME = 1500;
        /**
         * Starts at 0, so the first tap is always accepted.
         */
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Dropped taps leave lastClickTime alone: after taps at t, t+1000 and t+1600, the
            // second is ignored and the third passes, since it is 1600 ms after t.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }

        /**
         * Does nothing by default; subclasses override it with the real tap handling.
         */
        protected void onNoDoubleClick(View v) {

        }
    }
}
