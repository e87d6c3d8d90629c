/*
 * Holds one record of host, name, uid, icon, day and timing values, and moves it through Parcel.
 * The strings start, mStart, end and mEnd sit alongside the longs stDate, enDate and date. No
 * method derives any of them from another; each is set on its own through setters. writeToParcel
 * and the Parcel constructor share one order: nine strings, the onAir byte, tz, then three longs.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Skd implements Parcelable {

    private String host;
    private String start;
    private String mStart;
    private String end;
    private String mEnd;
    private String name;
    private String uid;
    private String icon;
    private String day;
    private boolean onAir;
    private String tz;
    private long stDate;
    private long enDate;
    private long date;

    /**
     * Reads the onAir byte after day and before tz, matching writeToParcel. Any non-zero byte
     * means true.
     */
    protected Skd(Parcel in) {
        host = in.readString();
        start = in.readString();
        mStart = in.readString();
        end = in.readString();
        mEnd = in.readString();
        name = in.readString();
        uid = in.readString();
        icon = in.readString();
        day = in.readString();
        onAir = in.readByte() != 0;
        tz = in.readString();
        stDate = in.readLong();
        enDate = in.readLong();
        date = in.readLong();
    }

    /**
     * Android finds this public static field by name to rebuild an instance from a Parcel.
     * newArray returns an array of nulls of the requested size.
     */
    public static final Creator<Skd> CREATOR = new Creator<Skd>() {
        @Override
        public Skd createFromParcel(Parcel in) {
            return new Skd(in);
        }

        @Override
        public Skd[] newArray(int size) {
            return new Skd[size];
        }
    };

    public long getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public long getEnDate() {
        return enDate;
    }

    public String getEnd() {
        return end;
    }

    public String getHost() {
        return host;
    }

    public String getIcon() {
        return icon;
    }

    public String getMEnd() {
        return mEnd;
    }

    public String getMStart() {
        return mStart;
    }

    public String getName() {
        return name;
    }

    public long getStDate() {
        return stDate;
    }

    public String getStart() {
        return start;
    }

    public String getTz() {
        return tz;
    }

    public String getUid() {
        return uid;
    }

    public boolean isOnAir() {
        return onAir;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setEnDate(long enDate) {
        this.enDate = enDate;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMEnd(String mEnd) {
        this.mEnd = mEnd;
    }

    public void setMStart(String mStart) {
        this.mStart = mStart;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnAir(boolean onAir) {
        this.onAir = onAir;
    }

    public void setStDate(long stDate) {
        this.stDate = stDate;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Leaves every string null, onAir false and every long 0. The only other constructor reads a
     * Parcel.
     */
    public Skd() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the Parcel constructor line for line. A field added to only one side, or placed
     * differently, shifts every later read, so onAir would be read from data meant for another
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeString(start);
        dest.writeString(mStart);
        dest.writeString(end);
        dest.writeString(mEnd);
        dest.writeString(name);
        dest.writeString(uid);
        dest.writeString(icon);
        dest.writeString(day);
        dest.writeByte((byte) (onAir ? 1 : 0));
        dest.writeString(tz);
        dest.writeLong(stDate);
        dest.writeLong(enDate);
        dest.writeLong(date);
    }
}
