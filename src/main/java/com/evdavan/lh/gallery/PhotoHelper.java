/*
 * Static state shared by the gallery screens: intent keys and values for opening the preview, the
 * selection limit, the open folder's images and the selected paths in pick order. recycle empties
 * both lists, and the preview calls it after a confirmed finish.
 */
package com.evdavan.lh.gallery;

import com.evdavan.lh.utils.ImageResizer;

import java.util.LinkedList;

class PhotoHelper {

    static final String FROM_WHERE = "fromWhere";
    static final int FROM_GRID_VIEW = 1; // 1--从gridview跳转到preview
    static final int FROM_PREVIEW_BTN = 2; // 2--从预览按钮跳转到preview(gridview的预览按钮)

    static final String CURRENT_POSITION = "currentPosition";
    /**
     * Selection limit the preview checks before adding; it is not set in this class.
     */
    public static int maxNum;
    static LinkedList<String> mSelectedImageList = new LinkedList<>();

    static LinkedList<String> mPicListInOneFolder = new LinkedList<>();
    static ImageResizer imageResizer = new ImageResizer();

    static void recycle() {
        PhotoHelper.mSelectedImageList.clear();
        PhotoHelper.mPicListInOneFolder.clear();
    }

    //展示原图的标签是否需要显示
    static final String SHOW_ORIGINAL_PIC = "idNeedOriginalPic";
    static final int DONT_SHOW_ORIGINAL_PIC = 0;

    //设置原图按钮是否被点击了,在intent中传回的标签
    static final String ORIGINAL_BTN_IS_CHECK = "original_btn_is_check";


}
