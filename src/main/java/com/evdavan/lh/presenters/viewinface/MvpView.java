/*
 * Common supertype of DanMuView, LoginView and the other view interfaces.
 */
package com.evdavan.lh.presenters.viewinface;

public interface MvpView {
    //所有view的最高级别的view interface,不需要写任何方法,只定义几个空的interface作为类型使用
}
