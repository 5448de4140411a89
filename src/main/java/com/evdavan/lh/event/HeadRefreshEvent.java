package com.evdavan.lh.event;

/**
 * 头像已更换: icon is the path of the new local image.
 */
public class HeadRefreshEvent {
    private String icon;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
