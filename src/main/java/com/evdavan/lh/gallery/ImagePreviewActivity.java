/*
 * Full-screen pager that previews gallery images, lets the user pick or unpick each one and choose
 * whether to send originals. onCreate has initData read the start position, the source and the
 * original-button flag from the intent, then has initUI build the bars and the pager, so initData
 * must run first. The selection lives in the shared static lists of PhotoHelper, while
 * mCurrentImageList is a copy of either the folder list or the selection, taken at creation.
 * Leaving by back posts PreviewImageBackEvent. Confirming posts FinishGalleryActivityEvent and
 * clears state only when its callback runs.
 */
package com.evdavan.lh.gallery;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evdavan.lh.App;
import com.evdavan.lh.R;
import com.evdavan.lh.activity.BaseActivity;
import com.evdavan.lh.event.FinishGalleryActivityEvent;
import com.evdavan.lh.event.PreviewImageBackEvent;
import com.evdavan.lh.gallery.photoview.PhotoView;
import com.evdavan.lh.gallery.photoview.PhotoViewAttacher;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.FileUtils;
import com.evdavan.lh.view.NumCheckBox;

import java.util.LinkedList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * desc :图片预览
 */
public class ImagePreviewActivity extends BaseActivity {
    private ViewPager mViewPager;

    /**
     * Static; initData clears and refills it on each creation, so the pager holds its own copy
     * whose order does not change when selections are added or removed during the preview.
     */
    public static LinkedList<String> mCurrentImageList = new LinkedList<>(); // 在grid view和preview之间传的一个中介,当从grid view点击了之后就用这个, 否则用mSelectedImageList中的list
    private NumCheckBox cb_select; // 选中框
    private CheckBox cb_original; // 是否显示原图
    private TextView tv_confirm; // 确定按钮
    private TextView tv_num_show_format; // 现实图片个数的格式
    private ImageView img_back;

    private Toast mToast;

