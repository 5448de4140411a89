/*
 * Maps one row of the lh_res_info table, keyed by the original file's MD5, and converts between
 * that row and a SketchInfo. getDbInfo flattens the SketchInfo tag list into two parallel
 * comma-joined strings and getInfo splits them back, so tag ids and titles must stay
 * index-aligned. The class is also Parcelable: writeToParcel and the Parcel constructor handle the
 * same fields in the same order. Equality and hashing use only oriFileMD5, matching the primary
 * key.
 */
package com.evdavan.lh.resource.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evdavan.lh.framework.utils.UtilsFunction;
import com.evdavan.lh.model.PublishTagInfo;
import com.evdavan.lh.model.SketchInfo;

import java.util.ArrayList;

@DatabaseTable(tableName = ResDbInfo.TABLE)
public class ResDbInfo implements Parcelable {

    public static final String TABLE = "lh_res_info";
    public static final String ORIFILEMD5 = "oriFileMD5";
    public static final String TITLE = "title";
    public static final String CATID = "catId";
    public static final String CATNAME = "catName";
    public static final String TAGIDS = "tagIds";
    public static final String TAGNAMES = "tagNames";
    public static final String IMAGEPATH = "imagePath";
    public static final String IMAGEURL = "imageUrl";

    public static final String VIDEONAME = "videoName";
    public static final String VIDEOPATH = "videoPath";
    public static final String VIDEOURL = "videoUrl";
    public static final String VIDEOMIME = "videoMime";
    public static final String VIDEOSIZE = "videoSize";
    public static final String VIDEODURATION = "videoDuration";

    public static final String UPLOADTOKEN = "uploadToken";
    public static final String UPDATETIME = "updateTime";
    public static final String STATE = "state";

    public static final String RESERVE1 = "reserve1";
    public static final String RESERVE2 = "reserve2";
    public static final String RESERVE3 = "reserve3";
    public static final String RESERVE4 = "reserve4";
    public static final String RESERVE5 = "reserve5";
    public static final String RESERVE6 = "reserve6";

    /**
     * Primary key: createOrUpdate and deleteById in ResDb locate rows by this value, so two infos
     * with the same MD5 share one row.
     */
    @DatabaseField(columnName = ORIFILEMD5, id = true)
    public String oriFileMD5;           //原文件md5 ，主键
    @DatabaseField(columnName = TITLE)
    public String title;          //标题
    @DatabaseField(columnName = CATID)
    public String catId;            //分类id
    @DatabaseField(columnName = CATNAME)
    public String catName;        //分类名称
    @DatabaseField(columnName = TAGIDS)
    public String tagIds;     //多个tagId 用逗号拼接在一起
    @DatabaseField(columnName = TAGNAMES)
    public String tagNames;          //多个tagName 用逗号拼接在一起

    @DatabaseField(columnName = IMAGEPATH)
    public String imagePath;        //图片本地路径
    @DatabaseField(columnName = IMAGEURL)
    public String imageUrl;         //图片上传后返回地址

    @DatabaseField(columnName = VIDEONAME)
    public String videoName;    //视频名称
    @DatabaseField(columnName = VIDEOPATH)
    public String videoPath;     //作品本地路径
    @DatabaseField(columnName = VIDEOURL)
    public String videoUrl;      //作品上传后返回地址
    @DatabaseField(columnName = VIDEOMIME)
    public String videoMime;      //文件mime类型
    @DatabaseField(columnName = VIDEOSIZE)
    public long videoSize;        //文件大小
    @DatabaseField(columnName = VIDEODURATION)
    public long videoDuration;    //文件时长

    @DatabaseField(columnName = UPLOADTOKEN)
    public String uploadToken;               //上传凭证
    @DatabaseField(columnName = UPDATETIME)
    public long updateTime;                  //最近一次更新的时间
    @DatabaseField(columnName = STATE)
    public int state;           //状态

