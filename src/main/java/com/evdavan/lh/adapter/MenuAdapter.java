/*
 * Feeds an AdapterView with CategoryInfo rows, each a title plus two images that Picasso loads
 * from URLs. Row views are recycled through a ViewHolder kept in the view's tag, so every bind
 * resets all of a row's state. A selected row shows its click image with orange text; other rows
 * show the normal image with grey text.
 */
package com.evdavan.lh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.lh.App;
import com.evdavan.lh.R;
import com.evdavan.lh.model.CategoryInfo;
import com.evdavan.lh.utils.AbStrUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private List<CategoryInfo> mDataList;
    private Context mContext;
    private LayoutInflater mInflater;
    private static final String TAG = "MenuAdapter";

    public MenuAdapter(Context context, List<CategoryInfo> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDataList = list;
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when there is none to reuse; the holder stored in its tag
        // spares later binds the view lookups.
        if (convertView == null) {
            convertView = View.inflate(App.getContext(), R.layout.item_home_menu, null);
            holder = new ViewHolder();
            holder.iv_menu = (ImageView) convertView.findViewById(R.id.iv_menu);
            holder.tv_menu = (TextView) convertView.findViewById(R.id.tv_menu);
            holder.iv_menu_check = (ImageView) convertView.findViewById(R.id.iv_menu_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CategoryInfo categoryInfo = mDataList.get(position);

        holder.tv_menu.setText("" + categoryInfo.getTitle());

        // Images load only for non-empty URLs. With an empty URL, a reused row drops the image
        // of its previous category and any load still on the way for it.
        if (!AbStrUtil.isEmpty(categoryInfo.getClickImgUrl())) {
            Picasso.with(App.getContext())
                    .load(categoryInfo.getClickImgUrl())
                    .error(R.drawable.icon_comment_2)
                    .into(holder.iv_menu_check);
        } else {
            Picasso.with(App.getContext()).cancelRequest(holder.iv_menu_check);
            holder.iv_menu_check.setImageDrawable(null);
        }
        if (!AbStrUtil.isEmpty(categoryInfo.getImgurl())) {
            Picasso.with(App.getContext())
                    .load(categoryInfo.getImgurl())
                    .error(R.drawable.icon_comment_2)
                    .into(holder.iv_menu);
        } else {
            Picasso.with(App.getContext()).cancelRequest(holder.iv_menu);
            holder.iv_menu.setImageDrawable(null);
        }

        // Selection sets only the text color and which loaded image is visible; both branches set
        // both visibilities, so a reused row drops its former selection state.
        if (categoryInfo.isSelect()) {
            holder.tv_menu.setTextColor(Color.parseColor("#ff9600"));

            holder.iv_menu.setVisibility(View.GONE);
            holder.iv_menu_check.setVisibility(View.VISIBLE);
        } else {
            holder.tv_menu.setTextColor(Color.parseColor("#dddddd"));

            holder.iv_menu.setVisibility(View.VISIBLE);
            holder.iv_menu_check.setVisibility(View.GONE);
        }
        return convertView;
    }


    static final class ViewHolder {
        ImageView iv_menu, iv_menu_check;
        TextView tv_menu;

    }


    /**
     * Replaces the list by reference and redraws, so getCount and getView read the new list from
     * then on.
     */
    public void updateListView(List<CategoryInfo> datas) {

        mDataList = datas;
        notifyDataSetChanged();
    }


}
