package com.evdavan.lh.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.evdavan.lh.R;
import com.evdavan.lh.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        initStatusBar();
        mClipImageLayout = (ClipImageLayout) findViewById(R.id.clip_image_layout);
        mClipImageLayout.setScale(getIntent().getDoubleExtra(SCALE, 1.0));
        mClipImageLayout.setImageBitmap(decodeImage(getIntent().getStringExtra(IMAGE_PATH)));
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
                Bitmap bitmap = mClipImageLayout.clip();
                File file = new File(getCacheDir(), "crop_image.jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    setResult(RESULT_OK, new Intent().putExtra("crop_image", file.getAbsolutePath()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finish();
                break;
        }
    }

    /**
     * Decodes the image halved (by inSampleSize) as long as its longer side stays at least the
     * screen's longer side.
     */
    private Bitmap decodeImage(String path) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imageSide = Math.max(options.outWidth, options.outHeight);
        int screenSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int sampleSize = 1;
        while (imageSide / (sampleSize * 2) >= screenSide) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
