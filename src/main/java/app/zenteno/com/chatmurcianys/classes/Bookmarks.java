/*
 * Holds one chat's entry in the recent chats list and carries it between screens. Every public
 * constructor except the empty one hands the shared fields to the private seven-argument
 * constructor, which sets date to the current epoch milliseconds. The public constructor then
 * fills only the fields its chat kind uses, and the rest stay null, 0 or false. No constructor
 * sets creatorName, banner or isGroup; only setters, the database mapping or a parcel do. A new
 * field has to be added to both the Parcel constructor and writeToParcel at matching positions.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Date;

/**
 * One entry of Users/{uid}/Chat_Bookmarks: the last message of a private, group, radio or podcast
 * chat. Every constructor but the empty one stamps date, the key the recent chats are ordered by.
 * Parcelable: writeToParcel and Bookmarks(Parcel) keep the same order.
 */
@Keep
public class Bookmarks implements Parcelable {
    /**
     * All text fields default to null, and each constructor fills only some of them, so readers
     * must expect null for anything a chat kind does not use.
     */
    private String id, name, imageUrl, type, message, messageType, creatorId, creatorName;
    private String radioStream, banner, email, senderName, lowCaseName, audioDuration;
    /**
     * Taken from the constructor argument, otherwise 0.
     */
    private int unread_messages;
    private boolean isGroup;
    /**
     * Epoch milliseconds of the moment the object was built. It stays 0 after the empty
     * constructor until the mapping or setDate fills it.
     */
    private long date;

    /**
     * Needed by the database mapping.
     */
    public Bookmarks() {
    }

    /**
     * Private and group chats.
     */
    public Bookmarks(String email, String lowCaseName, int unread_messages, String type, String name, String id,
                     String imageUrl, String message, String messageType, String senderName) {
        // Delegating first sets date and the shared fields; the three private-chat fields are
        // added after that.
        this(type, name, id, imageUrl, message, messageType, unread_messages);
        this.email = email;
        this.lowCaseName = lowCaseName;
        this.senderName = senderName;
    }

    /**
     * Voice messages of private and group chats.
     */
    public Bookmarks(String email, String lowCaseName, String type, String name, String id, String imageUrl,
                     String audioDuration, String messageType, int unread_messages) {
        // A voice message has no text, so message goes in as null and the length is kept in
        // audioDuration instead.
        this(type, name, id, imageUrl, null, messageType, unread_messages);
        this.email = email;
        this.lowCaseName = lowCaseName;
        this.audioDuration = audioDuration;
    }

    /**
     * Radio and podcast chats; radioStream holds the stream or the feed.
     */
    public Bookmarks(int unread_messages, String type, String name, String id, String radioStream, String imageUrl,
                     String message, String messageType, String senderName) {
        // Same shared setup, then the stream or feed and the sender's name; email and lowCaseName
        // stay null for these chats.
        this(type, name, id, imageUrl, message, messageType, unread_messages);
        this.radioStream = radioStream;
        this.senderName = senderName;
    }

    /**
     * These overloads differ only in where the int falls among many String parameters, so strings
     * passed in the wrong order still compile. This one takes radioStream fourth, before imageUrl,
     * and sets no senderName.
     */
    public Bookmarks(String type, String name, String id, String radioStream, String imageUrl, String message,
                     String messageType, int unread_messages) {
        this(type, name, id, imageUrl, message, messageType, unread_messages);
        this.radioStream = radioStream;
    }

    /**
     * Voice messages of radio and podcast chats.
     */
    public Bookmarks(String type, String name, String id, String imageUrl, String audioDuration, String messageType,
                     int unread_messages, String radioStream) {
        // As in the private-chat voice form, message is null and the length goes to audioDuration.
        this(type, name, id, imageUrl, null, messageType, unread_messages);
        this.audioDuration = audioDuration;
        this.radioStream = radioStream;
    }

    /**
     * A new group, written to each member it is shared with.
     */
    public Bookmarks(String email, int unread_messages, String type, String name, String id, String creatorId,
                     String messageType) {
        // A new group starts with no image and no message; only email, creatorId and the shared
        // fields are set.
        this(type, name, id, null, null, messageType, unread_messages);
        this.email = email;
        this.creatorId = creatorId;
    }

    /**
     * Shared by every public constructor except the empty one, and the only place date is stamped
     * automatically.
     */
    private Bookmarks(String type, String name, String id, String imageUrl, String message, String messageType,
                      int unread_messages) {
        this.type = type;
        this.name = name;
        this.id = id;
        this.imageUrl = imageUrl;
        this.message = message;
        this.messageType = messageType;
        this.unread_messages = unread_messages;
        // This is the device's wall-clock time, so a later bookmark normally sorts after an
        // earlier one, unless the device clock is changed in between.
        this.date = new Date().getTime();
    }

    /**
     * Reads back in exactly the order writeToParcel wrote: fourteen strings, the unread count, one
     * byte for isGroup and the date. A field read out of place shifts every value after it.
     */
    protected Bookmarks(Parcel in) {
        id = in.readString();
        name = in.readString();
        imageUrl = in.readString();
        type = in.readString();
        message = in.readString();
        messageType = in.readString();
        creatorId = in.readString();
        creatorName = in.readString();
        radioStream = in.readString();
        banner = in.readString();
        email = in.readString();
        senderName = in.readString();
        lowCaseName = in.readString();
        audioDuration = in.readString();
        unread_messages = in.readInt();
        // Any non-zero byte reads as true; writeToParcel only writes 1 or 0.
        isGroup = in.readByte() != 0;
        date = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(type);
        dest.writeString(message);
        dest.writeString(messageType);
        dest.writeString(creatorId);
        dest.writeString(creatorName);
        dest.writeString(radioStream);
        dest.writeString(banner);
        dest.writeString(email);
        dest.writeString(senderName);
        dest.writeString(lowCaseName);
        dest.writeString(audioDuration);
        dest.writeInt(unread_messages);
        // The flag travels as a single byte, 1 for true and 0 for false.
        dest.writeByte(isGroup ? (byte) 1 : (byte) 0);
        dest.writeLong(date);
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild a Bookmarks from a parcel;
     * newArray serves arrays of them.
     */
    public static final Creator<Bookmarks> CREATOR = new Creator<Bookmarks>() {
        @Override
        public Bookmarks createFromParcel(Parcel in) {
            return new Bookmarks(in);
        }

        @Override
        public Bookmarks[] newArray(int size) {
            return new Bookmarks[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getRadioStream() {
        return radioStream;
    }

    public void setRadioStream(String radioStream) {
        this.radioStream = radioStream;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getLowCaseName() {
        return lowCaseName;
    }

    public void setLowCaseName(String lowCaseName) {
        this.lowCaseName = lowCaseName;
    }

    /**
     * The length of a voice message in milliseconds, as a decimal string.
     */
    public String getAudioDuration() {
        return audioDuration;
    }

    /**
     * Kept as text, so any arithmetic needs parsing first, and the value is null when the entry is
     * not a voice message.
     */
    public void setAudioDuration(String audioDuration) {
        this.audioDuration = audioDuration;
    }

    public int getUnread_messages() {
        return unread_messages;
    }

    public void setUnread_messages(int unread_messages) {
        this.unread_messages = unread_messages;
    }

    /**
     * Every constructor leaves this false; only setGroup, the mapping or a parcel changes it.
     */
    public boolean isIsGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        this.isGroup = group;
    }

    public long getDate() {
        return date;
    }

    /**
     * Replaces the creation time that the constructors stamp.
     */
    public void setDate(long date) {
        this.date = date;
    }
}
