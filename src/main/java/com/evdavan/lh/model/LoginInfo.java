/*
 * Holds the values of a QQ sign-in in plain getter and setter pairs with no checks, so a field
 * never set stays null, or 0 for gender.
 */
package com.evdavan.lh.model;

/**
 * What the QQ sign-in hands back, sent on to the server's login.
 */
public class LoginInfo {

    /**
     * The accessor names copy the underscored field names, so renaming a field means renaming its
     * getter and setter too.
     */
    private String access_token;
    private String openid;
    private String screen_name;
    private String profile_image_url;
    private int gender;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }

    public void setProfile_image_url(String profile_image_url) {
        this.profile_image_url = profile_image_url;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
