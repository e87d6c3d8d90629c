/*
 * Describes one stream entry with a name, video id, host id, profile image, device id, three flags
 * and a creation date, and passes it between Android components as a Parcelable. The four-argument
 * constructor takes the host id and cohost flag and sets phone to true. The two-argument
 * constructor sets only name and image, with allow false. Both stamp date from the device clock in
 * epoch milliseconds. writeToParcel and the Parcel constructor must handle the fields in one order
 * (name, profile_Image, videoId, hostId, date, the three flags, then deviceId) because a Parcel is
 * read back by position.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Date;

@Keep
public class Stream implements Parcelable
{
    private String videoId, name, hostId, profile_Image, deviceId;
    /**
     * All three flags default to false; only the four-argument constructor sets phone to true.
     */
    private boolean allow, cohost, phone;
    private long date;

    public Stream(String name, String videoId, String hostId, boolean cohost)
    {
        this.name = name;
        this.videoId = videoId;
        this.hostId = hostId;
        this.cohost = cohost;
        this.date = (new Date()).getTime();
        this.phone = true;
    }
    public Stream(String name, String profile_Image)
    {
        this.name = name;
        this.profile_Image = profile_Image;
        this.allow = false;
        this.date = (new Date()).getTime();
    }
    public String getProfile_Image()
    {
        return profile_Image;
    }
    public void setProfile_Image(String image)
    {
        this.profile_Image = image;
    }
    /**
     * The empty constructor leaves strings null, flags false and date 0, for code that fills the
     * object through setters.
     */
    public Stream()
    {
    }
    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public boolean isAllow()
    {
        return allow;
    }

    public void setAllow(boolean allow)
    {
        this.allow = allow;
    }

    public String getHostId()
    {
        return hostId;
    }

    public void setHostId(String hostId)
    {
        this.hostId = hostId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    public boolean isPhone()
    {
        return phone;
    }

    public void setPhone(boolean phone)
    {
        this.phone = phone;
    }
    public boolean isCohost()
    {
        return cohost;
    }
    public void setCohost(boolean cohost)
    {
        this.cohost = cohost;
    }

    public String getVideoId()
    {
        return videoId;
    }

    public void setVideoId(String videoId)
    {
        this.videoId = videoId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; each boolean comes back from a
     * byte, where any nonzero value means true.
     */
    protected Stream(Parcel in) {
        name = in.readString();
        profile_Image = in.readString();
        videoId = in.readString();
        hostId = in.readString();
        date = in.readLong();
        allow = in.readByte() != 0;
        cohost = in.readByte() != 0;
        phone = in.readByte() != 0;
        deviceId = in.readString();
    }

    /**
     * Returns 0 because no field is a file descriptor or other special object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(profile_Image);
        dest.writeString(videoId);
        dest.writeString(hostId);
        dest.writeLong(date);
        // Each flag is written as one byte, 1 for true and 0 for false, matching the readByte() !=
        // 0 checks on the reading side.
        dest.writeByte((byte) (allow ? 1 : 0));
        dest.writeByte((byte) (cohost ? 1 : 0));
        dest.writeByte((byte) (phone ? 1 : 0));
        dest.writeString(deviceId);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild a Stream from a Parcel and to create
     * typed arrays; it must stay public, static and named CREATOR.
     */
    public static final Creator<Stream> CREATOR = new Creator<Stream>() {
        @Override
        public Stream createFromParcel(Parcel in) {
            return new Stream(in);
        }

        @Override
        public Stream[] newArray(int size) {
            return new Stream[size];
        }
    };
}
