/*
 * Record of one video like PlayInfo, adding a numeric status, a list of CommentInfo entries and a
 * UserInfo. It extends LitePal's DataSupport for storage and is Serializable. Most members are
 * plain accessors; hasVoice turns the voice flag into display text and toString prints the scalar
 * fields.
 */
package com.evdavan.lh.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class VideoInfo extends DataSupport implements Serializable {

    private long id;
    private String title;
    private String filePath;
    private String imgurl;
    private String downrl;
    private int videoType;
    private int voice;
    private String size;
    private int status;
    private long sdSize;
    private String timelong;
    /**
     * Starts as an empty list, so getComments returns a non-null list until setComments replaces
     * it, possibly with null.
     */
    private List<CommentInfo> comments = new ArrayList<>();
    /**
     * user is a UserInfo here, while FriendshipInfo holds a UserBean for its user.
     */
    private UserInfo user;

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public List<CommentInfo> getComments() {
        return comments;
    }

    public void setComments(List<CommentInfo> comments) {
        this.comments = comments;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public long getSdSize() {
        return sdSize;
    }

    public void setSdSize(long sdSize) {
        this.sdSize = sdSize;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getDownrl() {
        return downrl;
    }

    public void setDownrl(String downrl) {
        this.downrl = downrl;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public int getVoice() {
        return voice;
    }

    public void setVoice(int voice) {
        this.voice = voice;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTimelong() {
        return timelong;
    }

    public void setTimelong(String timelong) {
        this.timelong = timelong;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Only a voice value of exactly 1 yields "有"; 0, 2 or any other value yields "无".
     */
    public String hasVoice(){
        return 1 == voice ? "有" : "无";
    }

    @Override
    public String toString() {
        // status, comments and user are left out of this text, so two objects that differ only
        // there print the same.
        return "VideoInfo{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", filePath='" + filePath + '\'' +
                ", imgurl='" + imgurl + '\'' +
                ", downrl='" + downrl + '\'' +
                ", videoType=" + videoType +
                ", voice=" + voice +
                ", size='" + size + '\'' +
                ", sdSize=" + sdSize +
                ", timelong='" + timelong + '\'' +
                '}';
    }
}
