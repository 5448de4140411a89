package com.evdavan.lh.model;

import java.io.Serializable;

/**
 * The user of a follower or following row (the "user" of a friendship). gender 1 is male.
 */
public class UserBean implements Serializable {

    private int userID;
    private String nick;
    private String avatar;
    private int gender;
    private int age;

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

    public int getAge() {
        return age;
    }
}
