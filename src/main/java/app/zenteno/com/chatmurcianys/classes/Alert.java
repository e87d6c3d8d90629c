/*
 * Holds one alert as a plain bean that Firebase can fill through its no-argument constructor and
 * setters, and that can travel in an Intent or Bundle as a Parcelable. The Parcel constructor and
 * writeToParcel walk the eleven strings, then reason, then date, so a new field must take the same
 * position in both.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * A staff message under alert/{uid}, also built from an "alert" notification. type "radio" marks
 * an alert about a radio; reason is a report reason index and date is in epoch milliseconds.
 * Parcelable, in the same order both ways.
 */
@Keep
public class Alert implements Parcelable {
    /**
     * A null in any of these survives the parcel round trip, because writeString and readString
     * carry null as null.
     */
    private String key, msg, sub, type, uid, icon, from, fromId, email, rName, uName;
    /**
     * Being a primitive, it stays 0 when the stored alert has no reason.
     */
    private int reason;
    /**
     * Written with writeLong, so millisecond values beyond the int range come back whole; 0 when
     * unset.
     */
    private long date;

    /**
     * Firebase's data mapper needs this constructor to create an Alert from a snapshot before it
     * fills the properties.
     */
    public Alert() {
    }

    /**
     * A Parcel stores no field names, so a skipped or reordered read here shifts every later value
     * into the wrong field.
     */
    protected Alert(Parcel in) {
        key = in.readString();
        msg = in.readString();
        sub = in.readString();
        type = in.readString();
        uid = in.readString();
        icon = in.readString();
        from = in.readString();
        fromId = in.readString();
        email = in.readString();
        rName = in.readString();
        uName = in.readString();
        reason = in.readInt();
        date = in.readLong();
    }

    /**
     * flags goes unused because no field is itself a Parcelable that would need it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(msg);
        dest.writeString(sub);
        dest.writeString(type);
        dest.writeString(uid);
        dest.writeString(icon);
        dest.writeString(from);
        dest.writeString(fromId);
        dest.writeString(email);
        dest.writeString(rName);
        dest.writeString(uName);
        dest.writeInt(reason);
        dest.writeLong(date);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor.
        return 0;
    }

    /**
     * The Android runtime looks up this static field by name to rebuild alerts and arrays of them.
     */
    public static final Creator<Alert> CREATOR = new Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        @Override
        public Alert[] newArray(int size) {
            // The array starts filled with nulls, and the runtime sets each element.
            return new Alert[size];
        }
    };

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRName() {
        return rName;
    }

    public void setRName(String rName) {
        this.rName = rName;
    }

    public String getUName() {
        return uName;
    }

    public void setUName(String uName) {
        this.uName = uName;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