    /**
     * The reserve columns are stored and parceled, but neither getDbInfo nor getInfo copies them,
     * so a row built from a SketchInfo has 0 or null here.
     */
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
     * ORMLite builds rows from query results through this no-argument constructor, so it must
     * stay.
     */
    public ResDbInfo() {
    }

    /**
     * Copies the scalar fields one by one and joins the tag list; a null info throws
     * NullPointerException at the first read.
     */
    public static ResDbInfo getDbInfo(SketchInfo info) {
        ResDbInfo dbInfo = new ResDbInfo();
        dbInfo.oriFileMD5 = info.oriFileMD5;
        dbInfo.title = info.title;
        dbInfo.catId = info.catId;
        dbInfo.catName = info.catName;
        dbInfo.imagePath = info.imagePath;
        dbInfo.imageUrl = info.imageUrl;
        dbInfo.videoName = info.videoName;
        dbInfo.videoPath = info.videoPath;
        dbInfo.videoUrl = info.videoUrl;
        dbInfo.videoMime = info.videoMime;
        dbInfo.videoSize = info.videoSize;
        dbInfo.videoDuration = info.videoDuration;

        dbInfo.uploadToken = info.uploadToken;
        dbInfo.updateTime = info.updateTime;
        dbInfo.state = info.state;

        StringBuilder idSB = new StringBuilder();
        StringBuilder nameSB = new StringBuilder();
        // When tagInfos is null, tagIds and tagNames stay null; an empty list gives two empty
        // strings.
        if (info.tagInfos != null) {
            for (int i = 0; i < info.tagInfos.size(); i++) {
                PublishTagInfo tag = info.tagInfos.get(i);
                idSB.append(tag.getId());
                nameSB.append(tag.getTitle());

                // A comma goes only between entries, e.g. tags (id 3, title a) and (id 7, title b)
                // give tagIds "3,7" and tagNames "a,b".
                if (i + 1 < info.tagInfos.size()) {
                    idSB.append(",");
                    nameSB.append(",");
                }
            }
            dbInfo.tagIds = idSB.toString();
            dbInfo.tagNames = nameSB.toString();
        }

        return dbInfo;
    }


    /**
     * Builds a SketchInfo from a stored row; tags are rebuilt only when UtilsFunction.empty is
     * false for both joined strings and they split into the same number of pieces.
     */
    public static SketchInfo getInfo(ResDbInfo info) {
        SketchInfo dbInfo = new SketchInfo();
        dbInfo.oriFileMD5 = info.oriFileMD5;
        dbInfo.title = info.title;
        dbInfo.catId = info.catId;
        dbInfo.catName = info.catName;
        dbInfo.imagePath = info.imagePath;
        dbInfo.imageUrl = info.imageUrl;
        dbInfo.videoName = info.videoName;
        dbInfo.videoPath = info.videoPath;
        dbInfo.videoUrl = info.videoUrl;
        dbInfo.videoMime = info.videoMime;
        dbInfo.videoSize = info.videoSize;
        dbInfo.videoDuration = info.videoDuration;

        dbInfo.uploadToken = info.uploadToken;
        dbInfo.updateTime = info.updateTime;
        dbInfo.state = info.state;

        if (!UtilsFunction.empty(info.tagIds) && !UtilsFunction.empty(info.tagNames)) {
            // String.split drops trailing empty pieces, so "3,7" and "3,7," both give the two
            // pieces 3 and 7.
            String[] ids = info.tagIds.split(",");
            String[] names = info.tagNames.split(",");
            // When the counts differ, for example because a title itself contained a comma, no
            // tags at all are restored rather than pairing ids with the wrong names.
            if (ids.length == names.length) {
                // If SketchInfo's constructor already created the list, the restored tags are
                // appended to it.
                if (dbInfo.tagInfos == null) {
                    dbInfo.tagInfos = new ArrayList<>();
                }
                for (int i = 0; i < ids.length; i++) {
                    PublishTagInfo tagInfo = new PublishTagInfo();
                    tagInfo.setId(ids[i]);
                    tagInfo.setTitle(names[i]);
                    dbInfo.tagInfos.add(tagInfo);
                }
            }

        }

        return dbInfo;
    }

