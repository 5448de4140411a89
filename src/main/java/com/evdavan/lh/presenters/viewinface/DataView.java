/*
 * Receives an already parsed list whose element type is left open.
 */
package com.evdavan.lh.presenters.viewinface;

import java.util.ArrayList;

/**
 * 通用带Result的Json获取的view
 */
public interface DataView extends MvpView{
    void onDataList(ArrayList<?> datas);
}
