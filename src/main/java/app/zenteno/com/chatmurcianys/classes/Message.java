/*
 * Holds one chat message as a plain bean that moves two ways. The Firebase Realtime Database
 * mapper builds it through the no-argument constructor and the getters and setters. Android passes
 * it between components through Parcelable, where writeToParcel and the Parcel constructor must
 * handle the same fields in the same order. Each convenience constructor fills one subset of
 * fields for a kind of message (text, GIF, audio, file, gallery media or video, with or without
 * reply data) and stamps messageTime with the current clock. No method does more than store or
 * return values, so the only shared state is the field set itself.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.firebase.database.Exclude;

import java.util.Date;

/**
 * Keep stops code shrinking from removing or renaming the class and its members. This matters
 * because the database mapper finds properties by reflection on their names.
 */
@Keep
public class Message implements Parcelable {
    /**
     * Left empty for the database mapper, which creates an instance this way and then fills it
     * through setters. Until something is set, messageTime stays 0 and every other field keeps its
     * Java default of null, false or 0.
     */
    public Message() {
    }

    /**
     * Serializes by position only: a Parcel stores no field names. The Message(Parcel) constructor
     * must therefore read the same 48 values in exactly this order. Adding, removing or reordering
     * a line here without the matching change there shifts every later value into the wrong field,
     * or makes a read use the wrong type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null. Parcel records the null and readString returns null on the other
        // side, so optional fields such as gif_Uri need no guard before writing.
        dest.writeString(this.textMessage);
        dest.writeString(this.userName);
        dest.writeString(this.userImage);
        dest.writeString(this.userId);
        dest.writeString(this.type);
        dest.writeString(this.message_key);
        dest.writeString(this.phoneFilePath);
        dest.writeString(this.keyPath);
        dest.writeString(this.gif_Uri);
        dest.writeString(this.receiverId);
        dest.writeString(this.receiverName);
        dest.writeString(this.audioFile);
        dest.writeString(this.audioLength);
        dest.writeString(this.videoLength);
        // messageTime is the only long in the sequence. Writing or reading it with any other width
        // would misalign every value that follows it.
        dest.writeLong(this.messageTime);
        dest.writeString(this.filePath);
        // Each boolean goes out as one byte, 1 for true and 0 for false, and the reader turns any
        // non-zero byte back into true. For example, isUploaded true writes 1 and is read back as
        // 1 != 0, which is true.
        dest.writeByte(this.isUploaded ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFromGallery ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isReply ? (byte) 1 : (byte) 0);
        // The write order puts reText before reFileUrl, which differs from the order the fields
        // are declared in. Only the sequence in this method and in the Parcel constructor defines
        // the format.
        dest.writeString(this.reText);
        dest.writeString(this.reFileUrl);
        dest.writeString(this.reMessageKey);
        dest.writeString(this.reMediaLength);
        dest.writeString(this.reSenderName);
        dest.writeString(this.reSenderId);
        dest.writeString(this.reType);
        // rePosition and totalViews are the only ints, written back to back and read back in the
        // same order.
        dest.writeInt(this.rePosition);
        dest.writeInt(this.totalViews);
        dest.writeString(this.videoThumb);
        dest.writeString(this.senderId);
        dest.writeString(this.videoThumbPhone);
        dest.writeByte(this.isDownloaded ? (byte) 1 : (byte) 0);
        dest.writeString(this.requesterName);
        dest.writeString(this.userType);
        dest.writeString(this.userEmail);
        dest.writeString(this.song);
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sent ? (byte) 1 : (byte) 0);
        // shareContent, and trans further down, are excluded from the database but still written
        // here. They survive a hand-off between Android components even though a database round
        // trip drops them.
        dest.writeByte(this.shareContent ? (byte) 1 : (byte) 0);
        dest.writeByte(this.compressed ? (byte) 1 : (byte) 0);
        dest.writeString(this.contentType);
        dest.writeString(this.edit);
        dest.writeByte(this.forwarded ? (byte) 1 : (byte) 0);
        dest.writeByte(this.reported ? (byte) 1 : (byte) 0);
        dest.writeByte(this.note ? (byte) 1 : (byte) 0);
        dest.writeByte(this.blocked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.web ? (byte) 1 : (byte) 0);
        dest.writeString(this.trans);
    }

    /**
     * Text form. Its arguments start with the message text, then userName, userId and type, while
     * the media forms below start with userId. All four are Strings, so swapping the two orders
     * compiles without error and silently fills the wrong fields.
     */
    public Message(String message, String userName, String userId, String type) {
        this.textMessage = message;
        this.userName = userName;
        this.userId = userId;
        this.type = type;
        // new Date().getTime() gives milliseconds since the Unix epoch from the device clock. Two
        // messages created one second apart differ by 1000.
        messageTime = new Date().getTime();
    }

