/*
 * Shows a swipeable, full-screen gallery of images with a page indicator: tap a page to leave and
 * long-press it to save. The pages come from either path strings or Image objects. A getInstance
 * overload fills a new retained fragment with the lists and thumbnail settings, and onViewCreated
 * then wires a ViewPager to the inner adapter and jumps to the starting index. Each page the
 * adapter builds passes its path to SmoothShowImage, which either loads the image plainly or first
 * shows a cached thumbnail at a given size and then grows the full image out of it. The window
 * switches to full screen when the view is created and is switched back in onDestroy only if it
 * was not full screen before.
 */
package com.evdavan.lh.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.evdavan.lh.R;
import com.evdavan.lh.gallery.photoview.PhotoView;
import com.evdavan.lh.gallery.photoview.PhotoViewAttacher;
import com.evdavan.lh.model.ActionItem;
import com.evdavan.lh.model.Image;
import com.evdavan.lh.utils.ImageUtils;
import com.evdavan.lh.view.CustomBottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the element type of the list given to getInstance, and only Image and String elements are
 * handled. Wherever both lists are checked, a non-empty imageList is used ahead of mediaList.
 */
public class ShowPreviewFragment<T> extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Called after a tap on a page has popped the back stack, so the host can react to the preview
     * closing.
     */
    public interface OnExitPreview {
        void onExit();
    }

    private OnExitPreview mOnExitPreview;

    private ShowPreviewFragment<T>.PhotoPagerAdapter adapter;

    /**
     * Paths taken from a String list; when it is non-empty it decides the page count and the page
     * paths.
     */
    private List<String> imageList = new ArrayList<>();

    /**
     * Small-image list as given to getInstance; it may be null.
     */
    private List<String> smallList = new ArrayList<>();

    /**
     * Image objects used only when imageList is empty.
     */
    private List<Image> mediaList = new ArrayList<>();

    private HackyViewPager viewPager;

    /**
     * Current page; it starts as the requested index and onPageSelected keeps it updated, so a
     * retained instance reopens on the last page viewed.
     */
    private int index;
    /**
     * A single reused Toast, so a new message replaces the text on screen instead of queuing
     * another toast.
     */
    private Toast mToast;
    /**
     * Separate reused Toast for load failures in the thumbnail path, shown centred instead of at
     * the default position.
     */
    private Toast mToast4Thumbnail;

    private IndicatorView mIndicatorView;

    /**
     * 预览图后缀
     */
    private String mThumbnailSuffix;

    /**
     * 预览图宽度值
     */
    private float mThumbnailWidth;

    /**
     * 预览图高度值
     */
    private float mThumbnailHeight;

    /**
     * 预览图是否使用 fitCenter 缩放，否则使用 centerCrop
     */
    private boolean mIsFitCenter = true;

    /**
     * Records whether the window already had FLAG_FULLSCREEN, so onDestroy only clears the flag
     * this fragment added.
     */
    private boolean isFullScreenOriginal = false;

    /**
     * 只浏览图片
     */
    public ShowPreviewFragment getInstance(List<T> mediaList, int index) {
        // Preview only, with no small list and no exit callback; the remaining defaults come from
        // the four-argument overload.
        return getInstance(null, mediaList, index, null);
    }

    public ShowPreviewFragment getInstance(List<String> smallList, List<T> mediaList, int index) {
        return getInstance(smallList, mediaList, index, null);
    }

    public ShowPreviewFragment getInstance(List<T> mediaList, int index, OnExitPreview onExitPreview) {
        return getInstance(null, mediaList, index, onExitPreview);
    }

    /**
     * 创建ShowPreviewFragment
     * @param mediaList 大图地址
     * @param smallList 小图地址
     * @param index 默认显示图片的Index
     */
    public ShowPreviewFragment getInstance(List<String> smallList, List<T> mediaList, int index, OnExitPreview onExitPreview) {
        // Defaults to no thumbnail suffix (which selects the plain load), zero thumbnail size and
        // fitCenter.
        return getInstance(smallList, mediaList, index, null, 0, 0, true, onExitPreview);
    }

    /**
     * The first element of mediaList decides its type, so the list must be non-empty. Image
     * elements are copied into mediaList and String elements into imageList, and elements of any
     * other type are ignored.
     */
    public ShowPreviewFragment getInstance(List<String> smallList, List<T> mediaList, int index, String thumbnailSuffix, float thumbnailWidth, float thumbnailHeight, boolean isFitCenter, OnExitPreview onExitPreview) {
        ShowPreviewFragment fragment = new ShowPreviewFragment();
        // The fragment is kept across the activity's recreation, so its lists and settings stay.
        fragment.setRetainInstance(true);
        fragment.index = index;
        // Only element 0 is checked, so a list is handled as a whole by the type of its first
        // item.
        if (mediaList.get(0) instanceof Image) {
            List<Image> imageList = (List<Image>) mediaList;
            for(Image media : imageList) {
                fragment.mediaList.add(media);
            }
        } else if (mediaList.get(0) instanceof String) {
            List<String> imageList = (List<String>) mediaList;
            for(String media : imageList) {
                fragment.imageList.add(media);
            }
        }
        fragment.smallList = smallList;
        fragment.mOnExitPreview = onExitPreview;
        fragment.mThumbnailSuffix = thumbnailSuffix;
        fragment.mThumbnailWidth = thumbnailWidth;
        fragment.mThumbnailHeight = thumbnailHeight;
        fragment.mIsFitCenter = isFitCenter;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.gallery_show, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = (HackyViewPager) view.findViewById(R.id.vp);
        mIndicatorView = (IndicatorView) view.findViewById(R.id.indicator_view);
        adapter = new PhotoPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        // The indicator uses the same list choice as the adapter's getCount, so its total matches
        // the page count.
        if (imageList != null && imageList.size() > 0) {
            mIndicatorView.setTotal(imageList.size());
        } else {
            mIndicatorView.setTotal(mediaList.size());
        }
        mIndicatorView.setIndex(index);
        // setCurrentItem runs after setAdapter, which is needed for it to reach a page other than
        // 0.
        viewPager.setCurrentItem(index);
        enterFullScreenMode();
    }

    private void enterFullScreenMode() {
        Activity activity = getActivity();
        if (activity != null) {
            int flag = activity.getWindow().getAttributes().flags;
            // Read before adding the flag; otherwise it would always appear to be set.
            isFullScreenOriginal = (flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void exitFullScreenMode() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onDestroy() {
        if (!isFullScreenOriginal) {
            exitFullScreenMode();
        }
        super.onDestroy();
    }

    /**
     * Builds each page from a layout holding a PhotoView, a progress bar and a thumbnail view,
     * then starts loading that page's image.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            if (imageList != null && imageList.size() > 0) {
                return imageList.size();
            } else {
                // Returns 0 when both lists are empty, so the pager shows no pages.
                return mediaList.size();
            }
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(getActivity(), R.layout.album_photo_one_show_item, null);
            final PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
            final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb);
            final ImageView thumbnailImageView = (ImageView) view.findViewById(R.id.thumbnail_image_view);
            String path;
            if (imageList != null && imageList.size() > 0) {
                path = String.format("file://%s", imageList.get(position));
                if (imageList.get(position).contains("http://") || imageList.get(position).contains("https://") || imageList.get(position).contains("file://")) {
                    path = imageList.get(position);
                }
            } else {
                path = mediaList.get(position).getImageUrl();
            }
            // The progress bar shows and the photo view goes transparent until a load listener
            // changes them.
            pb.setVisibility(View.VISIBLE);
            photoView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            final String imgUrl = path;
            // The object is not stored; its constructor starts the loads, and their listeners hold
            // the views.
            new SmoothShowImage(getActivity(), mThumbnailSuffix, imgUrl, pb, photoView, thumbnailImageView, mThumbnailWidth, mThumbnailHeight);
            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    savePic(imgUrl);
                    // Returning false leaves the long press unconsumed after the save sheet opens.
                    return false;
                }
            });
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // Closes the preview by popping the back stack before notifying the host. Any
                    // exception, such as one from getActivity() returning null once detached, is
                    // only printed.
                    try {
                        getActivity().getSupportFragmentManager().popBackStack();
                        if (mOnExitPreview != null) {
                            mOnExitPreview.onExit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the
            // current views.
            return POSITION_NONE;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        index = position;
        mIndicatorView.setIndex(index);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Each instance serves one page. The two flags link the thumbnail listener to the full-image
     * listener: the thumbnail only stays visible if it arrives from the memory cache before the
     * full image has loaded.
     */
    private class SmoothShowImage {

        private boolean thumbnailHasShown = false;
        private boolean originalHasShown = false;


        SmoothShowImage(Context context, final String thumbnailSuffix, final String imagePath, final View progressBar, final PhotoView photoView, final ImageView thumbnailView, final float thumbnailWidth, final float thumbnailHeight) {
            // A null context, for example while detached, skips loading and leaves the progress
            // bar showing.
            if (context == null) {
                return;
            }

            if (thumbnailSuffix == null || "".equals(thumbnailSuffix)) {
                // 没有提供缩略图后缀，按一般方式加载图片
                normalLoad(context, imagePath, progressBar, photoView);
                return;
            }

            // Any exception thrown while setting up the smooth load falls back to a plain load of
            // the same path.
            try {
                smoothShow(context, thumbnailSuffix, imagePath, progressBar, photoView, thumbnailView, thumbnailWidth, thumbnailHeight);
            } catch (Exception e) {
                e.printStackTrace();
                normalLoad(context, imagePath, progressBar, photoView);
            }
        }

        /**
         * Here thumbnailPath arrives as the suffix and becomes the full thumbnail URL. The
         * thumbnail request only runs if both sizes are positive and the path contains "!". The
         * full image always loads.
         */
        private void smoothShow(Context context, String thumbnailPath, final String imagePath, final View progressBar, final PhotoView photoView, final ImageView thumbnailView, float thumbnailWidth, float thumbnailHeight) {
            // 先尝试显示对应的预览图
            if (thumbnailWidth > 0 && thumbnailHeight > 0 && imagePath.contains("!")) {
                // Replaces everything from the first "!" with the suffix; for example "a.jpg!big"
                // with suffix "!small" gives "a.jpg!small".
                thumbnailPath = imagePath.substring(0, imagePath.indexOf("!")) + thumbnailPath;

                // The thumbnail view is sized to the given pixels and centred, so its width later
                // sets the starting scale of the full image.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        (int) thumbnailWidth, (int) thumbnailHeight);
                layoutParams.gravity = Gravity.CENTER;
                thumbnailView.setLayoutParams(layoutParams);

                DrawableRequestBuilder<String> builder = Glide.with(context).load(thumbnailPath).dontAnimate();
                (mIsFitCenter ? builder.fitCenter() : builder.centerCrop()).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The thumbnail counts as shown only if it came from the memory cache and
                        // the full image has not loaded yet. A slower thumbnail is kept invisible
                        // so it cannot cover the full image.
                        thumbnailHasShown = isFromMemoryCache && !originalHasShown;
                        thumbnailView.setVisibility(thumbnailHasShown ? View.VISIBLE : View.INVISIBLE);
                        // Returning false lets Glide put the thumbnail into the view.
                        return false;
                    }
                }).into(thumbnailView);
            }

            // 加载原图
            Glide.with(context).load(imagePath).asBitmap().dontAnimate().listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    // Marking the original as done stops a later thumbnail result from becoming
                    // visible over the failed page.
                    originalHasShown = true;
                    progressBar.setVisibility(View.INVISIBLE);
                    if (thumbnailHasShown) {
                        photoView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                    } else {
                        thumbnailView.setVisibility(View.INVISIBLE);
                        photoView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                    toast4Thumbnail("无法加载图片");
                    // Returning true stops Glide from setting its own error image over the
                    // transparent drawable.
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    originalHasShown = true;
                    // The animation only runs when the full image was not in the memory cache and
                    // a thumbnail is on screen. A cached full image is simply shown.
                    if (!isFromMemoryCache && thumbnailHasShown) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The view is disabled during the animation so touch gestures cannot
                            // act on a view that is still scaling; the end action re-enables it,
                            // and both steps are limited to Jelly Bean and later.
                            photoView.setEnabled(false);
                        }

                        photoView.setVisibility(View.INVISIBLE);
                        // The bitmap is set while the view is invisible so it has its size before
                        // the scale is measured.
                        photoView.setImageBitmap(resource);

                        photoView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Starts at the size ratio of thumbnail to full view; for example
                                // 270 / 1080 gives 0.25, which then grows to 1 over 115 ms. The
                                // run is posted 500 ms later on the view.
                                float scale = (float) thumbnailView.getWidth() / (float) photoView.getWidth();
                                photoView.setScaleX(scale);
                                photoView.setScaleY(scale);

                                progressBar.setVisibility(View.INVISIBLE);
                                thumbnailView.setVisibility(View.INVISIBLE);
                                photoView.setVisibility(View.VISIBLE);

                                ViewPropertyAnimator animator = photoView.animate().scaleX(1).scaleY(1).setDuration(115);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    animator.withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            photoView.setEnabled(true);
                                        }
                                    });
                                }
                                animator.start();
                            }
                        }, 500);
                        // 图片已自行设置，跳过 Glide 的默认处理
                        return true;
                    } else {
                        // In all other cases the thumbnail and progress bar are hidden, and
                        // returning false lets Glide set the bitmap into photoView.
                        progressBar.setVisibility(View.INVISIBLE);
                        thumbnailView.setVisibility(View.INVISIBLE);
                    }
                    return false;
                }
            }).into(photoView);
        }

        /**
         * Loads with centerCrop into a SimpleTarget, so the bitmap is set by the target callback
         * instead of by Glide's view handling.
         */
        private void normalLoad(Context context, final String imagePath, final View progressBar, final PhotoView photoView) {
            Glide.with(context).load(imagePath).asBitmap().dontAnimate().centerCrop().listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    // On failure the progress bar is removed from layout (GONE) and a short toast
                    // appears; returning true stops Glide's own error handling.
                    progressBar.setVisibility(View.GONE);
                    photoView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                    toast("加载失败");
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            }).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    progressBar.setVisibility(View.GONE);
                    photoView.setImageBitmap(resource);
                }
            });
        }
    }

    /**
     * Opens a bottom sheet with one "save" action. Choosing it loads the same URL again as a
     * bitmap and writes it under a timestamped name such as "Lark_123.jpg".
     */
    private void savePic(final String imageUrl) {
        CustomBottomSheetDialog dialog = new CustomBottomSheetDialog(getActivity());
        dialog.addAction(new ActionItem(null, "保存图片", "#2d2d37"));
        dialog.setOnItemClickListener(new CustomBottomSheetDialog.OnItemOnClickListener() {
            @Override
            public void onItemClick(ActionItem item, int position) {
                Glide.with(getActivity())
                        .load(imageUrl)
                        .asBitmap()
                        .dontAnimate()
                        .centerCrop()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // Posts the save to the Handler of the thread delivering the Glide
                                // callback instead of running it inside that callback.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String path = ImageUtils.saveBitmap(getActivity(), resource, String.format("Lark_%s.jpg", String.valueOf(System.currentTimeMillis())));
                                        // An empty or null path from saveBitmap counts as a failed
                                        // save.
                                        if (!TextUtils.isEmpty(path)) {
                                            toast("保存成功");
                                        } else {
                                            toast("保存失败");
                                        }
                                    }
                                });
                            }
                        });
            }
        });
        dialog.showDialog();
    }
    /**
     * The toast is built from the application context. If the fragment is detached, getActivity()
     * returns null, and the resulting exception is caught and printed, so no toast shows.
     */
    private void toast(String string) {
        try {
            if (mToast == null) {
                mToast = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
            }
            mToast.setText(string);
            mToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toast4Thumbnail(String string) {
        try {
            if (mToast4Thumbnail == null) {
                mToast4Thumbnail = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
            }
            // Gravity is set again on each call, so every thumbnail-path message appears in the
            // centre of the screen.
            mToast4Thumbnail.setGravity(Gravity.CENTER, 0, 0);
            mToast4Thumbnail.setText(string);
            mToast4Thumbnail.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
