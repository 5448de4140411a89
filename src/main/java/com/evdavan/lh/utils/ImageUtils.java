package com.evdavan.lh.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.evdavan.lh.framework.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Loads the image at url into the view as a circle, showing placeholder until it is there (and
     * when there is none).
     */
    public static void loadCircleImage(final Context context, String url, int placeholder, final ImageView imageView) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(placeholder)
                .centerCrop()
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * The file path of a media image Uri, or null if it has none.
     */
    public static String getAbsoluteImagePath(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Saves a picture the user keeps into the app's pictures folder; the file path, or null if it
     * was not saved.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String fileName) {
        return saveBitmap(bitmap, new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName));
    }

    /**
     * Saves a picture the app made (a video cover) into the app's image folder; the file path, or
     * null if there is no bitmap or it was not saved.
     */
    public static String saveBitmap(Bitmap bitmap, String fileName) {
        return saveBitmap(bitmap, new File(new File(AppConfig.getInstance().getRootDir(), "image"), fileName));
    }

    public static String saveBitmap(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return null;
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
