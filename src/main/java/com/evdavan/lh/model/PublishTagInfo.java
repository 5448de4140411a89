/*
 * Carries one publishable tag and lets it travel in a Parcel. writeToParcel and the Parcel
 * constructor must handle id, title and then choosen in the same order, because a Parcel is read
 * back by position, not by name.
 */
package com.evdavan.lh.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag of a category (the "tags" of a category in /category/list) that a video can be published
 * with; choosen marks the tags the user picked.
 */
public class PublishTagInfo implements Parcelable {

    private String id;
    private String title;
    private boolean choosen;

    public PublishTagInfo() {
    }

    /**
     * Mind the argument order: title comes before id here, the reverse of the field order.
     */
    public PublishTagInfo(String title, String id, boolean choosen) {
        this.title = title;
        this.id = id;
        this.choosen = choosen;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChoosen() {
        return choosen;
    }

    public void setChoosen(boolean choosen) {
        this.choosen = choosen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        // The boolean travels as one byte, 1 or 0, and the reader takes any non-zero byte as true.
        dest.writeByte(this.choosen ? (byte) 1 : (byte) 0);
    }

    protected PublishTagInfo(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.choosen = in.readByte() != 0;
    }

    /**
     * Android finds this static CREATOR field to rebuild tags from a Parcel, and it uses newArray
     * for arrays of them.
     */
    public static final Parcelable.Creator<PublishTagInfo> CREATOR = new Parcelable.Creator<PublishTagInfo>() {
        @Override
        public PublishTagInfo createFromParcel(Parcel source) {
            return new PublishTagInfo(source);
        }

        @Override
        public PublishTagInfo[] newArray(int size) {
            return new PublishTagInfo[size];
        }
    };
}