    /**
     * Only the MD5 key is compared, consistent with hashCode, so two objects for the same file are
     * equal even when other fields differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this uses getClass rather than instanceof, a subclass instance never equals a
        // ResDbInfo.
        if (o == null || getClass() != o.getClass()) return false;

        ResDbInfo that = (ResDbInfo) o;

        return that.oriFileMD5.equals(this.oriFileMD5);
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0.
        return oriFileMD5 != null ? oriFileMD5.hashCode() : 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the protected constructor
     * and to allocate typed arrays.
     */
    public static final Creator<ResDbInfo> CREATOR = new Creator<ResDbInfo>() {
        @Override
        public ResDbInfo createFromParcel(Parcel source) {
            return new ResDbInfo(source);
        }

        @Override
        public ResDbInfo[] newArray(int size) {
            return new ResDbInfo[size];
        }
    };

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.oriFileMD5);
        dest.writeString(this.title);
        dest.writeString(this.catId);
        dest.writeString(this.catName);
        dest.writeString(this.tagIds);
        dest.writeString(this.tagNames);
        dest.writeString(this.imagePath);
        dest.writeString(this.imageUrl);
        dest.writeString(this.videoName);
        dest.writeString(this.videoPath);
        dest.writeString(this.videoUrl);
        dest.writeString(this.videoMime);
        dest.writeLong(this.videoSize);
        dest.writeLong(this.videoDuration);
        dest.writeString(this.uploadToken);
        dest.writeLong(this.updateTime);
        dest.writeInt(this.state);
        dest.writeInt(this.reserve1);
        dest.writeInt(this.reserve2);
        dest.writeString(this.reserve3);
        dest.writeString(this.reserve4);
        dest.writeLong(this.reserve5);
        dest.writeLong(this.reserve6);
    }

    /**
     * Reads back in the exact sequence writeToParcel wrote; a field added to one side must be
     * added at the same position on the other.
     */
    protected ResDbInfo(Parcel in) {
        this.oriFileMD5 = in.readString();
        this.title = in.readString();
        this.catId = in.readString();
        this.catName = in.readString();
        this.tagIds = in.readString();
        this.tagNames = in.readString();
        this.imagePath = in.readString();
        this.imageUrl = in.readString();
        this.videoName = in.readString();
        this.videoPath = in.readString();
        this.videoUrl = in.readString();
        this.videoMime = in.readString();
        this.videoSize = in.readLong();
        this.videoDuration = in.readLong();
        this.uploadToken = in.readString();
        this.updateTime = in.readLong();
        this.state = in.readInt();
        this.reserve1 = in.readInt();
        this.reserve2 = in.readInt();
        this.reserve3 = in.readString();
        this.reserve4 = in.readString();
        this.reserve5 = in.readLong();
        this.reserve6 = in.readLong();
    }

    /**
     * Lists every column by its field name, reserve values included.
     */
    @Override
    public String toString() {
        return "ResDbInfo{" +
                "oriFileMD5='" + oriFileMD5 + '\'' +
                ", title='" + title + '\'' +
                ", catId='" + catId + '\'' +
                ", catName='" + catName + '\'' +
                ", tagIds='" + tagIds + '\'' +
                ", tagNames='" + tagNames + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", videoName='" + videoName + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", videoMime='" + videoMime + '\'' +
                ", videoSize=" + videoSize +
                ", videoDuration=" + videoDuration +
                ", uploadToken='" + uploadToken + '\'' +
                ", updateTime=" + updateTime +
                ", state=" + state +
                ", reserve1=" + reserve1 +
                ", reserve2=" + reserve2 +
                ", reserve3='" + reserve3 + '\'' +
                ", reserve4='" + reserve4 + '\'' +
                ", reserve5=" + reserve5 +
                ", reserve6=" + reserve6 +
                '}';
    }
}
