/*
 * Shows the device's images in a grid, optionally filtered to one album, and lets the user pick up
 * to PhotoHelper.maxNum paths into the static PhotoHelper.mSelectedImageList shared with the
 * adapter and the preview screen. A CursorLoader queries MediaStore. switchDir restarts it with a
 * bucket id, and onCreateLoader records that id in dirId so the album popup can mark the current
 * album. addImage and removeImage change the shared list, then refresh the confirm button, the
 * counter and the visible cells. Selections go back to the host activity as the "imageList" extra,
 * either through giveImageBack or from a camera capture in onActivityResult. Every path that
 * finishes the activity here also calls PhotoHelper.recycle.
 */
package com.evdavan.lh.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavan.lh.R;
import com.evdavan.lh.event.FinishGalleryActivityEvent;
import com.evdavan.lh.event.PreviewImageBackEvent;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.ImageUtils;
import com.evdavan.lh.utils.MPermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GalleryFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read from the arguments in initData before initUI runs, so the adapter receives the final
     * value at construction; when nonzero, giveImageBack also reports the original-picture
     * checkbox state.
     */
    private int showOriginal = 0;//是否需要显示原图按钮

    private GalleryAdapter mGalleryAdapter;
    private GridView gridView;


    private TextView tv_confirm;
    private TextView tvNum;
    private TextView title;
    private GalleryListPopupWindow galleryListPopupWindow;
    private RelativeLayout mBottom;
    /**
     * Set only in onCreateLoader when a bundle is supplied, so it stays 0 (all photos) until
     * switchDir is called; the album popup compares each row's bucket id against it.
     */
    private int dirId;//目录id
    private RelativeLayout mTitle_layout;

    private TextView tv_pre_img;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_grid, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initData must come first because initGridView hands showOriginal to the adapter's
        // constructor.
        initData();
        initUI(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every restart while unregistering happens only in onDestroy, and
        // EventBus throws when an already-registered subscriber registers again.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here rather than in onStop keeps events arriving while another screen,
        // such as the preview, covers this one.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the album list's cursors and their observer; the popup lives as long as this view.
        ((CursorAdapter) ((ListView) galleryListPopupWindow.getContentView().findViewById(R.id.lv_popup)).getAdapter()).changeCursor(null);
    }

    /**
     * 预览图片返回事件
     */
    @Subscribe
    public void onEvent(PreviewImageBackEvent e){
        // The preview may have added or removed selections, so every cell is rebound and both
        // buttons are recomputed from the shared list.
        mGalleryAdapter.notifyDataSetChanged();
        showPreBtnFormat();
        tv_confirm.setClickable(PhotoHelper.mSelectedImageList.size() > 0);
        tv_confirm.setTextColor(Color.parseColor(PhotoHelper.mSelectedImageList.size() > 0 ? "#2d2d37" : "#b5b4b9"));
    }

    private void initUI(View view) {
        // 返回按钮
        ImageView imageView = (ImageView) view.findViewById(R.id.img_back);
        mTitle_layout = (RelativeLayout)view.findViewById(R.id.title_layout);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back discards the shared selection and finishes without setting a result.
                PhotoHelper.recycle();
                getActivity().finish();
            }
        });
        // 确定按钮
        tv_confirm = (TextView) view.findViewById(R.id.next);
        tv_confirm.setText("确定");
        tv_confirm.setTextColor(Color.parseColor("#b5b4b9"));
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                giveImageBack(false);
            }
        });
        // Confirm stays disabled until addImage adds a path. removeImage disables it again when
        // the list empties; coming back from the preview sets it from the list.
        tv_confirm.setClickable(false);
        // 预览按钮
        tv_pre_img = (TextView) view.findViewById(R.id.tv_pre_img);
        tv_pre_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the preview at index 0 of the current selection, in the mode used for the
                // preview button.
                mGalleryAdapter.goToPreviewImageActivity(0, PhotoHelper.FROM_PREVIEW_BTN, showOriginal);
            }
        });

        mBottom = (RelativeLayout) view.findViewById(R.id.bottom);
        // 列表标题
        title = (TextView) view.findViewById(R.id.tv_title);
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dir_arrow, 0);
        // Converts 8dp to pixels; at density 2.0 the padding is 16px.
        title.setCompoundDrawablePadding((int) (8 * getResources().getDisplayMetrics().density));
        title.setText("所有照片");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllPic(v);
            }
        });
        // 标题中选择图片数显示
        tvNum = (TextView) view.findViewById(R.id.tv_num);
        tvNum.setVisibility(View.GONE);
        // Returning true consumes every touch on the bottom bar, so none fall through to the grid
        // beneath it.
        view.findViewById(R.id.bottom).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        initGridView(view);
        // Loader id 0 with a null bundle means no album filter, so the first load shows all
        // images.
        getLoaderManager().initLoader(0, null, this);
        initPopupWindow();
    }

    /**
     * 显示相册列表PopupWindow
     */
    private void showAllPic(View v) {
        int[] location = new int[2];
        mBottom.getLocationOnScreen(location);

        try {
            galleryListPopupWindow
                    .showAsDropDown(mTitle_layout);
        } catch (Exception e) {
        }
        // The activated state goes back to false through the dismiss listener set in
        // initPopupWindow.
        title.setActivated(true);
    }

    /**
     * 回传图片列表
     */
    private void giveImageBack(boolean original_btn_is_check){
        // putStringArrayListExtra needs an ArrayList, and copying gives the result its own list,
        // separate from the shared static one.
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(PhotoHelper.mSelectedImageList);
        Intent intent = new Intent();
        intent.putStringArrayListExtra("imageList", list);
        // The checkbox flag is added only when the original-picture mode was requested through the
        // arguments.
        if(showOriginal != 0)
            intent.putExtra(PhotoHelper.ORIGINAL_BTN_IS_CHECK,original_btn_is_check);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        // Runs after the selection has been copied into the result intent.
        PhotoHelper.recycle();
    }

    /**
     * 初始化相册列表PopupWindow
     */
    private void initPopupWindow() {
        galleryListPopupWindow = new GalleryListPopupWindow(this);
        galleryListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                title.setActivated(false);
            }
        });
    }

    /**
     * 初始化gridView
     */
    private void initGridView(View view) {
        gridView = (GridView) view.findViewById(R.id.gv);
        // The adapter starts with no cursor and shows nothing until onLoadFinished swaps one in.
        mGalleryAdapter = new GalleryAdapter(this,null,showOriginal);
        gridView.setAdapter(mGalleryAdapter);
    }

    private void initData(){
        if (getArguments() != null) {
            // A missing key falls back to DONT_SHOW_ORIGINAL_PIC.
            showOriginal = getArguments().getInt(PhotoHelper.SHOW_ORIGINAL_PIC, PhotoHelper.DONT_SHOW_ORIGINAL_PIC);
        }
    }

    public int getDirId(){
        return dirId;
    }

    /**
     * 预览按钮状态
     */
    public void showPreBtnFormat() {
        // With three images selected, the preview button shows the pre_img_btn_show_format string
        // filled with 3 and is enabled; with none, it is greyed and disabled.
        if (PhotoHelper.mSelectedImageList.size() > 0){
            tv_pre_img.setText(getResources()
                    .getString(R.string.pre_img_btn_show_format, PhotoHelper.mSelectedImageList.size()));
            tv_pre_img.setTextColor(Color.parseColor("#2d2d37"));
            tv_pre_img.setEnabled(true);
        }else{
            tv_pre_img.setText("预览");
            tv_pre_img.setTextColor(Color.parseColor("#b5b4b9"));
            tv_pre_img.setEnabled(false);
        }
    }

    /**
     * One Toast is reused so that repeated over-limit taps update a single message instead of
     * queueing several.
     */
    private Toast mToast;

    /**
     * 往已选择列表添加数据
     * @param path 图片路径
     * @return 是否成功添加
     */
    public boolean addImage(String path) {
        // With maxNum 9 and 9 selected, it toasts and returns false; with maxNum 1 and 1 selected,
        // the old path is replaced by the new one; below the limit the path is appended; above the
        // limit the else branch toasts.
        boolean result = true;
        if (PhotoHelper.mSelectedImageList.size() <= PhotoHelper.maxNum) {
            if (PhotoHelper.mSelectedImageList.size() == PhotoHelper.maxNum) {
                if (1 != PhotoHelper.maxNum) {
                    try {
                        if (mToast == null) {
                            mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
                        }
                        mToast.setText(String.format("最多选择%d张照片", PhotoHelper.maxNum));
                        mToast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
                // The oldest path is already removed here. removeImage's own remove is then a
                // no-op, but it still updates the counters and rebinds that path's cell. It may disable
                // confirm, which the lines below re-enable.
                removeImage(PhotoHelper.mSelectedImageList.remove(0));
            }
            PhotoHelper.mSelectedImageList.add(path);
            tv_confirm.setClickable(true);
            // The counter stays hidden, but its text is kept current, for example "2/9".
            tvNum.setVisibility(View.GONE);
            tvNum.setText(String.format("%d/%d", PhotoHelper.mSelectedImageList.size(), PhotoHelper.maxNum));
            tv_confirm.setTextColor(Color.parseColor("#2d2d37"));

            // Only the on-screen cells are rebound, by passing each existing child back to
            // getView; a cell matches only when the adapter's item at that position equals the
            // path string.
            int start = gridView.getFirstVisiblePosition();
            for (int i = start, j = gridView.getLastVisiblePosition(); i <= j; i++) {
                Object object = gridView.getItemAtPosition(i);
                if (path.equals(object)) {
                    View itemView = gridView.getChildAt(i - start);
                    mGalleryAdapter.getView(i, itemView, gridView);
                }
            }
        } else {
            result = false;
            try {
                if (mToast == null) {
                    mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
                }
                mToast.setText(String.format("最多选择%d张照片", PhotoHelper.maxNum));
                mToast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 删除已选择图片列表中的某项
     * @param path 图片路径
     */
    public void removeImage(String path) {
        // Read before the list changes; the loop below uses it to turn adapter positions into
        // child indexes.
        int start = gridView.getFirstVisiblePosition();
        // Removes the first equal entry and does nothing when the path is absent, as in the
        // replacement case of addImage.
        PhotoHelper.mSelectedImageList.remove(path);
        if (PhotoHelper.mSelectedImageList.size() == 0) {
            tvNum.setVisibility(View.GONE);
            tv_confirm.setClickable(false);
            tv_confirm.setTextColor(Color.parseColor("#b5b4b9"));
        } else {
            tvNum.setText(String.format("%d/%d", PhotoHelper.mSelectedImageList.size(), PhotoHelper.maxNum));
        }

        // The removed path's cell is rebound, and so is every visible cell whose path is still
        // selected, so each shows state that matches the shortened list.
        for (int i = start, j = gridView.getLastVisiblePosition(); i <= j; i++) {
            Object object = gridView.getItemAtPosition(i);
            if (path.equals(object)) {
                View itemView = gridView.getChildAt(i - start);
                mGalleryAdapter.getView(i, itemView, gridView);
            } else {
                for (String selectPath : PhotoHelper.mSelectedImageList) {
                    if (!TextUtils.isEmpty(selectPath) && selectPath.equals(object)) {
                        View itemView = gridView.getChildAt(i - start);
                        mGalleryAdapter.getView(i, itemView, gridView);
                    }
                }
            }
        }
    }

    private FileInputStream is = null;
    private Uri imageUri;
    private String mFilePath;

    public void takePhoto() {
        // On Marshmallow and later, the camera permission is requested first; a denial leaves the
        // screen unchanged.
        if(MPermissionUtils.isOverMarshmallow()){
            MPermissionUtils.requestPermissionsResult(this, 1, new String[]{Manifest.permission.CAMERA}, new MPermissionUtils.OnPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    takePhotos();
                }

                @Override
                public void onPermissionDenied() {

                }
            });

        }else{
            takePhotos();
        }
    }

    private void takePhotos() {
        // The capture always goes to the same file, photo.png, at the root of external storage, so
        // each capture overwrites the previous one; onActivityResult reads this same path.
        mFilePath = Environment.getExternalStorageDirectory().getPath();
        mFilePath += "/photo.png";
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            try {
                ApplicationInfo appInfo = getContext().getPackageManager()
                        .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
                String fileprovider = appInfo.metaData.getString("FILE_PROVIDER");
                uri = FileProvider.getUriForFile(getContext(), fileprovider, new File(mFilePath));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
                // A missing meta-data entry or provider lands here: the user gets a toast and no
                // camera is started.
                AbToastUtil.showToast(getContext(), "无法获取权限");
                return;
            }
        }else{
            uri = Uri.fromFile(new File(mFilePath));
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    /**
     * 切换相册
     * @param dirId 相册id
     * @param dirName 相册名称
     */
    public void switchDir(int dirId, String dirName) {
        Bundle bundle = new Bundle();
        // onCreateLoader reads this key; restartLoader drops the old loader so that the new
        // selection takes effect, and an id of 0 selects all photos.
        bundle.putInt("dirId", dirId);
        getLoaderManager().restartLoader(0, bundle, this);
        title.setText(dirName);
    }

    /**
     * 返回下一步的文字
     */
    public String getNextString() {
        // With 2 of 9 selected it returns "下一步 (2/9)"; with none selected, just "下一步".
        return PhotoHelper.mSelectedImageList.size() > 0 ? String.format("下一步 (%d/%d)", PhotoHelper.mSelectedImageList.size(), PhotoHelper.maxNum) : "下一步";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled capture is ignored and the gallery stays open.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                ArrayList<String> list = new ArrayList<String>();
                File f = new File(Environment.getExternalStorageDirectory() + "/photo.png");

                try {
                    is = new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                // The whole captured file is decoded into memory, then copied into MediaStore as a
                // new image. The file path of that new image is returned as a one-item list that
                // bypasses the grid selection.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, null, null));
                list.add(ImageUtils.getAbsoluteImagePath(getActivity(), imageUri));
                getActivity().setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("imageList", list));
                PhotoHelper.recycle();
                getActivity().finish();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String selection = null;
        // With no bundle, as on the first load, the selection stays null and every external image
        // is queried.
        if (bundle != null) {
            dirId = bundle.getInt("dirId", 0);
            if (dirId != 0) {
                // A bucket id of 123 gives the selection "bucket_id == 123"; because the value is
                // an int, it goes into the string without quoting.
                selection = String.format("%s == %s", MediaStore.Images.Media.BUCKET_ID, dirId);
            }
        }

        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only _ID and DATA are fetched, and the newest images by DATE_TAKEN come first.
        return new CursorLoader(getActivity(), baseUri,
                new String[] {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA},
                selection, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the previous cursor open, because the loader owns the cursors it
        // delivers.
        mGalleryAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mGalleryAdapter.swapCursor(null);
    }

    /**
     * Delivered on the main thread; it returns the selection with the event's checkbox state, then
     * runs the event's callback after finish has been requested.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(@NonNull FinishGalleryActivityEvent e) {
        giveImageBack(e.isOriginalBtnIsCheck());
        e.getOnFinishGalleryActivityListener().onFinished();
    }
}
