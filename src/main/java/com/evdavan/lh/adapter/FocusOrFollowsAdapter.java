/*
 * Binds a list of FriendshipInfo entries to item_focus rows in a RecyclerView, each showing the
 * nested user's name, age with a gender icon and round avatar. The adapter keeps the list it is
 * given by reference, so changes the caller makes show up after it notifies the adapter. Row taps
 * go to the optional listener with that row's user id.
 */
package com.evdavan.lh.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.lh.R;
import com.evdavan.lh.model.FriendshipInfo;
import com.evdavan.lh.model.UserBean;
import com.evdavan.lh.utils.ImageUtils;

import java.util.List;

public class FocusOrFollowsAdapter extends RecyclerView.Adapter<FocusOrFollowsAdapter.ViewHolder> {

    private OnItemClickListener mOnItemClickListener;
    private List<FriendshipInfo> mDatas;

    private Context mContext;

    /**
     * Callback for row taps; it receives the tapped row's view and the id of the user shown in it.
     */
    public static interface OnItemClickListener {
        void onServiceItemClick(View v, int userId);
    }


    public FocusOrFollowsAdapter(Context mContext, OnItemClickListener mOnItemClickListener, List<FriendshipInfo> mDatas) {
        this.mContext = mContext;
        this.mOnItemClickListener = mOnItemClickListener;
        this.mDatas = mDatas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_focus, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final FriendshipInfo friendshipInfo = mDatas.get(position);
        final UserBean userInfo = friendshipInfo.getUserInfo();
        holder.mTv_name.setText(userInfo.getNick());
        holder.mTv_age.setText(String.valueOf(userInfo.getAge()));

        // The listener is set on every bind and captures this bind's user, so a recycled holder
        // reports the user it shows now; with a null listener, taps do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mOnItemClickListener) {
                    mOnItemClickListener.onServiceItemClick(holder.itemView, userInfo.getUserID());
                }
            }
        });

        // Icons are loaded and sized on each bind because setCompoundDrawables uses the bounds set
        // here. Gender 1 picks the man icon and background; every other value picks the women
        // ones.
        Drawable man = mContext.getResources().getDrawable(R.drawable.man);
        Drawable women = mContext.getResources().getDrawable(R.drawable.women);
        man.setBounds(0, 0, man.getMinimumWidth(),
                man.getMinimumHeight());
        women.setBounds(0, 0, women.getMinimumWidth(),
                women.getMinimumHeight());
        if (userInfo.getGender()==1) {
            // 男生
            holder.mTv_age.setCompoundDrawables(man, null, null, null);
            holder.mTv_age.setBackgroundResource(R.drawable.man_bg);

        } else {
            holder.mTv_age.setCompoundDrawables(women, null, null, null);
            holder.mTv_age.setBackgroundResource(R.drawable.women_bg);
        }

        ImageUtils.loadCircleImage(mContext, userInfo.getAvatar(),R.drawable.logo,holder.mIv_icon_login);
    }


    @Override
    public int getItemCount() {

        // Reads the list's size on each call, so the count follows the shared list.
        return mDatas.size();
    }


    /**
     * Looks up the three views once per inflated row, so later binds reuse them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTv_name, mTv_age;
        ImageView mIv_icon_login;


        public ViewHolder(View itemView) {
            super(itemView);
            mIv_icon_login = (ImageView) itemView.findViewById(R.id.iv_icon_login);
            mTv_name = (TextView) itemView.findViewById(R.id.tv_name);
            mTv_age = (TextView) itemView.findViewById(R.id.tv_age);
        }
    }
}
