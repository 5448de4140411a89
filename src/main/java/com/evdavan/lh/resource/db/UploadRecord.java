/*
 * Describes one video upload, both as a row of the ORMLite table lh_upload_record keyed by
 * oriFileMd5 and as a Parcelable that can travel in Android Parcels. Identity rests on oriFileMd5
 * alone: equals and hashCode use only that field, which lets UploadMemCache find or remove an
 * entry with a probe that carries just the key. clone copies every field into a new object.
 * writeToParcel and the Parcel constructor handle the fields in the same fixed order, and both
 * must keep that order when a field is added.
 */
package com.evdavan.lh.resource.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UploadRecord.TABLE)
public class UploadRecord implements Parcelable, Cloneable {

    /**
     * Column names for the table. Each field below passes its constant to DatabaseField, so these
     * strings, not the Java field names, are the stored names; for example, the key column is
     * oriFileMD5 while the field is oriFileMd5.
     */
    public static final String TABLE = "lh_upload_record";
    public static final String ORIFILEMD5 = "oriFileMD5";
    public static final String VIDEONAME = "videoName";
    public static final String VIDEOPATH = "videoPath";
    public static final String VIDEOURL = "videoUrl";
    public static final String VIDEOMIME = "videoMime";
    public static final String VIDEOSIZE = "videoSize";
    public static final String VIDEODURATION = "videoDuration";
    public static final String VIDEOKEY = "videoKey";
    public static final String UPLOADTOKEN = "uploadToken";
    public static final String STATE = "state";
    public static final String ERROR = "error";
    public static final String PAUSE = "pause";
    public static final String PROGRESS = "progress";
    public static final String TOTAL = "total";
    public static final String IMAGEPATH = "imagePath";
    public static final String IMAGEURL = "imageUrl";
    public static final String CATID = "catId";
    public static final String TAGIDS = "tagIds";
    public static final String RESID = "resId";
    public static final String RESERVE1 = "reserve1";
    public static final String RESERVE2 = "reserve2";
    public static final String RESERVE3 = "reserve3";
    public static final String RESERVE4 = "reserve4";
    public static final String RESERVE5 = "reserve5";
    public static final String RESERVE6 = "reserve6";

    /**
     * id = true makes this column the primary key, so the table holds one row per value.
     */
    @DatabaseField(columnName = ORIFILEMD5, id = true)
    public String oriFileMd5;
    @DatabaseField(columnName = VIDEONAME)
    public String videoName; //视频名称
    @DatabaseField(columnName = VIDEOPATH)
    public String videoPath; //视频原始地址
    @DatabaseField(columnName = VIDEOURL)
    public String videoUrl; //视频上传后地址
    @DatabaseField(columnName = VIDEOMIME)
    public String videoMime; //视频mime类型
    @DatabaseField(columnName = VIDEOSIZE)
    public long videoSize; //视频大小
    @DatabaseField(columnName = VIDEODURATION)
    public long videoDuration; //视频长度
    @DatabaseField(columnName = VIDEOKEY)
    public String videoKey;
    @DatabaseField(columnName = UPLOADTOKEN)
    public String uploadToken; //上传token
    @DatabaseField(columnName = STATE)
    public int state; //状态
    @DatabaseField(columnName = ERROR)
    public int error; //错误码
    @DatabaseField(columnName = PAUSE)
    public boolean pause;

    @DatabaseField(columnName = PROGRESS)
    public long progress; //当前进度
    @DatabaseField(columnName = TOTAL)
    public long total; //上传总量
    @DatabaseField(columnName = IMAGEPATH)
    public String imagePath; //视频封面路径
    @DatabaseField(columnName = IMAGEURL)
    public String imageUrl; //封面地址
    @DatabaseField(columnName = CATID)
    public String catId;
    @DatabaseField(columnName = TAGIDS)
    public String tagIds;
    @DatabaseField(columnName = RESID)
    public String resId;
    @DatabaseField(columnName = RESERVE1)
    public int reserve1;
    @DatabaseField(columnName = RESERVE2)
    public int reserve2;
    @DatabaseField(columnName = RESERVE3)
    public String reserve3;
    @DatabaseField(columnName = RESERVE4)
    public String reserve4;
    @DatabaseField(columnName = RESERVE5)
    public long reserve5;
    @DatabaseField(columnName = RESERVE6)
    public long reserve6;

    /**
     * error starts at -1 rather than the Java default of 0, and pause starts at false. The other
     * fields keep their defaults of 0, false or null.
     */
    public UploadRecord() {
        pause = false;
        error = -1;
    }

    /**
     * Reads in exactly the order writeToParcel writes; reading one field out of turn shifts every
     * later value. The early pause and error assignments are overwritten by the reads below.
     */
    protected UploadRecord(Parcel in) {
        pause = false;
        error = -1;
        oriFileMd5 = in.readString();
        videoName = in.readString();
        videoPath = in.readString();
        videoUrl = in.readString();
        videoMime = in.readString();
        videoSize = in.readLong();
        videoDuration = in.readLong();
        videoKey = in.readString();
        uploadToken = in.readString();
        state = in.readInt();
        error = in.readInt();
        pause = in.readByte() != 0;
        progress = in.readLong();
        total = in.readLong();
        imagePath = in.readString();
        imageUrl = in.readString();
        catId = in.readString();
        tagIds = in.readString();
        resId = in.readString();
        reserve1 = in.readInt();
        reserve2 = in.readInt();
        reserve3 = in.readString();
        reserve4 = in.readString();
        reserve5 = in.readLong();
        reserve6 = in.readLong();
    }