    /**
     * GIF form. It adds gif_Uri and message_key to the text form's four values. All six are
     * Strings, so only argument position decides which field receives which value.
     */
    public Message(String message, String userName, String userId, String type, String gif_Uri, String message_key) {
        this.textMessage = message;
        this.userName = userName;
        this.userId = userId;
        this.type = type;
        this.gif_Uri = gif_Uri;
        this.message_key = message_key;
        messageTime = new Date().getTime();
    }

    /**
     * Audio form. The boolean isUploaded is the fourth argument, whereas the file forms carry it
     * seventh. That type pattern is what lets Java pick this overload over the others.
     */
    public Message(String userId, String userName, String type, boolean isUploaded, String audioFile, String receiverName, String message_key, String receiverId, String audioLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.audioFile = audioFile;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.audioLength = audioLength;
        messageTime = new Date().getTime();
    }

    /**
     * Basic file form with eight arguments. The ninth argument, when present, decides between the
     * longer overloads that follow.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        messageTime = new Date().getTime();
    }

    /**
     * Same as the eight-argument file form, plus a ninth String that becomes textMessage.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, String message) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.textMessage = message;
        messageTime = new Date().getTime();
    }

    /**
     * Ten arguments. Here the ninth is a boolean (isFromGallery) followed by phoneFilePath, and
     * every constructor that takes isFromGallery also takes phoneFilePath.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, boolean isFromGallery, String phoneFilePath) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.isFromGallery = isFromGallery;
        this.phoneFilePath = phoneFilePath;
        messageTime = new Date().getTime();
    }

    /**
     * Eleven arguments, as in the video form below. Java tells them apart by the ninth argument: a
     * String (text) here, a boolean there. For example, calling with (…, filePath, true,
     * localPath, "0:12") selects the next constructor and stores "0:12" as videoLength.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, String message, boolean isFromGallery, String phoneFilePath) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.textMessage = message;
        this.isFromGallery = isFromGallery;
        this.phoneFilePath = phoneFilePath;
        messageTime = new Date().getTime();
    }

    /**
     * Gallery media form with videoLength added last. It leaves textMessage null.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, boolean isFromGallery, String phoneFilePath, String videoLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.isFromGallery = isFromGallery;
        this.phoneFilePath = phoneFilePath;
        this.videoLength = videoLength;
        messageTime = new Date().getTime();
    }

    /**
     * Twelve-argument form combining text, gallery source and videoLength.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, String message, boolean isFromGallery, String phoneFilePath, String videoLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.textMessage = message;
        this.isFromGallery = isFromGallery;
        this.phoneFilePath = phoneFilePath;
        this.videoLength = videoLength;
        messageTime = new Date().getTime();
    }

    /**
     * Reply form of the text message. The nine trailing values copy details of the quoted message.
     * reMessageKey comes before reText in the argument list, but the assignments go by name, so
     * the order of the assignment lines has no effect.
     */
    public Message(String message, String userName, String userId, String type, boolean isReply, int rePosition, String reSenderName, String reSenderId, String reType, String reMessageKey, String reText, String reFileUrl, String reMediaLength) {
        this.textMessage = message;
        this.userName = userName;
        this.userId = userId;
        this.type = type;
        this.isReply = isReply;
        this.rePosition = rePosition;
        this.reSenderName = reSenderName;
        this.reSenderId = reSenderId;
        this.reType = reType;
        this.reText = reText;
        this.reFileUrl = reFileUrl;
        this.reMessageKey = reMessageKey;
        this.reMediaLength = reMediaLength;
        messageTime = new Date().getTime();
    }

