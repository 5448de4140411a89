/*
 * Shows one image from the "image" extra and offers two actions through a full-screen popup: save
 * the image to shared storage, or replace the user's avatar. Saving downloads the URL on a worker
 * thread, hands the decoded bitmap to the main thread through handler, and writes it as a JPEG.
 * Replacing goes through the gallery picker, then the clip screen, then posts a HeadRefreshEvent
 * carrying the cropped file path on EventBus and closes.
 */
package com.evdavan.lh.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdavan.lh.R;
import com.evdavan.lh.event.HeadRefreshEvent;
import com.evdavan.lh.gallery.ClipImageActivity;
import com.evdavan.lh.gallery.GalleryActivity;
import com.evdavan.lh.utils.AbToastUtil;
import com.evdavan.lh.utils.MPermissionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ImagePreviewActivity extends BaseActivity {
    private PopupWindow mPopupWindow;
    /**
     * Written by the download thread and read by handler after its message arrives. It is null
     * when the download or decode failed.
     */
    private Bitmap mBitmap;
    private String mImage;
    private ImageView mImageView;
    /**
     * Request codes that onActivityResult uses to tell the picker result from the crop result.
     */
    private static final int GALLERY_AVATAR = 10000;
    private static final int GALLERY_AVATAR_CLIP = 10001;
    private String avatarUrl;
    private Bitmap mBtiAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        initStatusBar();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mImage = (String) extras.get("image");
        }
        initView();
    }

    private void initView() {
        mImageView = (ImageView) findViewById(R.id.image);
        Glide.with(this).load(mImage).into(mImageView);
        findViewById(R.id.iv_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelect();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showSelect() {
        View popupView = getLayoutInflater().inflate(R.layout.choose_popupwindow, null);
        TextView tv_phone = (TextView) popupView.findViewById(R.id.tv_phone);
        TextView tv_save = (TextView) popupView.findViewById(R.id.tv_save);
        // A focusable popup that covers the whole window. A tap on its root view, outside the two
        // options, dismisses it.
        mPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A background is set so the popup receives outside touches; the drawable itself holds no
        // bitmap.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        tv_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeImage();
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePic();
            }
        });
    }

    private void savePic() {
        // Each tap starts a new thread, so repeated taps run several downloads, and each one posts
        // its own message.
        new Thread(networkTask).start();
    }
    Runnable networkTask = new Runnable() {

        @Override
        public void run() {
            // 在这里进行 http request.网络请求相关操作
            mBitmap = null;
            try {
                // mImage must be a URL here. On a malformed URL or an IO error, mBitmap stays null
                // and savePicture returns without any message to the user.
                URL url = new URL(mImage);
                URLConnection conn = url.openConnection();
                InputStream in = conn.getInputStream();
                mBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The message is sent on every path, so control always returns to the main thread.
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, the main
     * thread. That lets savePicture show toasts and dismiss the popup.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            savePicture(mBitmap);
        }

    };

    /**
     * 存储图片到本地
     */
    public void savePicture(Bitmap bitmap) {
        // the download may have failed
        if (bitmap == null) {
            return;
        }

        // A fixed file name at the root of external storage, so every save overwrites the previous
        // one.
        String imageName = Environment.getExternalStorageDirectory() + "/car.jpg";
        File file = new File(imageName);
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            try {
                // JPEG at quality 100, the highest setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                // The stream is closed in finally, even when compress or flush throws.
                out.close();
            }
            Uri uri = Uri.fromFile(file);
            // Asks the media scanner to index the new file so gallery apps can list it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            AbToastUtil.showToast(this, "保存成功");
            // The popup is dismissed only on success; after a failure toast it stays open.
            mPopupWindow.dismiss();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AbToastUtil.showToast(this, "保存失败");
        } catch (IOException e) {
            e.printStackTrace();
            AbToastUtil.showToast(this, "保存失败");
        }
    }

    private void changeImage() {
        // From Marshmallow on, read-storage permission is requested at runtime before the picker
        // opens. Earlier versions open it directly.
        if (MPermissionUtils.isOverMarshmallow()) {
            MPermissionUtils.requestPermissionsResult(ImagePreviewActivity.this, 1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    new MPermissionUtils.OnPermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            // maxNum 1 limits the picker to a single image.
                            startActivityForResult(new Intent(ImagePreviewActivity.this, GalleryActivity.class).putExtra("maxNum", 1), GALLERY_AVATAR);
                        }

                        @Override
                        public void onPermissionDenied() {
                            MPermissionUtils.showTipsDialog(ImagePreviewActivity.this);
                        }
                    });
        } else {
            startActivityForResult(new Intent(ImagePreviewActivity.this, GalleryActivity.class).putExtra("maxNum", 1), GALLERY_AVATAR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data, such as a cancelled pick, returns before any extras are read.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case GALLERY_AVATAR:
                ArrayList<String> imageUrls = data.getStringArrayListExtra("imageList");
                // The first picked path is kept so it can serve as the fallback if the crop step
                // returns no path.
                avatarUrl = imageUrls.get(0);
                // The crop screen gets the picked path and GALLERY_AVATAR_CLIP, so its result
                // comes back to the second case below.
                ClipImageActivity.startActivity(ImagePreviewActivity.this, avatarUrl, GALLERY_AVATAR_CLIP, 1.0d);
                break;
            case GALLERY_AVATAR_CLIP:
                // Uses "crop_image" when it is present. Example: if the crop returns an empty
                // string, the picked path from the previous step is posted instead.
                avatarUrl = TextUtils.isEmpty(data.getStringExtra("crop_image")) ? avatarUrl : data.getStringExtra("crop_image");
                mBtiAvatar = BitmapFactory.decodeFile(avatarUrl);
                HeadRefreshEvent headRefreshEvent = new HeadRefreshEvent();
                headRefreshEvent.setIcon(avatarUrl);
                // Listeners receive the new avatar path through EventBus, and this screen then
                // closes.
                EventBus.getDefault().post(headRefreshEvent);
                finish();
                break;
        }

    }
}
