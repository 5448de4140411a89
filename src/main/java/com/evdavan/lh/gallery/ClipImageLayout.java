/*
 * Stacks a zoomable image view under a clip border view, both filling this layout, and keeps the
 * two in step. Scale and horizontal padding are always pushed to both children together, and clip
 * hands back the bitmap that the zoom view cuts. The scale starts from the clipScale styled
 * attribute, which defaults to 1.0.
 */
package com.evdavan.lh.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evdavan.lh.R;

/**
 * 剪切图片control
 *
 */
public class ClipImageLayout extends RelativeLayout {
	private ClipZoomImageView mZoomImageView;
	private ClipImageBorderView mClipImageView;
	/**
	 * Mirrors the scale last given to both children; the constructor first sets it from clipScale.
	 */
	private double scale = 1.0;

	public double getScale() {
		return scale;
	}

	/**
	 * Both children get the same value so the border and the image stay aligned.
	 */
	public void setScale(double scale) {
		this.scale = scale;
		mClipImageView.setScale(scale);
		mZoomImageView.setScale(scale);
	}

	/**
	 * 这里测试，直接手动写了padding值，可以写个attrs文件，在使用时进行设置
	 */
	private int mHorizontalPadding = 0;

	public ClipImageLayout(Context context) {
		this(context, null);
	}

	public ClipImageLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClipImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		// The typed array is read once and recycled right away, because only clipScale is needed
		// from it.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClipImageLayout, defStyle, 0);
		scale = a.getFloat(R.styleable.ClipImageLayout_clipScale,1.0f);
		a.recycle();
		mZoomImageView = new ClipZoomImageView(context);
		mClipImageView = new ClipImageBorderView(context);

		ViewGroup.LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// The zoom view is added first, so the border view draws on top of the image.
		this.addView(mZoomImageView, lp);
		this.addView(mClipImageView, lp);
		// 计算padding的px
		mHorizontalPadding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, mHorizontalPadding,
				getResources().getDisplayMetrics());
		// The constructor's value is in dp and is converted just above. With the default of 0 it
		// stays 0 px, while 20 dp on a 2.0-density screen would become 40 px.
		mZoomImageView.setHorizontalPadding(mHorizontalPadding);
		mClipImageView.setHorizontalPadding(mHorizontalPadding);
		mClipImageView.setScale(scale);
		mZoomImageView.setScale(scale);
	}

	public void setImageDrawable(Drawable drawable) {
		mZoomImageView.setImageDrawable(drawable);
	}

	public void setImageBitmap(Bitmap bitmap) {
		mZoomImageView.setImageBitmap(bitmap);
	}

	/**
	 * Unlike the constructor, this setter takes pixels and does no dp conversion.
	 */
	public void setHorizontalPadding(int mHorizontalPadding) {
		this.mHorizontalPadding = mHorizontalPadding;
		// Both child views must get the same padding so the border and the image stay aligned.
		mZoomImageView.setHorizontalPadding(mHorizontalPadding);
		mClipImageView.setHorizontalPadding(mHorizontalPadding);
	}

	/**
	 * 剪切图片，返回剪切后的bitmap对象
	 * 
	 * @return 剪切后的bitmap
	 */
	public Bitmap clip() {
		// The layout only forwards the call; the zoom view does the cutting.
		return mZoomImageView.clip();
	}

}
