/*
 * Describes one call as a plain holder of fields with no logic of its own. The only constructor is
 * the empty one, so every value comes from setters, the database mapping or a parcel, and anything
 * unset stays null, 0 or false. CallHandler uses toId and chanId as path segments under call/ when
 * it writes the status. Both must therefore be set before a notification carrying this call is
 * shown.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * A voice or video call, stored under call/{toId}/{chanId} and passed between the call service
 * and screen as the "call" extra. type is "voiceCall" or "videoCall", status "ringing",
 * "answered", "busy" and so on; start and end are epoch milliseconds. source "GroupChats" marks
 * a group call. Parcelable, in the same order both ways.
 */
@Keep
public class Call implements Parcelable {
    /**
     * Fifteen strings, all null until set.
     */
    private String callId, caller, callee, chanId, chanName, deviceId, fromId, toId, image, toImage, status, source, type, email, uid;
    /**
     * Both stay 0 until set.
     */
    private long start, end;
    private boolean guest;

    /**
     * Needed by the database mapping, which fills the fields through the setters.
     */
    public Call() {
    }

    /**
     * Reads fifteen strings, then start, end and a byte for guest, in the same order writeToParcel
     * uses. A field added to one side only would shift every value read after it.
     */
    protected Call(Parcel in) {
        callId = in.readString();
        caller = in.readString();
        callee = in.readString();
        chanId = in.readString();
        chanName = in.readString();
        deviceId = in.readString();
        fromId = in.readString();
        toId = in.readString();
        image = in.readString();
        toImage = in.readString();
        status = in.readString();
        source = in.readString();
        type = in.readString();
        email = in.readString();
        uid = in.readString();
        start = in.readLong();
        end = in.readLong();
        // Any non-zero byte is true; writeToParcel only writes 1 or 0.
        guest = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callId);
        dest.writeString(caller);
        dest.writeString(callee);
        dest.writeString(chanId);
        dest.writeString(chanName);
        dest.writeString(deviceId);
        dest.writeString(fromId);
        dest.writeString(toId);
        dest.writeString(image);
        dest.writeString(toImage);
        dest.writeString(status);
        dest.writeString(source);
        dest.writeString(type);
        dest.writeString(email);
        dest.writeString(uid);
        dest.writeLong(start);
        dest.writeLong(end);
        dest.writeByte(guest ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this field by the name CREATOR to rebuild a Call, for example from the
     * "call" extra that CallHandler reads with getParcelableExtra.
     */
    public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel in) {
            return new Call(in);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getChanId() {
        return chanId;
    }

    /**
     * Second key below call/{toId}, used in the path CallHandler writes the status to.
     */
    public void setChanId(String chanId) {
        this.chanId = chanId;
    }

    public String getChanName() {
        return chanName;
    }

    public void setChanName(String chanName) {
        this.chanName = chanName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    /**
     * First key below call/ in the path CallHandler writes the status to.
     */
    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getToImage() {
        return toImage;
    }

    public void setToImage(String toImage) {
        this.toImage = toImage;
    }

    public String getStatus() {
        return status;
    }

    /**
     * This is the value CallHandler overwrites with "declined" or "ended".
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getStart() {
        return start;
    }

    /**
     * Epoch milliseconds, so end minus start gives the call's length; for example, 60,000 means
     * one minute.
     */
    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }
}