    /**
     * Reply form of the GIF message, with the same nine-value reply tail as the text reply.
     */
    public Message(String message, String userName, String userId, String type, String gif_Uri, String message_key, boolean isReply, int rePosition, String reSenderName, String reSenderId, String reType, String reMessageKey, String reText, String reFileUrl, String reMediaLength) {
        this.textMessage = message;
        this.userName = userName;
        this.userId = userId;
        this.type = type;
        this.gif_Uri = gif_Uri;
        this.message_key = message_key;
        this.isReply = isReply;
        this.rePosition = rePosition;
        this.reSenderName = reSenderName;
        this.reSenderId = reSenderId;
        this.reType = reType;
        this.reText = reText;
        this.reFileUrl = reFileUrl;
        this.reMessageKey = reMessageKey;
        this.reMediaLength = reMediaLength;
        messageTime = new Date().getTime();
    }

    /**
     * Reply form of the audio message. The audio arguments come first, so the boolean at the
     * fourth position still separates it from the file replies.
     */
    public Message(String userId, String userName, String type, boolean isUploaded, String audioFile, String receiverName, String message_key, String receiverId, String audioLength, boolean isReply, int rePosition, String reSenderName, String reSenderId, String reType, String reMessageKey, String reText, String reFileUrl, String reMediaLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.audioFile = audioFile;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.audioLength = audioLength;
        this.isReply = isReply;
        this.rePosition = rePosition;
        this.reSenderName = reSenderName;
        this.reSenderId = reSenderId;
        this.reType = reType;
        this.reText = reText;
        this.reFileUrl = reFileUrl;
        this.reMessageKey = reMessageKey;
        this.reMediaLength = reMediaLength;
        messageTime = new Date().getTime();
    }

