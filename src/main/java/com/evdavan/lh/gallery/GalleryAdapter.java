/*
 * Feeds a grid of images from a MediaStore cursor and puts an extra camera cell in front of the
 * cursor rows. swapCursor copies each path into PhotoHelper.mPicListInOneFolder, so cursor row
 * indices match that list when a preview opens. bindView loads each thumbnail with Glide and keeps
 * its checkbox, tint and order number in step with PhotoHelper.mSelectedImageList through the
 * fragment's addImage and removeImage. Tapping the camera cell calls the fragment's takePhoto;
 * tapping a thumbnail opens ImagePreviewActivity.
 */
package com.evdavan.lh.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evdavan.lh.R;

public class GalleryAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;

	private GalleryFragment galleryFragment;

	private Activity mActivity;
	/**
	 * ARGB tint with partial alpha over black, which darkens selected thumbnails; 0 clears it.
	 */
	private static final int SELECTED_COLOR_FILTER = 0x77000000;

	/** 是否显示查看原图功能 */
	private int showOriginal;

	GalleryAdapter(GalleryFragment galleryFragment, Cursor c, int showOriginal) {
		// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter react when the cursor's content
		// changes.
		super(galleryFragment.getActivity(), c, FLAG_REGISTER_CONTENT_OBSERVER);
		mActivity = galleryFragment.getActivity();
		this.mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.galleryFragment = galleryFragment;
		this.showOriginal = showOriginal;
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// Both branches come to rows plus one: 0 images give 1 cell (camera only), and 5 images
		// give 6.
		return count == 0 ? 1 : count + 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// With separate view types, the grid hands position 0 only a recycled camera cell, so
		// reusing convertView there is safe.
		return position == 0 ? 0 : 1;
	}

	@Override
	public String getItem(int position) {
		if (position > 0) {
			// Adapter position 1 maps to cursor row 0, because the camera cell takes position 0.
			Cursor c = (Cursor) super.getItem(position - 1);
			if (c != null) {
				return c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
			}
		}
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (position == 0) {
			if (convertView == null) {
				// 第一项是拍照入口
				v = newView(mContext, null, parent);
				ImageView picture = (ImageView) v.findViewById(R.id.image);
				picture.setImageResource(R.drawable.camera_default);
				v.findViewById(R.id.checkBox).setVisibility(View.GONE);
				v.findViewById(R.id.zoomIn).setVisibility(View.GONE);
				picture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						galleryFragment.takePhoto();
					}
				});
			} else {
				v = convertView;
			}
		} else {
			// The shift by one makes CursorAdapter move the cursor to the matching row before
			// bindView runs.
			v = super.getView(position - 1, convertView, parent);
		}

		return v;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.gallery_grid_item, parent, false);
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {

		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

		final ImageView picture = (ImageView) view.findViewById(R.id.image);
		final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		// This is the cursor row index, not the adapter position, and it matches the index in
		// mPicListInOneFolder.
		final int position = cursor.getPosition();
		Glide.with(context).load("file://" + path).centerCrop().into(picture);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// If adding fails, the box is unchecked again, so the tint below follows the final
				// state.
				if (buttonView.equals(checkBox)) {
					if (!isChecked) {
						if (PhotoHelper.mSelectedImageList.contains(path)) {
							galleryFragment.removeImage(path);
							galleryFragment.showPreBtnFormat();
						}
					} else {
						if (!PhotoHelper.mSelectedImageList.contains(path)) {
							if (!galleryFragment.addImage(path)) {
								isChecked = false;
								buttonView.setChecked(false);
							}

							galleryFragment.showPreBtnFormat();
						}
					}
				}

				if (!isChecked) {
					picture.setColorFilter(0);
				} else {
					picture.setColorFilter(SELECTED_COLOR_FILTER);
				}
			}
		});

		view.findViewById(R.id.checkBox_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// toggle also fires the checked-change listener above, so the list is usually
				// already updated when the checks below run.
				checkBox.toggle();
				if (!checkBox.isChecked()) {
					if (PhotoHelper.mSelectedImageList.contains(path)) {
						galleryFragment.removeImage(path);
					}
				} else {
					if (!PhotoHelper.mSelectedImageList.contains(path)) {
						if (!galleryFragment.addImage(path)) {
							checkBox.setChecked(false);
						}
					}
				}

				if (!checkBox.isChecked()) {
					picture.setColorFilter(0);
				} else {
					picture.setColorFilter(SELECTED_COLOR_FILTER);
				}
			}
		});

		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToPreviewImageActivity(position, PhotoHelper.FROM_GRID_VIEW, showOriginal);
			}
		});

		view.findViewById(R.id.zoomIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 剪切
				goToClipImage();
			}
		});
		// The listener is attached before setChecked, so rebinding a recycled view runs the new
		// listener. Because the state matches the list, it neither adds nor removes anything.
		boolean isSelected = PhotoHelper.mSelectedImageList.contains(path);

		checkBox.setChecked(isSelected);
		picture.setColorFilter(isSelected ? SELECTED_COLOR_FILTER : 0);

		// The label shows the 1-based selection order: a path at list index 2 shows "3", and an
		// unselected path shows nothing.
		checkBox.setText(isSelected ? "" + (PhotoHelper.mSelectedImageList.indexOf(path) + 1) : "");
	}

	private void goToClipImage() {

	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The path list is rebuilt before the swap, so it already matches the new cursor when the
		// grid rebinds.
		getImageFromMediaStore(newCursor);
		return super.swapCursor(newCursor);
	}

	private void getImageFromMediaStore(Cursor cursor) {
		// 先清空集合，集合中只保存当前游标内的图片地址
		PhotoHelper.mPicListInOneFolder.clear();
		// Rewinding to -1 makes the first moveToNext land on row 0 even if the cursor was read
		// before. A null cursor leaves the list empty.
		if (cursor != null) cursor.moveToPosition(-1);
		while (cursor != null && cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			PhotoHelper.mPicListInOneFolder.add(path);
		}
	}

	void goToPreviewImageActivity(int currentPosition, int fromWhere, int showOriginal) {
		// ImagePreviewActivity receives the cursor row index, the source constant and the
		// original-picture flag as extras.
		Intent intent = new Intent();
		intent.putExtra(PhotoHelper.CURRENT_POSITION, currentPosition);
		intent.putExtra(PhotoHelper.FROM_WHERE, fromWhere);
		intent.putExtra(PhotoHelper.SHOW_ORIGINAL_PIC, showOriginal);
		intent.setClass(mActivity, ImagePreviewActivity.class);
		mActivity.startActivity(intent);
	}

}
