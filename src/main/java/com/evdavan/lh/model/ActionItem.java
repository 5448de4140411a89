/*
 * Describes one entry shown with an icon and a title, plus an optional text color; the five
 * constructors accept either ready objects or resource ids, which are resolved through the
 * Context's resources when the object is built.
 */
package com.evdavan.lh.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ActionItem {

	// 定义图片 对象
	public Drawable mDrawable;
	// 定义文本对象
	public String mTitle;
	public String color;

	public  ActionItem(Drawable drawable, String title){
		this.mDrawable=drawable;
		this.mTitle = title;

	}

	//自定义文本字体颜色，在原来基础上增加了颜色
	public  ActionItem(Drawable drawable, String title,String color){
		this.mDrawable=drawable;
		this.mTitle = title;
		this.color = color;
	}
	public ActionItem(Context context, int titleId, int drawableId) {
		mTitle = context.getResources().getString(titleId);
		mDrawable = context.getResources().getDrawable(drawableId);
	}

	// 设置文本对象和 图片对象
	public ActionItem(Context context, String title, int drawableId) {
		mTitle = title;
		// A drawableId of 0 skips the lookup and leaves mDrawable null, giving a text-only entry.
		if (drawableId != 0)
			mDrawable = context.getResources().getDrawable(drawableId);
	}

	// 设置文本、以及文本颜色 对象和 图片对象
	public ActionItem(Context context, String title, int drawableId, String color) {
		mTitle = title;
		if (drawableId != 0)
			mDrawable = context.getResources().getDrawable(drawableId);
		this.color = color;
	}

	public String getmTitle() {
		return mTitle;
	}

}
