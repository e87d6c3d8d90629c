/*
 * Holds a set of request settings with fixed defaults, hands out independent copies, and moves
 * through Parcel. The no-argument constructor supplies the defaults, and copyRequestConfig starts
 * from those and overwrites all seven fields. writeToParcel and the private Parcel constructor
 * share one layout: int, byte, int, byte, then three longs.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class RequestConfig implements Parcelable {

    private int max;
    private boolean ads;
    private int time;
    private boolean allow;
    private long song;
    private long msg;
    private long aud;

    /**
     * Builds a new instance and copies each field through its setter. Since all seven fields are
     * primitives, changing the copy never changes this object. A field added to the class must
     * also be copied here, or the copy keeps the constructor default.
     */
    public RequestConfig copyRequestConfig() {
        RequestConfig copy = new RequestConfig();
        copy.setAds(this.ads);
        copy.setAllow(this.allow);
        copy.setTime(this.time);
        copy.setMax(this.max);
        copy.setSong(this.song);
        copy.setMsg(this.msg);
        copy.setAud(this.aud);
        return copy;

    }

    /**
     * Defaults for any instance not built from a Parcel: max 3, time 1800000, song, msg and aud
     * 10, ads and allow true.
     */
    public RequestConfig() {
        max = 3;
        ads = true;
        time = 1800000;
        allow = true;
        song = 10;
        msg = 10;
        aud = 10;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(max);
        dest.writeByte((byte) (ads ? 1 : 0));
        dest.writeInt(time);
        dest.writeByte((byte) (allow ? 1 : 0));
        dest.writeLong(song);
        dest.writeLong(msg);
        dest.writeLong(aud);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Private, yet still reachable by CREATOR because the nested class shares the enclosing
     * class's access. Reads in the same order writeToParcel writes.
     */
    private RequestConfig(Parcel in) {
        max = in.readInt();
        ads = in.readByte() != 0;
        time = in.readInt();
        allow = in.readByte() != 0;
        song = in.readLong();
        msg = in.readLong();
        aud = in.readLong();
    }

    public static final Creator<RequestConfig> CREATOR = new Creator<RequestConfig>() {
        @Override
        public RequestConfig createFromParcel(Parcel in) {
            return new RequestConfig(in);
        }

        @Override
        public RequestConfig[] newArray(int size) {
            return new RequestConfig[size];
        }
    };

    public long getAud() {
        return aud;
    }

    public int getMax() {
        return max;
    }

    public long getMsg() {
        return msg;
    }

    public long getSong() {
        return song;
    }

    public int getTime() {
        return time;
    }

    public boolean isAds() {
        return ads;
    }

    public boolean isAllow() {
        return allow;
    }

    public void setAds(boolean ads) {
        this.ads = ads;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public void setAud(long aud) {
        this.aud = aud;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMsg(long msg) {
        this.msg = msg;
    }

    public void setSong(long song) {
        this.song = song;
    }

    public void setTime(int time) {
        this.time = time;
    }

}
