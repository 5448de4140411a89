/*
 * Plain record of one playable video, holding its title, local file path, image and download
 * addresses, type, a voice flag, duration text and size. It extends LitePal's DataSupport, so
 * instances can be saved and queried through that library, and it is Serializable so it can be
 * passed whole. Every field is private and reached only through a matching getter and setter, with
 * no checks.
 */
package com.evdavan.lh.model;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

public class PlayInfo extends DataSupport implements Serializable {

    private long id;
    private String title;
    private String filePath;
    private String imgurl;
    private String downrl;
    private int videoType;
    private int voice;
    /**
     * Size is kept twice, as display text here and as a number in sdSize, and the setters do not
     * keep the two in step.
     */
    private String size;
    private long sdSize;
    private String timelong;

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
}
