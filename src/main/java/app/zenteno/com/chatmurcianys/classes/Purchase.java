/*
 * Holds one purchase record as plain fields and moves it between Android components through
 * Parcel. The five-argument constructor stamps the creation time, and the setters fill the
 * remaining fields. writeToParcel and the Parcel constructor must keep the same field order: five
 * strings, three longs, then one byte.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Date;

@Keep
public class Purchase implements Parcelable {

    private String userId;
    private String sku;
    private String token;
    private String groupId;
    private String value;
    private long date;
    private long expire;
    private long active;
    private boolean added;

    /**
     * Leaves every field at its Java default: null strings, zero longs and added false. That
     * includes date, which is not stamped here.
     */
    public Purchase() {
    }

    public Purchase(String userId, String sku, String token, String groupId, String value) {
        this.userId = userId;
        this.sku = sku;
        this.token = token;
        this.groupId = groupId;
        this.value = value;
        // date gets the current time in milliseconds since the epoch. expire, active and added
        // stay 0 and false until their setters run.
        Date d = new Date();
        this.date = d.getTime();
    }

    protected Purchase(Parcel in) {
        userId = in.readString();
        sku = in.readString();
        token = in.readString();
        groupId = in.readString();
        value = in.readString();
        date = in.readLong();
        expire = in.readLong();
        active = in.readLong();
        // Any non-zero byte reads as true, matching the 1 or 0 written by writeToParcel.
        added = in.readByte() != 0;
    }

    /**
     * Android finds this public static field by name to rebuild a Purchase from a Parcel. newArray
     * returns an array of nulls of the requested size.
     */
    public static final Creator<Purchase> CREATOR = new Creator<Purchase>() {
        @Override
        public Purchase createFromParcel(Parcel in) {
            return new Purchase(in);
        }

        @Override
        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };


    public long getActive() {
        return active;
    }

    public long getDate() {
        return date;
    }

    public long getExpire() {
        return expire;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getValue() {
        return value;
    }

    public boolean isAdded() {
        return added;
    }

    public void setActive(long active) {
        this.active = active;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must write in exactly the order the Parcel constructor reads, since a Parcel stores no
        // field names. Moving or adding a field on one side alone shifts every later read.
        dest.writeString(userId);
        dest.writeString(sku);
        dest.writeString(token);
        dest.writeString(groupId);
        dest.writeString(value);
        dest.writeLong(date);
        dest.writeLong(expire);
        dest.writeLong(active);
        dest.writeByte((byte) (added ? 1 : 0));
    }
}
