package com.evdavan.lh.model;

import java.io.Serializable;

/**
 * A user's profile: the whole /user/info reply, and the "user" of a video. gender 1 is male;
 * birthday is in milliseconds.
 */
public class UserInfo implements Serializable {

    private int userID;
    private String nick;
    private String avatar;
    private int gender;
    private long birthday;
    private int age;
    private int followingCount;
    private int followerCount;

    public int getUserID() {
        return userID;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getGender() {
        return gender;
    }

    public long getBirthday() {
        return birthday;
    }

    public int getAge() {
        return age;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }
}
