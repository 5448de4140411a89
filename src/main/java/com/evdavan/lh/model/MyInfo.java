package com.evdavan.lh.model;

import java.io.Serializable;

/**
 * The signed-in user, as in the "user" object of the login reply. birthday is in milliseconds.
 */
public class MyInfo implements Serializable {

    private int userID;
    private String nick;
    private String avatar;
    private int gender;
    private long birthday;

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
}