    /**
     * Each constructor from here down repeats a non-reply file or media form and appends the same
     * reply tail. The tail begins with a boolean and an int, so it cannot collide with the shorter
     * forms.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, boolean isReply, int rePosition, String reSenderName, String reSenderId, String reType, String reMessageKey, String reText, String reFileUrl, String reMediaLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.isReply = isReply;
        this.rePosition = rePosition;
        this.reSenderName = reSenderName;
        this.reSenderId = reSenderId;
        this.reType = reType;
        this.reText = reText;
        this.reFileUrl = reFileUrl;
        this.reMessageKey = reMessageKey;
        this.reMediaLength = reMediaLength;
        messageTime = new Date().getTime();
    }

    /**
     * File reply with text. Apart from the reply tail it matches the nine-argument file form.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, String message, boolean isReply, int rePosition, String reSenderName, String reSenderId, String reType, String reMessageKey, String reText, String reFileUrl, String reMediaLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.textMessage = message;
        this.isReply = isReply;
        this.rePosition = rePosition;
        this.reSenderName = reSenderName;
        this.reSenderId = reSenderId;
        this.reType = reType;
        this.reText = reText;
        this.reFileUrl = reFileUrl;
        this.reMessageKey = reMessageKey;
        this.reMediaLength = reMediaLength;
        messageTime = new Date().getTime();
    }

    /**
     * Gallery file reply. Its ninth argument is a boolean, which separates it from the text
     * variant that follows.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, boolean isFromGallery, String phoneFilePath, boolean isReply, int rePosition, String reSenderName, String reSenderId, String reType, String reMessageKey, String reText, String reFileUrl, String reMediaLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.isFromGallery = isFromGallery;
        this.phoneFilePath = phoneFilePath;
        this.isReply = isReply;
        this.rePosition = rePosition;
        this.reSenderName = reSenderName;
        this.reSenderId = reSenderId;
        this.reType = reType;
        this.reText = reText;
        this.reFileUrl = reFileUrl;
        this.reMessageKey = reMessageKey;
        this.reMediaLength = reMediaLength;
        messageTime = new Date().getTime();
    }

    /**
     * Gallery file reply with text.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, String message, boolean isFromGallery, String phoneFilePath, boolean isReply, int rePosition, String reSenderName, String reSenderId, String reType, String reMessageKey, String reText, String reFileUrl, String reMediaLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.textMessage = message;
        this.isFromGallery = isFromGallery;
        this.phoneFilePath = phoneFilePath;
        this.isReply = isReply;
        this.rePosition = rePosition;
        this.reSenderName = reSenderName;
        this.reSenderId = reSenderId;
        this.reType = reType;
        this.reText = reText;
        this.reFileUrl = reFileUrl;
        this.reMessageKey = reMessageKey;
        this.reMediaLength = reMediaLength;
        messageTime = new Date().getTime();
    }

    /**
     * Video reply without text, with twenty arguments.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, boolean isFromGallery, String phoneFilePath, String videoLength, boolean isReply, int rePosition, String reSenderName, String reSenderId, String reType, String reMessageKey, String reText, String reFileUrl, String reMediaLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.isFromGallery = isFromGallery;
        this.phoneFilePath = phoneFilePath;
        this.videoLength = videoLength;
        this.isReply = isReply;
        this.rePosition = rePosition;
        this.reSenderName = reSenderName;
        this.reSenderId = reSenderId;
        this.reType = reType;
        this.reText = reText;
        this.reFileUrl = reFileUrl;
        this.reMessageKey = reMessageKey;
        this.reMediaLength = reMediaLength;
        messageTime = new Date().getTime();
    }

    /**
     * The widest form, with 21 arguments: twelve for text, gallery and video plus the nine reply
     * values. Any argument left null simply leaves that field null.
     */
    public Message(String userId, String userName, String type, String receiverName, String receiverId, String message_key, boolean isUploaded, String filePath, String message, boolean isFromGallery, String phoneFilePath, String videoLength, boolean isReply, int rePosition, String reSenderName, String reSenderId, String reType, String reMessageKey, String reText, String reFileUrl, String reMediaLength) {
        this.userId = userId;
        this.userName = userName;
        this.type = type;
        this.isUploaded = isUploaded;
        this.receiverName = receiverName;
        this.message_key = message_key;
        this.receiverId = receiverId;
        this.filePath = filePath;
        this.textMessage = message;
        this.isFromGallery = isFromGallery;
        this.phoneFilePath = phoneFilePath;
        this.videoLength = videoLength;
        this.isReply = isReply;
        this.rePosition = rePosition;
        this.reSenderName = reSenderName;
        this.reSenderId = reSenderId;
        this.reType = reType;
        this.reText = reText;
        this.reFileUrl = reFileUrl;
        this.reMessageKey = reMessageKey;
        this.reMediaLength = reMediaLength;
        messageTime = new Date().getTime();
    }

