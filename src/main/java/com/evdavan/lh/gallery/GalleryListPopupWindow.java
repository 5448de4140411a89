/*
 * Dropdown album picker for GalleryFragment. Its constructor synchronously runs two MediaStore
 * queries: an ungrouped one whose count(*) collapses it to a single total row, and a per-bucket
 * grouped one. It merges them so that row 0 means all photos. Tapping a row calls the fragment's
 * switchDir and dismisses the popup, and the row whose bucket equals the fragment's getDirId is
 * highlighted. The merged cursor stays open until the fragment's onDestroyView replaces it with
 * null.
 */
package com.evdavan.lh.gallery;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdavan.lh.R;

public class GalleryListPopupWindow extends PopupWindow {

    private GalleryFragment galleryFragment;

    /**
     * Both queries share this newest-first order.
     */
    private static final String ORDER_BY = MediaStore.Images.Media.DATE_TAKEN + " DESC";

    public GalleryListPopupWindow(GalleryFragment fragment) {
        // Uses the fragment's activity as its context, so it must be built while the fragment is
        // attached, as initUI does.
        super(fragment.getActivity());
        galleryFragment = fragment;

        Context context = fragment.getActivity();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_down_popup_window,
                null);
        setContentView(view);
        // Taps on the content view that no list row handles dismiss the popup.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.lv_popup);

        Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATA,
                "count(*) as count"};
        // 借助 selection 注入 group by，按相册分组统计
        String groupBySelection = "0 == 0 ) group by ( " + MediaStore.Images.ImageColumns.BUCKET_ID;
        // Without a GROUP BY, the count(*) aggregate reduces this query to one row whose count is
        // the total number of images.
        Cursor allPhotoCursor = context.getContentResolver().query(queryUri, projection, null, null, ORDER_BY);
        // The "0 == 0" condition is always true, and the string forms valid SQL only when the
        // provider wraps the selection in parentheses, which turns the closing and opening
        // brackets into a GROUP BY on the bucket id.
        Cursor groupCursor = context.getContentResolver().query(queryUri, projection, groupBySelection, null, ORDER_BY);

        Cursor[] cursors = {allPhotoCursor, groupCursor};
        // The order puts the total row at position 0, and bindView relies on that.
        MergeCursor cursor = new MergeCursor(cursors);
        listView.setAdapter(new ListDownAdapter(context, cursor));

        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Being focusable and having a background let touches outside the popup dismiss it; the
        // 0xb0 alpha makes the backdrop translucent black.
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        setOutsideTouchable(true);
    }

    private class ListDownAdapter extends CursorAdapter {
        private final LayoutInflater inflater;

        public ListDownAdapter(Context context, Cursor c) {
            // The observer flag registers a content observer on the cursor; changeCursor(null) in
            // the fragment's onDestroyView closes the cursor again.
            super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.gallery_cover_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            TextView dir_name = (TextView) view.findViewById(R.id.dir_name);

            // Position 0 is the total row; giving it bucket id 0 matches the fragment's default
            // dirId and its no-filter case in onCreateLoader.
            final int position = c.getPosition();
            final int bucketId;
            final String displayName;
            if (position == 0) {
                bucketId = 0;
                displayName = "所有照片";
            } else {
                int idIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                int displayIndex = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                bucketId = c.getInt(idIndex);
                displayName = c.getString(displayIndex);
            }
            dir_name.setText(displayName);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    galleryFragment.switchDir(bucketId, displayName);
                    dismiss();
                }
            });

            TextView tv_count = (TextView) view.findViewById(R.id.count);
            // Reads the alias defined by "count(*) as count" in the projection, so each row shows
            // its image total.
            int index = c.getColumnIndex("count");
            tv_count.setText(c.getString(index));

            View selectView = view.findViewById(R.id.select_view);
            // The fragment's current album is read at bind time, so the highlight follows whatever
            // album is loaded when the list redraws.
            selectView.setActivated(bucketId == galleryFragment.getDirId());

            ImageView iv_cover = (ImageView) view.findViewById(R.id.iv_cover);
            String path = String.format("file://%s", c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
            Glide.with(context).load(path).centerCrop().into(iv_cover);
        }
    }
}
