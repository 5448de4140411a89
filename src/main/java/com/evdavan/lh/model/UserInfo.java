package com.evdavan.lh.model;

/**
 * A user's profile: the whole /user/info reply, and the "user" of a video. gender 1 is male;
 * birthday is in milliseconds.
 */
public class UserInfo extends UserBean {
    private int followingCount;
    private int followerCount;

    public int getFollowingCount() {
        return followingCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }
}
