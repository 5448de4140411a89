package com.evdavan.lh.model;

/**
 * The user of a follower or following row (the "user" of a friendship). gender 1 is male.
 */
public class UserBean extends MyInfo {
    private int age;

    public int getAge() {
        return age;
    }
}
