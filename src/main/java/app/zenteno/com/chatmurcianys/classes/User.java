/*
 * Models a user profile with identity, display, role, social-link and timing fields, and passes it
 * between Android components as a Parcelable. Three convenience constructors set email, name, a
 * caller-supplied lower-case name and profile image. The five-argument one also sets a message,
 * and the six-argument one also sets name_change and the playing flag; all three stamp
 * date_created from the device clock. Two setters do more than assign: setName also derives
 * lowCaseName, and setProfile_Image also copies the image into img. writeToParcel and the Parcel
 * constructor move all fields in one fixed sequence, and both sides must keep it identical.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Date;

@Keep
public class User implements Parcelable {
    /**
     * lowCaseName is stored apart from name. The constructors take it as an argument, while
     * setName derives it, so the two can disagree.
     */
    private String email, name, userId, profile_Image, name_change, message, about, relationship, stream, phone;
    /**
     * djImage, adminImage, hostName and adminName are set only through their setters or a parcel
     * read; no constructor fills them.
     */
    private String lowCaseName, djImage, adminImage, hostName, adminName, banner, creatorId, type, senderId, from;
    /**
     * fb, tw, ig, tk, yt and wa are plain strings with no format checks in this class.
     */
    private String img, hirer, desc, country, fb, tw, ig, tk, yt, wa;
    private int count, group;
    private boolean isPlaying, isCreator, isOnline, screenBlock, invite, owner, admin, mod, dj, fol;
    /**
     * date, requestDate and lastSeen are primitive longs. They start at 0 and can never hold null,
     * even though their getters and setters use Long.
     */
    private long date, requestDate, lastSeen;
    private long date_created;

    /**
     * Does not check that lowCaseName matches name. For example, name "Radio Mix" with lowCaseName
     * "radiomix" is stored exactly as given. Only setName keeps the two in step.
     */
    public User(String email, String name, String lowCaseName, String profile_Image) {
        this.email = email;
        this.name = name;
        this.profile_Image = profile_Image;
        this.date_created = (new Date()).getTime();
        this.lowCaseName = lowCaseName;
    }

    /**
     * Adds an initial message to what the four-argument constructor sets; every other field keeps
     * its default.
     */
    public User(String email, String name, String lowCaseName, String profile_Image, String message) {
        this.email = email;
        this.name = name;
        this.profile_Image = profile_Image;
        this.message = message;
        this.date_created = (new Date()).getTime();
        this.lowCaseName = lowCaseName;
    }

    /**
     * Also sets name_change and the playing flag. Both are stored as given, and no check ties
     * name_change to name.
     */
    public User(String email, String name, String lowCaseName, String profile_Image, String name_change, boolean isPlaying) {
        this.email = email;
        this.name = name;
        this.profile_Image = profile_Image;
        this.name_change = name_change;
        this.date_created = (new Date()).getTime();
        this.isPlaying = isPlaying;
        this.lowCaseName = lowCaseName;

    }

    /**
     * The empty constructor leaves every String null, every number 0 and every flag false, for
     * code that fills the object through setters.
     */
    public User() {
    }

    public String getAbout() {
        return about;
    }

    public String getAdminImage() {
        return adminImage;
    }

    public void setAdminImage(String adminImage) {
        this.adminImage = adminImage;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public int getCount() {
        return count;
    }

    public String getCountry() {
        return country;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public long getDate() {
        return date;
    }

    /**
     * Boxes the primitive date_created, so the result is never null; 0 means it was never set.
     */
    public Long getDate_created() {
        return date_created;
    }

    public String getDesc() {
        return desc;
    }

    public String getDjImage() {
        return djImage;
    }

    public void setDjImage(String djImage) {
        this.djImage = djImage;
    }

    public String getEmail() {
        return email;
    }

    public String getFb() {
        return fb;
    }

    public String getFrom() {
        return from;
    }

    public int getGroup() {
        return group;
    }

    public String getHirer() {
        return hirer;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIg() {
        return ig;
    }

    public String getImg() {
        return img;
    }

    /**
     * Like getRequestDate, this boxes a primitive, so an unset value shows up as 0 rather than
     * null.
     */
    public Long getLastSeen() {
        return lastSeen;
    }

    public String getLowCaseName() {
        return lowCaseName;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getName_change() {
        return name_change;
    }

    public String getPhone() {
        return phone;
    }

    public String getProfile_Image() {
        return profile_Image;
    }

    public String getRelationship() {
        return relationship;
    }

    public Long getRequestDate() {
        return requestDate;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getStream() {
        return stream;
    }

    public String getTk() {
        return tk;
    }

    public String getTw() {
        return tw;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getWa() {
        return wa;
    }

    public String getYt() {
        return yt;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isDj() {
        return dj;
    }

    public boolean isFol() {
        return fol;
    }

    public boolean isInvite() {
        return invite;
    }

    public boolean isIsCreator() {
        return isCreator;
    }

    public boolean isIsOnline() {
        return isOnline;
    }

    public boolean isIsPlaying() {
        return isPlaying;
    }

    public boolean isMod() {
        return mod;
    }

    public boolean isOwner() {
        return owner;
    }

    public boolean isScreenBlock() {
        return screenBlock;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCreator(boolean creator) {
        isCreator = creator;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * Unboxes its Long argument, so passing null throws NullPointerException. The same holds for
     * setDate_created, setLastSeen and setRequestDate.
     */
    public void setDate(Long date) {
        this.date = date;
    }

    public void setDate_created(Long date_created) {
        this.date_created = date_created;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDj(boolean dj) {
        this.dj = dj;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFb(String fb) {
        this.fb = fb;
    }

    public void setFol(boolean fol) {
        this.fol = fol;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setHirer(String hirer) {
        this.hirer = hirer;
    }

    public void setIg(String ig) {
        this.ig = ig;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setInvite(boolean invite) {
        this.invite = invite;
    }

    public void setLastSeen(Long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setLowCaseName(String lowCaseName) {
        this.lowCaseName = lowCaseName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMod(boolean mod) {
        this.mod = mod;
    }

    public void setName_change(String name_change) {
        this.name_change = name_change;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public void setRequestDate(Long requestDate) {
        this.requestDate = requestDate;
    }

    public void setScreenBlock(boolean screenBlock) {
        this.screenBlock = screenBlock;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public void setTk(String tk) {
        this.tk = tk;
    }

    public void setTw(String tw) {
        this.tw = tw;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWa(String wa) {
        this.wa = wa;
    }

    public void setYt(String yt) {
        this.yt = yt;
    }

    public void setName(String name) {
        this.name = name;
        this.lowCaseName = name != null ? name.toLowerCase() : null;
    }

    /**
     * Sets profile_Image and img to the same value, so they match after this call. A later setImg
     * changes only img, and both are parcelled as separate strings.
     */
    public void setProfile_Image(String p) {
        this.profile_Image = p;
        this.img = p;
    }

    /**
     * Must read in the same sequence writeToParcel writes: twenty strings, five flag bytes, two
     * ints, four longs, five more flag bytes, then ten strings. A Parcel has no field names, so a
     * change on one side that is not mirrored on the other shifts every later read.
     */
    protected User(Parcel in) {
        email = in.readString();
        name = in.readString();
        userId = in.readString();
        profile_Image = in.readString();
        name_change = in.readString();
        lowCaseName = in.readString();
        relationship = in.readString();
        about = in.readString();
        message = in.readString();
        phone = in.readString();
        djImage = in.readString();
        adminImage = in.readString();
        hostName = in.readString();
        adminName = in.readString();
        banner = in.readString();
        stream = in.readString();
        creatorId = in.readString();
        type = in.readString();
        senderId = in.readString();
        from = in.readString();
        // Each flag byte counts as true when nonzero, matching the 1 or 0 that writeToParcel
        // stores.
        isPlaying = in.readByte() != 0;
        isCreator = in.readByte() != 0;
        isOnline = in.readByte() != 0;
        screenBlock = in.readByte() != 0;
        invite = in.readByte() != 0;
        count = in.readInt();
        group = in.readInt();
        // The four longs come back as date_created, date, requestDate, lastSeen; swapping two
        // reads would swap those timestamps without any error.
        date_created = in.readLong();
        date = in.readLong();
        requestDate = in.readLong();
        lastSeen = in.readLong();
        owner = in.readByte() != 0;
        admin = in.readByte() != 0;
        mod = in.readByte() != 0;
        dj = in.readByte() != 0;
        fol = in.readByte() != 0;
        img = in.readString();
        hirer = in.readString();
        desc = in.readString();
        country = in.readString();
        fb = in.readString();
        tw = in.readString();
        ig = in.readString();
        tk = in.readString();
        yt = in.readString();
        wa = in.readString();
    }

    /**
     * Returns 0 because no field is a file descriptor or other special object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is ignored; every field is written the same way whatever the write
     * context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(name);
        dest.writeString(userId);
        dest.writeString(profile_Image);
        dest.writeString(name_change);
        dest.writeString(lowCaseName);
        dest.writeString(relationship);
        dest.writeString(about);
        dest.writeString(message);
        dest.writeString(phone);
        dest.writeString(djImage);
        dest.writeString(adminImage);
        dest.writeString(hostName);
        dest.writeString(adminName);
        dest.writeString(banner);
        dest.writeString(stream);
        dest.writeString(creatorId);
        dest.writeString(type);
        dest.writeString(senderId);
        dest.writeString(from);
        dest.writeByte((byte) (isPlaying ? 1 : 0));
        dest.writeByte((byte) (isCreator ? 1 : 0));
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeByte((byte) (screenBlock ? 1 : 0));
        dest.writeByte((byte) (invite ? 1 : 0));
        dest.writeInt(count);
        dest.writeInt(group);
        dest.writeLong(date_created);
        dest.writeLong(date);
        dest.writeLong(requestDate);
        dest.writeLong(lastSeen);
        dest.writeByte((byte) (owner ? 1 : 0));
        dest.writeByte((byte) (admin ? 1 : 0));
        dest.writeByte((byte) (mod ? 1 : 0));
        dest.writeByte((byte) (dj ? 1 : 0));
        dest.writeByte((byte) (fol ? 1 : 0));
        dest.writeString(img);
        dest.writeString(hirer);
        dest.writeString(desc);
        dest.writeString(country);
        dest.writeString(fb);
        dest.writeString(tw);
        dest.writeString(ig);
        dest.writeString(tk);
        dest.writeString(yt);
        dest.writeString(wa);
    }

    /**
     * CREATOR is the static field Android reads to rebuild a User from a Parcel and to create
     * typed arrays; it must stay public, static and named CREATOR.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
