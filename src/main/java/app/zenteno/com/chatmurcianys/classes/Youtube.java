/*
 * Holds one video's id, details and sharer, and carries them between Android components as a
 * Parcelable. The Parcel constructor reads seven strings, then the date as a long, then loaded as
 * a byte, which is exactly how writeToParcel writes them, so adding a field means changing both
 * methods in the same place. @Keep stops code shrinking from removing or renaming the class and
 * its members.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * A YouTube video in a list or shared to a call or radio (watch/{chat}/{videoId}). date, in epoch
 * milliseconds, is set when the sharer asks everyone to play it; loaded tells whether the details
 * (title, thumb, ...) are filled in. Parcelable, in the same order both ways.
 */
@Keep
public class Youtube implements Parcelable {
    /**
     * Any of these may be null; Parcel's writeString and readString carry null through a round
     * trip.
     */
    private String videoId, title, thumb, channel, desc, uid, name;
    private long date;
    private boolean loaded;

    /**
     * Leaves every string null, date 0 and loaded false for the setters to fill in.
     */
    public Youtube() {
    }

    /**
     * Only the id and the loaded flag are set; the details stay null and the date stays 0 until
     * they are set.
     */
    public Youtube(String videoId, boolean loaded) {
        this.videoId = videoId;
        this.loaded = loaded;
    }

    protected Youtube(Parcel in) {
        videoId = in.readString();
        title = in.readString();
        thumb = in.readString();
        channel = in.readString();
        desc = in.readString();
        uid = in.readString();
        name = in.readString();
        date = in.readLong();
        // Parcel has no boolean write here, so any non-zero byte reads back as true, matching the
        // 1 or 0 written below.
        loaded = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(thumb);
        dest.writeString(channel);
        dest.writeString(desc);
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeLong(date);
        dest.writeByte(loaded ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so it reports no special contents.
        return 0;
    }

    /**
     * The framework looks for a public static field named CREATOR to rebuild objects from a
     * Parcel.
     */
    public static final Creator<Youtube> CREATOR = new Creator<Youtube>() {
        @Override
        public Youtube createFromParcel(Parcel in) {
            return new Youtube(in);
        }

        @Override
        public Youtube[] newArray(int size) {
            // Returns an array of nulls of the requested size.
            return new Youtube[size];
        }
    };

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