    /**
     * Page index the preview opens at, taken from the intent; 0 when the extra is missing.
     */
    private int currentPosition;
    /**
     * Intent flag; when it equals DONT_SHOW_ORIGINAL_PIC, which is also the default, the
     * original-image checkbox is hidden.
     */
    private int showOriginalPic;
    private RelativeLayout top_bar;
    private RelativeLayout bottom_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_preview);
        // initData must come before initUI, because the bars and the pager read currentPosition,
        // showOriginalPic and mCurrentImageList.
        initData();
        initUI();
    }

    private void initUI() {
        img_back = (ImageView) findViewById(R.id.img_back);
        tv_num_show_format = (TextView) findViewById(R.id.tv_num_show_format);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
        cb_select = (NumCheckBox) findViewById(R.id.cb_select);
        cb_original = (CheckBox) findViewById(R.id.cb_original_image);
        // INVISIBLE rather than GONE keeps the checkbox's space in the bottom bar's layout.
        cb_original.setVisibility(showOriginalPic == PhotoHelper.DONT_SHOW_ORIGINAL_PIC ? View.INVISIBLE : View.VISIBLE);

        top_bar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        bottom_bar = (RelativeLayout) findViewById(R.id.rl_bottom_bar);

        initTopBar();
        initBottomBar();

        initViewpager();
    }

    private void initBottomBar() {
        //初始化复选框
        if (PhotoHelper.mSelectedImageList!=null &&
                !PhotoHelper.mSelectedImageList.isEmpty() &&
                mCurrentImageList != null &&
                !mCurrentImageList.isEmpty()) {
            // Checked only if the start page's image is already in the shared selection; the guard
            // above skips this when either list is empty, leaving the box as the layout sets it.
            cb_select.setChecked(PhotoHelper.mSelectedImageList.contains(mCurrentImageList.get(currentPosition)));
            //设置复选框的文字，从1开始,因为indexOf从0开始
            if (cb_select.isChecked()) {
                cb_select.setText(String.valueOf(PhotoHelper.mSelectedImageList.indexOf(mCurrentImageList.get(currentPosition)) + 1));
            }
        }
        initBottomCheckBox();
    }

    private void initTopBar() {
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button does not close the screen by itself: it posts the event
                // carrying the original-image choice, and state is cleared and this screen closed
                // only when the receiver calls back onFinished.
                FinishGalleryActivityEvent event = new FinishGalleryActivityEvent();
                event.setOriginalBtnIsCheck(cb_original.isChecked());
                event.setOnFinishGalleryActivityListener(new onFinishGalleryActivityListener() {
                    @Override
                    public void onFinished() {
                        // Clears both shared lists before closing, so the next gallery session
                        // starts with no selection.
                        PhotoHelper.recycle();
                        finish();
                    }
                });
                EventBus.getDefault().post(event);
            }
        });
        // Sets the counter and the confirm button once for the start page; after that the page
        // listener and the checkbox listener keep them current.
        showImageNum(currentPosition);
        showConfirmBtn();
    }
    /**
     * 结束相册时的回调
     */
    public interface onFinishGalleryActivityListener {
        /**
         * Invoked through the listener stored in FinishGalleryActivityEvent; the implementation in
         * the confirm handler clears PhotoHelper and closes this screen.
         */
        void onFinished();
    }
    private void goBack() {
        // Posts the back event before finishing; the shared selection is left as it is.
        EventBus.getDefault().post(new PreviewImageBackEvent());
        finish();
    }
    private void showConfirmBtn() {
        // With at least one selected image the button is enabled and shows the count (3 selected
        // images pass 3 into the format string); with none it reads a fixed label, is disabled and
        // greyed.
        if (PhotoHelper.mSelectedImageList != null && PhotoHelper.mSelectedImageList.size() > 0) {
            tv_confirm.setText(getResources().getString(R.string.pre_img_confirm_btn_show_format, PhotoHelper.mSelectedImageList.size()));
            tv_confirm.setEnabled(true);
            tv_confirm.setTextColor(Color.parseColor("#ffffff"));
        } else {
            tv_confirm.setText("确定");
            tv_confirm.setEnabled(false);
            tv_confirm.setTextColor(Color.parseColor("#b5b4b9"));
        }
    }

    /**
     * 显示当前图片的index/total
     *
     * @param position 当前图片的index
     */
    private void showImageNum(int position) {
        // Passes a 1-based position and the pager list's size, so the first of 12 images is
        // formatted with 1 and 12.
        tv_num_show_format.setText(getResources().getString(R.string.pre_img_num_show_format, position+1, mCurrentImageList.size()));
    }

    private void initData() {
        currentPosition = getIntent().getIntExtra(PhotoHelper.CURRENT_POSITION, 0);
        int fromWhere = getIntent().getIntExtra(PhotoHelper.FROM_WHERE, PhotoHelper.FROM_GRID_VIEW);
        showOriginalPic = getIntent().getIntExtra(PhotoHelper.SHOW_ORIGINAL_PIC, PhotoHelper.DONT_SHOW_ORIGINAL_PIC);

        // Cleared first because the list is static and may still hold the previous preview's
        // images.
        mCurrentImageList.clear();
        if (fromWhere == PhotoHelper.FROM_GRID_VIEW) {//从grid view跳转
            mCurrentImageList.addAll(PhotoHelper.mPicListInOneFolder);
        } else {//从预览按钮跳转
            // Any source value other than FROM_GRID_VIEW, such as FROM_PREVIEW_BTN, previews only
            // the current selection.
            mCurrentImageList.addAll(PhotoHelper.mSelectedImageList);
        }
    }

    /** 初始化ViewPager */
    private void initViewpager() {
        SamplePagerAdapter adapter = new SamplePagerAdapter();
        mViewPager.setAdapter(adapter);
        // Set after the adapter is attached so the requested index falls within the adapter's
        // count.
        mViewPager.setCurrentItem(currentPosition);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page change refreshes the counter, the original-size label for the new
                // image, and the checkbox state and number.
                showImageNum(position);
                showOriginalFormat();
                if (!mCurrentImageList.isEmpty()) {
                    cb_select.setChecked(PhotoHelper.mSelectedImageList.contains(mCurrentImageList.get(position)));
                    //设置复选框的文字，从1开始
                    if (cb_select.isChecked()) {
                        cb_select.setText(String.valueOf(PhotoHelper.mSelectedImageList.indexOf(mCurrentImageList.get(position)) + 1));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 只是切换titlebar和工具条的显示
     */
    private void switchBarVisible() {
        // Decides from the top bar alone and sets both bars together, so they stay in step.
        if(top_bar.getVisibility() == View.VISIBLE) {
            top_bar.setVisibility(View.INVISIBLE);
            bottom_bar.setVisibility(View.INVISIBLE);
        } else {
            top_bar.setVisibility(View.VISIBLE);
            bottom_bar.setVisibility(View.VISIBLE);
        }
    }

    /** 底部复选框监听器 */
    private void initBottomCheckBox() {
        cb_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb_select.toggle(); // toggle先切换状态
                if (cb_select.isChecked()) {
                    // Adding is refused once the selection already holds maxNum images: the box is
                    // unchecked again and a toast names the limit.
                    if (PhotoHelper.mSelectedImageList.size() >= PhotoHelper.maxNum) {
                        cb_select.setChecked(false);
                        AbToastUtil.showToast(ImagePreviewActivity.this, getResources().getString(R.string.desc_most_photo, PhotoHelper.maxNum));
                        return;
                    }
                    // The path goes to the end of the selection; indexOf then finds its first
                    // occurrence, and that 1-based place is the number on the box.
                    PhotoHelper.mSelectedImageList.add(mCurrentImageList.get(mViewPager.getCurrentItem()));
                    cb_select.setText(String.valueOf(PhotoHelper.mSelectedImageList.indexOf(mCurrentImageList.get(mViewPager.getCurrentItem())) + 1));
                } else {
                    // LinkedList.remove(Object) drops the first equal path; later selections move
                    // up one place, and their boxes show the new numbers the next time their pages
                    // are selected.
                    PhotoHelper.mSelectedImageList.remove(mCurrentImageList.get(mViewPager.getCurrentItem()));
                }
                // Refreshes the confirm button's count after each add or remove.
                showConfirmBtn();
            }
        });
        cb_original.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOriginalFormat();
            }
        });
    }

    /**
     * 展示原图，并计算原图大小
     */
    private void showOriginalFormat() {
        if (cb_original.isChecked()) {
            // The size is read from the file at the current page's path whenever the box is
            // checked or a new page is selected while it is checked.
            String imgPath = mCurrentImageList.get(mViewPager.getCurrentItem());
            if (!TextUtils.isEmpty(imgPath)) {
                float fileSizeByte = FileUtils.getFileSize(imgPath);
                // Bytes to megabytes: 2,621,440 bytes gives 2.5 and the label reads 2.50M;
                // anything up to 0.01 MB, about 10 KB, is shown as 0.01M rather than a smaller
                // figure.
                float fileSizeM = fileSizeByte / 1024 / 1024;
                String sizeStr; //设置原图按钮的后大小的后缀
                if (fileSizeM <= 0.01) {
                    sizeStr = "0.01M";
                } else {
                    // Locale.CHINA fixes the decimal separator as a dot whatever the device locale
                    // is.
                    sizeStr = String.format(Locale.CHINA, "%.2f", fileSizeM) + "M";
                }
                cb_original.setText(getString(R.string.original_img_btn_show_format, sizeStr));
                cb_original.setTextColor(Color.parseColor("#ffffff"));
            }
        } else {
            cb_original.setText("原图");
            cb_original.setTextColor(Color.parseColor("#66ffffff"));
        }
    }



    /** PagerAdapter */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Counts the same static list the pages load from, so the page count matches the
            // paths.
            return mCurrentImageList == null ? 0 : mCurrentImageList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            // Each page loads its path with Glide at a 480 by 800 target size, caching data on
            // disk.
            Glide
                    .with(App.getContext())
                    .load(mCurrentImageList.get(position))
                    .override(480, 800)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(photoView);

            container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            // Tapping the image hides or shows both bars.
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    switchBarVisible();
                }
            });
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view itself is the key object returned by instantiateItem, so it is removed
            // directly, and isViewFromObject compares by identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                goBack();
                // Back goes through goBack so the back event is posted; super is not called for
                // this key.
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

}