    /**
     * Android builds records from a Parcel through this field. newArray returns an array of the
     * requested size with every slot null.
     */
    public static final Parcelable.Creator<UploadRecord> CREATOR = new Parcelable.Creator<UploadRecord>() {
        @Override
        public UploadRecord createFromParcel(Parcel source) {
            return new UploadRecord(source);
        }

        @Override
        public UploadRecord[] newArray(int size) {
            return new UploadRecord[size];
        }
    };

    /**
     * Two records are equal when their oriFileMd5 values are equal or both null. Comparing
     * getClass keeps a subclass instance from equaling this class. Example: two records with key
     * "a" but different progress are equal, so List.indexOf finds the cached one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UploadRecord that = (UploadRecord) o;

        // Reads as: null key equals only a null key; otherwise String.equals decides.
        return !(oriFileMd5 != null ? !oriFileMd5.equals(that.oriFileMd5) : that.oriFileMd5 != null);

    }

    /**
     * Matches equals: equal keys give equal hashes, and a null key hashes to 0.
     */
    @Override
    public int hashCode() {
        return oriFileMd5 != null ? oriFileMd5.hashCode() : 0;
    }

    /**
     * Builds the copy through the no-argument constructor and copies all 25 fields instead of
     * calling Object.clone. The String fields are immutable, so sharing them between copies is
     * enough.
     */
    @Override
    public UploadRecord clone() {
        UploadRecord record = new UploadRecord();
        record.oriFileMd5 = oriFileMd5;
        record.videoName = videoName;
        record.videoPath = videoPath;
        record.videoUrl = videoUrl;
        record.videoMime = videoMime;
        record.videoSize = videoSize;
        record.videoDuration = videoDuration;
        record.videoKey = videoKey;
        record.uploadToken = uploadToken;
        record.state = state;
        record.error = error;
        record.pause = pause;
        record.progress = progress;
        record.total = total;
        record.imagePath = imagePath;
        record.imageUrl = imageUrl;
        record.catId = catId;
        record.tagIds = tagIds;
        record.resId = resId;
        record.reserve1 = reserve1;
        record.reserve2 = reserve2;
        record.reserve3 = reserve3;
        record.reserve4 = reserve4;
        record.reserve5 = reserve5;
        record.reserve6 = reserve6;
        return record;
    }


    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * pause goes out as one byte, 1 or 0. The Parcel constructor reads it back as true for any
     * nonzero byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.oriFileMd5);
        dest.writeString(this.videoName);
        dest.writeString(this.videoPath);
        dest.writeString(this.videoUrl);
        dest.writeString(this.videoMime);
        dest.writeLong(this.videoSize);
        dest.writeLong(this.videoDuration);
        dest.writeString(this.videoKey);
        dest.writeString(this.uploadToken);
        dest.writeInt(this.state);
        dest.writeInt(this.error);
        // A Parcel has no boolean write used here, so the flag is packed into a byte.
        dest.writeByte(this.pause ? (byte) 1 : (byte) 0);
        dest.writeLong(this.progress);
        dest.writeLong(this.total);
        dest.writeString(this.imagePath);
        dest.writeString(this.imageUrl);
        dest.writeString(this.catId);
        dest.writeString(this.tagIds);
        dest.writeString(this.resId);
        dest.writeInt(this.reserve1);
        dest.writeInt(this.reserve2);
        dest.writeString(this.reserve3);
        dest.writeString(this.reserve4);
        dest.writeLong(this.reserve5);
        dest.writeLong(this.reserve6);
    }

    /**
     * Lists every field, with string values in quotes. A null string prints as 'null', so a
     * missing value and the text "null" look alike in logs.
     */
    @Override
    public String toString() {
        return "UploadRecord{" +
                "oriFileMd5='" + oriFileMd5 + '\'' +
                ", videoName='" + videoName + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", videoMime='" + videoMime + '\'' +
                ", videoSize=" + videoSize +
                ", videoDuration=" + videoDuration +
                ", videoKey='" + videoKey + '\'' +
                ", uploadToken='" + uploadToken + '\'' +
                ", state=" + state +
                ", error=" + error +
                ", pause=" + pause +
                ", progress=" + progress +
                ", total=" + total +
                ", imagePath='" + imagePath + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", catId='" + catId + '\'' +
                ", tagIds='" + tagIds + '\'' +
                ", resId='" + resId + '\'' +
                ", reserve1=" + reserve1 +
                ", reserve2=" + reserve2 +
                ", reserve3='" + reserve3 + '\'' +
                ", reserve4='" + reserve4 + '\'' +
                ", reserve5=" + reserve5 +
                ", reserve6=" + reserve6 +
                '}';
    }
}
