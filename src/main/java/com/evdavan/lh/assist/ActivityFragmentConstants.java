/*
 * Holds shared constants: @IdRes ids for the home and me fragments, and a key for the home search
 * keyword.
 */
package com.evdavan.lh.assist;

import android.support.annotation.IdRes;

/**
 * Activity和fragment之间数据交换常量
 */
public class ActivityFragmentConstants {
    //fragment的标志id
    @IdRes
    public static final int FRAGMENT_HOME = 100;
    @IdRes
    public static final int FRAGMENT_ME = 101;

    //首页fragment输入搜索关键词
    public static final String HOME_FRAGMENT_SEARCH_KEY = "home_fragment_search_key";
}
