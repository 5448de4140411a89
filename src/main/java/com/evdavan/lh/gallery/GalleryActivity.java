/*
 * Hosts the gallery screen. It reads the selection limit and the original-picture flag from the
 * launching intent. On Marshmallow and later it asks for storage read permission before it adds a
 * GalleryFragment to the container; on older versions it adds the fragment at once. If permission
 * is denied, a dialog lets the user cancel or go to the app settings, and either button finishes
 * the activity. The back key calls PhotoHelper.recycle and finishes.
 */
package com.evdavan.lh.gallery;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.evdavan.lh.R;
import com.evdavan.lh.activity.BaseActivity;
import com.evdavan.lh.utils.MPermissionUtils;

public class GalleryActivity extends BaseActivity {

	/** 默认是否原图，0=压缩 */
	private int isNeedOriginalPic = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		initStatusBar();
		// initData must run first, because createFragment passes isNeedOriginalPic into the
		// fragment's arguments.
		initData();
		if (MPermissionUtils.isOverMarshmallow()) {
			// The fragment is created only from the granted callback, so no grid appears until
			// read access is given.
			MPermissionUtils.requestPermissionsResult(this, 2, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new MPermissionUtils.OnPermissionListener() {

				@Override
				public void onPermissionGranted() {
					createFragment(isNeedOriginalPic);
				}

				@Override
				public void onPermissionDenied() {
					final AlertDialog dialog = new AlertDialog.Builder(GalleryActivity.this).setTitle("提示信息").setMessage("当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确定】按钮前往设置中心进行权限授权。")
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									GalleryActivity.this.finish();
								}
							}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MPermissionUtils.startAppSettings(GalleryActivity.this);
									GalleryActivity.this.finish();
								}
							}).create();
					// AlertDialog.getButton returns the buttons only once the dialog is shown, so
					// the colouring happens in onShow.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialogInterface) {
							if (dialogInterface instanceof AlertDialog) {
								int color = getResources().getColor(R.color.c87);
								((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
								((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
							}
						}
					});
					dialog.show();
				}
			});
		} else {
			createFragment(isNeedOriginalPic);
		}

	}

	private void createFragment(int isNeedOriginalPic) {
		FragmentManager manager = getSupportFragmentManager();
		// A recreated activity already has its restored fragment.
		if (manager.findFragmentById(R.id.container) != null) {
			return;
		}
		GalleryFragment fragment = new GalleryFragment();
		Bundle b = new Bundle();
		b.putInt(PhotoHelper.SHOW_ORIGINAL_PIC, isNeedOriginalPic);
		fragment.setArguments(b);
		manager.beginTransaction().add(R.id.container, fragment).commit();
	}

	private void initData() {
		// The limit goes into a static field shared by the gallery classes and defaults to 9 when
		// the intent has no maxNum.
		PhotoHelper.maxNum = getIntent().getIntExtra("maxNum", 9);
		// 默认是否原图，0=压缩
		isNeedOriginalPic = getIntent().getIntExtra(PhotoHelper.SHOW_ORIGINAL_PIC, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			PhotoHelper.recycle();
			this.finish();

			// Returning false here means super.onKeyDown is never reached for the back key.
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
