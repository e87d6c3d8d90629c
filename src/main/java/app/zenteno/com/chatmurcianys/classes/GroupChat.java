/*
 * Holds a group's details for the group list and the group chat screen. It is filled by the empty
 * constructor plus setters or the database mapping, or rebuilt from a parcel. A GroupChat read
 * back from a parcel always has nativeAd null, because the Parcel constructor never sets it, so an
 * ad entry cannot be passed on this way.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A group's info (GroupChats/{groupId}/info), also passed to the group chat as the "GroupChat"
 * extra. In the group list an entry may instead hold only a native ad; the ad is not parcelled.
 * Parcelable, in the same order both ways.
 */
@Keep
public class GroupChat implements Parcelable {
    private String groupId, groupName, lowCaseName, icon, description, email, creatorId;
    /**
     * Null unless setNativeAd is called.
     */
    private NativeAd nativeAd;

    public GroupChat() {
    }

    /**
     * Reads the seven strings in the order writeToParcel writes them.
     */
    protected GroupChat(Parcel in) {
        groupId = in.readString();
        groupName = in.readString();
        lowCaseName = in.readString();
        icon = in.readString();
        description = in.readString();
        email = in.readString();
        creatorId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(groupName);
        dest.writeString(lowCaseName);
        dest.writeString(icon);
        dest.writeString(description);
        dest.writeString(email);
        dest.writeString(creatorId);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are parcelled.
        return 0;
    }

    /**
     * Android finds this under the name CREATOR when a GroupChat extra is unparcelled.
     */
    public static final Creator<GroupChat> CREATOR = new Creator<GroupChat>() {
        @Override
        public GroupChat createFromParcel(Parcel in) {
            return new GroupChat(in);
        }

        @Override
        public GroupChat[] newArray(int size) {
            return new GroupChat[size];
        }
    };

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getLowCaseName() {
        return lowCaseName;
    }

    public void setLowCaseName(String lowCaseName) {
        this.lowCaseName = lowCaseName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * A non-null value here marks the entry as an ad rather than a group.
     */
    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
