/*
 * Describes one gift that a sender gives to a receiver within a group, with its type, sku, numeric
 * value, creation time and received flag, and Android can pass it as a Parcel. The full
 * constructor stamps the date, while the no-argument constructor and the setters fill the rest,
 * including pfp, which no constructor sets. compareTo orders gifts by value alone. The two parcel
 * methods must keep the same field order.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Date;

@Keep
public class Gift implements Parcelable, Comparable<Gift>
{
    /**
     * date becomes the current time in milliseconds since the epoch. pfp stays null and received
     * stays false until they are set.
     */
    public Gift(String senderId, String sender, String receiverId, String receiverName, String groupId, String giftType, String sku, long value) {
        this.senderId = senderId;
        this.sender = sender;
        this.receiverId = receiverId;
        this.receiverName = receiverName;
        this.groupId = groupId;
        this.giftType = giftType;
        this.sku = sku;
        this.value = value;
        this.date = new Date().getTime();
    }

    /**
     * Returns the difference of the two values cast to int, so lower values sort first. A gift
     * worth 30 compared with one worth 10 gives 20, which is positive and places it after. Every
     * other field is ignored, so gifts of equal value compare as 0.
     */
    @Override
    public int compareTo(Gift o) {
        return (int)(value - o.value);
    }

    /**
     * Writes pfp third, between sender and receiverId, which is not the order the fields are
     * declared in; Gift(Parcel) must read in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(senderId);
        dest.writeString(sender);
        dest.writeString(pfp);
        dest.writeString(receiverId);
        dest.writeString(receiverName);
        dest.writeString(groupId);
        dest.writeString(giftType);
        dest.writeString(sku);
        dest.writeLong(value);
        dest.writeLong(date);
        // received goes as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (received ? 1 : 0));
    }

    public static final Creator<Gift> CREATOR = new Creator<Gift>() {
        @Override
        public Gift createFromParcel(Parcel in) {
            return new Gift(in);
        }

        @Override
        public Gift[] newArray(int size) {
            return new Gift[size];
        }
    };

    /**
     * Leaves the strings null, value and date at 0 and received false.
     */
    public Gift() {}

    /**
     * Reads back in writeToParcel's order. A Parcel has no field names, so reordering either side
     * moves values into the wrong fields.
     */
    protected Gift(Parcel in)
    {
        senderId = in.readString();
        sender = in.readString();
        pfp = in.readString();
        receiverId = in.readString();
        receiverName = in.readString();
        groupId = in.readString();
        giftType = in.readString();
        sku = in.readString();
        value = in.readLong();
        date = in.readLong();
        received = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getDate() {
        return date;
    }

    public String getGiftType() {
        return giftType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getPfp() {
        return pfp;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSku() {
        return sku;
    }

    public long getValue() {
        return value;
    }

    public boolean isReceived() {
        return received;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setGiftType(String giftType) {
        this.giftType = giftType;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPfp(String pfp) {
        this.pfp = pfp;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setValue(long value) {
        this.value = value;
    }

    private String senderId;
    private String receiverId;
    private String sender;
    private String pfp;
    private String receiverName;
    private String groupId;
    private String giftType;
    private String sku;
    private long value;
    private long date;
    private boolean received;
}
