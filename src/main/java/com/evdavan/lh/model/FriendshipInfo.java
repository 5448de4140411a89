/*
 * Serializable record of one friendship: its creation time, an integer friendship value and the
 * related UserBean.
 */
package com.evdavan.lh.model;

import java.io.Serializable;

public class FriendshipInfo implements Serializable {


    private long createTime;
    private int friendship;

    private UserBean user;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getFriendship() {
        return friendship;
    }

    public void setFriendship(int friendship) {
        this.friendship = friendship;
    }

    /**
     * Returns the user field under the accessor name userInfo.
     */
    public UserBean getUserInfo() {
        return user;
    }

    public void setUserInfo(UserBean userInfo) {
        this.user = userInfo;
    }
}