    /**
     * Called only through CREATOR below. Each read must match the type and position of the
     * corresponding write in writeToParcel.
     */
    protected Message(Parcel in) {
        this.textMessage = in.readString();
        this.userName = in.readString();
        this.userImage = in.readString();
        this.userId = in.readString();
        this.type = in.readString();
        this.message_key = in.readString();
        this.phoneFilePath = in.readString();
        this.keyPath = in.readString();
        this.gif_Uri = in.readString();
        this.receiverId = in.readString();
        this.receiverName = in.readString();
        this.audioFile = in.readString();
        this.audioLength = in.readString();
        this.videoLength = in.readString();
        this.messageTime = in.readLong();
        this.filePath = in.readString();
        // Any non-zero byte counts as true, matching the 1/0 bytes that writeToParcel produces.
        this.isUploaded = in.readByte() != 0;
        this.isFromGallery = in.readByte() != 0;
        this.isReply = in.readByte() != 0;
        this.reText = in.readString();
        this.reFileUrl = in.readString();
        this.reMessageKey = in.readString();
        this.reMediaLength = in.readString();
        this.reSenderName = in.readString();
        this.reSenderId = in.readString();
        this.reType = in.readString();
        this.rePosition = in.readInt();
        this.totalViews = in.readInt();
        this.videoThumb = in.readString();
        this.senderId = in.readString();
        this.videoThumbPhone = in.readString();
        this.isDownloaded = in.readByte() != 0;
        this.requesterName = in.readString();
        this.userType = in.readString();
        this.userEmail = in.readString();
        this.song = in.readString();
        this.isRead = in.readByte() != 0;
        this.sent = in.readByte() != 0;
        this.shareContent = in.readByte() != 0;
        this.compressed = in.readByte() != 0;
        this.contentType = in.readString();
        this.edit = in.readString();
        this.forwarded = in.readByte() != 0;
        this.reported = in.readByte() != 0;
        this.note = in.readByte() != 0;
        this.blocked = in.readByte() != 0;
        this.web = in.readByte() != 0;
        // trans is the last value written, so it is the last one read. A new field belongs after
        // it in both methods.
        this.trans = in.readString();
    }

    /**
     * Android finds this field by its exact public static name CREATOR when rebuilding a Message
     * from a Parcel. Renaming it or making it non-static breaks unmarshalling.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            // Returns an array of nulls, which the framework fills one element at a time when
            // reading typed arrays.
            return new Message[size];
        }
    };

    /**
     * The accessors below hold no logic. The database mapper derives each stored key from the
     * accessor name, so renaming a getter or setter changes the key a value is written under and
     * read from.
     */
    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage_key() {
        return message_key;
    }

    public void setMessage_key(String message_key) {
        this.message_key = message_key;
    }

    public String getPhoneFilePath() {
        return phoneFilePath;
    }

