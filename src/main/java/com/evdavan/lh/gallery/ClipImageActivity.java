/*
 * Starts for a result with an image path and a frame ratio, and loads the image into
 * ClipImageLayout, sized against the screen. On confirm it clips the frame, saves the clip to the
 * cache, returns the saved path and finishes.
 */
package com.evdavan.lh.gallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.evdavan.lh.R;
import com.evdavan.lh.activity.BaseActivity;
import com.evdavan.lh.utils.BitmapUtils;
import com.evdavan.lh.utils.ImageUtils;

import java.io.File;

/**
 * Crops an image with ClipImageLayout. The cropped image is saved to a file whose path goes back
 * to the caller as the "crop_image" extra; cancelling returns no data.
 */
public class ClipImageActivity extends BaseActivity {

    private static final String IMAGE_PATH = "imagePath";
    private static final String SCALE = "scale";

    private ClipImageLayout mClipImageLayout;

    /**
     * @param scale height / width of the crop frame (1.0 is a square)
     */
    public static void startActivity(Activity activity, String imagePath, int requestCode, double scale) {
        Intent intent = new Intent(activity, ClipImageActivity.class);
        intent.putExtra(IMAGE_PATH, imagePath);
        intent.putExtra(SCALE, scale);
        // The caller's onActivityResult gets this requestCode, with RESULT_OK and the crop_image
        // extra on success, or no data when cancelled or when saving gave no path.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        initStatusBar();
        mClipImageLayout = (ClipImageLayout) findViewById(R.id.clip_image_layout);
        // A missing extra falls back to 1.0, a square frame.
        mClipImageLayout.setScale(getIntent().getDoubleExtra(SCALE, 1.0));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mClipImageLayout.setImageBitmap(BitmapUtils.getFitSampleBitmap(getIntent().getStringExtra(IMAGE_PATH), metrics.widthPixels, metrics.heightPixels));
        // Both buttons go to onClick below, with this activity as the listener.
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_confirm:
                // The File is the same name in the internal cache every time, so each crop is
                // written to the same path.
                String path = ImageUtils.saveBitmap(mClipImageLayout.clip(), new File(getCacheDir(), "crop_image.jpg"));
                // A null path leaves the result unset, so the caller sees RESULT_CANCELED as if
                // the user had cancelled.
                if (path != null) {
                    setResult(RESULT_OK, new Intent().putExtra("crop_image", path));
                }
                finish();
                break;
        }
    }
}
