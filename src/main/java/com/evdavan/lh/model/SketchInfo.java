/*
 * Carries a video sketch through its publish flow: tags, local and remote image and video
 * locations, upload and user tokens, category, title and state. It is flattened into a Parcel by
 * writeToParcel and rebuilt by the protected Parcel constructor through CREATOR, so the two must
 * list fields in exactly the same order and with the same types.
 */
package com.evdavan.lh.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 视频速写数据bean
 */

public class SketchInfo extends BaseInfo {

    public List<PublishTagInfo> tagInfos;
    public String imagePath;
    public String imageUrl;
    public String videoPath;
    public String videoUrl;
    public String videoMime;
    public long videoSize;
    public long videoDuration;
    public String uploadToken;
    public String userToken;
    public long updateTime;
    public int state;
    public String videoName;
    public String catId;//上传时需要的字段分类
    public String catName;//分类名称
    public String title;//视频名称
    public String filename;//文件名
    public String filepath;//文件上传路径
    public String oriFileMD5;//文件md5值

    /**
     * Leaves every field at its default, with null references and zero numbers.
     */
    public SketchInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * filename and filepath are not written, so they come back null after a parcel round trip;
     * adding a field means appending it here and reading it at the same position in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.oriFileMD5);
        dest.writeString(this.title);
        dest.writeString(this.catId);
        dest.writeString(this.catName);
        // A null list is written as a length marker of -1, which createTypedArrayList turns back
        // into null.
        dest.writeTypedList(this.tagInfos);
        dest.writeString(this.imagePath);
        dest.writeString(this.imageUrl);
        dest.writeString(this.videoName);
        dest.writeString(this.videoPath);
        dest.writeString(this.videoUrl);
        dest.writeString(this.videoMime);
        dest.writeLong(this.videoSize);
        dest.writeLong(this.videoDuration);
        dest.writeString(this.uploadToken);
        dest.writeString(this.userToken);
        dest.writeLong(this.updateTime);
        dest.writeInt(this.state);
    }

    /**
     * Each read consumes the next value, so moving any line here without the matching write shifts
     * every later field.
     */
    protected SketchInfo(Parcel in) {
        this.oriFileMD5 = in.readString();
        this.title = in.readString();
        this.catId = in.readString();
        this.catName = in.readString();
        this.tagInfos = in.createTypedArrayList(PublishTagInfo.CREATOR);
        this.imagePath = in.readString();
        this.imageUrl = in.readString();
        this.videoName = in.readString();
        this.videoPath = in.readString();
        this.videoUrl = in.readString();
        this.videoMime = in.readString();
        this.videoSize = in.readLong();
        this.videoDuration = in.readLong();
        this.uploadToken = in.readString();
        this.userToken = in.readString();
        this.updateTime = in.readLong();
        this.state = in.readInt();
    }

    public static final Parcelable.Creator<SketchInfo> CREATOR = new Parcelable.Creator<SketchInfo>() {
        @Override
        public SketchInfo createFromParcel(Parcel source) {
            return new SketchInfo(source);
        }

        @Override
        public SketchInfo[] newArray(int size) {
            return new SketchInfo[size];
        }
    };
}