    public void setPhoneFilePath(String phoneFilePath) {
        this.phoneFilePath = phoneFilePath;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    public String getGif_Uri() {
        return gif_Uri;
    }

    public void setGif_Uri(String gif_Uri) {
        this.gif_Uri = gif_Uri;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(String audioLength) {
        this.audioLength = audioLength;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The text and GIF constructors never take this flag, so for those messages it stays false
     * unless setUploaded is called.
     */
    public boolean isIsUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    /**
     * Only the constructors that also take phoneFilePath set this flag. Every other construction
     * path leaves it false.
     */
    public boolean isIsFromGallery() {
        return isFromGallery;
    }

    public void setFromGallery(boolean fromGallery) {
        isFromGallery = fromGallery;
    }

    /**
     * Only a reply constructor or setReply makes this true. Otherwise the re-prefixed Strings stay
     * null and rePosition stays 0.
     */
    public boolean isIsReply() {
        return isReply;
    }

    public void setReply(boolean reply) {
        isReply = reply;
    }

    public String getReFileUrl() {
        return reFileUrl;
    }

    public void setReFileUrl(String reFileUrl) {
        this.reFileUrl = reFileUrl;
    }

    public String getReText() {
        return reText;
    }

    public void setReText(String reText) {
        this.reText = reText;
    }

    public String getReMessageKey() {
        return reMessageKey;
    }

    public void setReMessageKey(String reMessageKey) {
        this.reMessageKey = reMessageKey;
    }

    public String getReMediaLength() {
        return reMediaLength;
    }

    public void setReMediaLength(String reMediaLength) {
        this.reMediaLength = reMediaLength;
    }

    public String getReSenderName() {
        return reSenderName;
    }

    public void setReSenderName(String reSenderName) {
        this.reSenderName = reSenderName;
    }

    public String getReType() {
        return reType;
    }

    public void setReType(String reType) {
        this.reType = reType;
    }

    /**
     * A value of 0 does not by itself mean there is no reply, because non-reply messages also hold
     * 0. Check isIsReply first.
     */
    public int getRePosition() {
        return rePosition;
    }

    public void setRePosition(int rePosition) {
        this.rePosition = rePosition;
    }

    /**
     * No constructor sets this value. It starts at 0 from the field initializer and changes only
     * through setTotalViews or a Parcel read.
     */
    public int getTotalViews() {
        return totalViews;
    }

    /**
     * senderId is set only through this setter or a Parcel read. It is separate from userId, which
     * every convenience constructor fills.
     */
    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReSenderId() {
        return reSenderId;
    }

    public void setReSenderId(String reSenderId) {
        this.reSenderId = reSenderId;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }

    public void setTotalViews(int totalViews) {
        this.totalViews = totalViews;
    }

    public String getVideoThumb() {
        return videoThumb;
    }

    public void setVideoThumb(String videoThumb) {
        this.videoThumb = videoThumb;
    }

    public String getVideoThumbPhone() {
        return videoThumbPhone;
    }

    public void setVideoThumbPhone(String videoThumbPhone) {
        this.videoThumbPhone = videoThumbPhone;
    }


    public String getRequesterName() {
        return requesterName;
    }

    public void setRequesterName(String requesterName) {
        this.requesterName = requesterName;
    }

    /**
     * Exclude on the getter and on the field keeps shareContent out of database writes and reads.
     * A message loaded from the database always has it false.
     */
    @Exclude
    public boolean isShareContent() {
        return shareContent;
    }

    public void setShareContent(boolean shareContent) {
        this.shareContent = shareContent;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    /**
     * The getter and field share the name isDownloaded, while the setter drops the prefix.
     */
    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * sent and isRead default to false, and no constructor sets either of them.
     */
    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isIsRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    /**
     * Exclude keeps trans out of the database in both directions, so it exists only in memory and
     * in Parcels.
     */
    @Exclude
    public String getTrans() {
        return trans;
    }

    public void setTrans(String trans) {
        this.trans = trans;
    }

    public boolean isNote() {
        return note;
    }

    public void setNote(boolean note) {
        this.note = note;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isWeb() {
        return web;
    }

    public void setWeb(boolean web) {
        this.web = web;
    }


    /**
     * Returns 0 because the Parcel carries only strings, numbers and bytes and no file
     * descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The fields follow the methods. Their declaration order has no effect on the Parcel format,
     * which writeToParcel alone defines.
     */
    private String textMessage;
    private String userName;
    private String userImage;
    private String userId;
    private String type;
    private String message_key;
    private String phoneFilePath;
    private String keyPath;
    private String gif_Uri;
    private String receiverId;
    private String audioFile;
    private String receiverName;
    private String audioLength;
    private String videoLength;
    /**
     * Milliseconds since the epoch. It stays 0 after the no-argument constructor until
     * setMessageTime or the database mapper fills it.
     */
    private long messageTime;
    private String filePath;
    private boolean isUploaded;
    private boolean isFromGallery;
    private boolean isReply;
    private String reFileUrl;
    private String reText;
    private String reMessageKey;
    private String reMediaLength;
    private String reSenderName;
    private String reType;
    private int rePosition;
    /**
     * Explicitly 0, the same as the Java default, so the Parcel and database paths both start from
     * 0.
     */
    private int totalViews = 0;
    private String videoThumb;
    private String senderId;
    private String reSenderId;
    private String videoThumbPhone;
    private boolean isDownloaded;
    private String requesterName;
    /**
     * Field-level Exclude, paired with the annotated getter, so the mapper skips shareContent
     * whichever way it inspects the class.
     */
    @Exclude
    private boolean shareContent;
    private String song;
    private String userEmail;
    private String userType;
    private boolean compressed;
    private boolean isRead;
    private boolean sent;
    private String contentType;
    private String edit;
    private boolean forwarded;
    private boolean reported;
    @Exclude
    private String trans;
    /**
     * note, blocked and web are never set by a constructor. They start false and change only
     * through their setters, the database mapper or a Parcel read.
     */
    private boolean note;
    private boolean blocked;
    private boolean web;

}
