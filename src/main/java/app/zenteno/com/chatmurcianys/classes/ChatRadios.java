/*
 * Holds one radio station's profile and its admin's details as a mutable bean that Android can
 * pass between components as a Parcel. The full constructor fills the descriptive fields, derives
 * lowCaseName from the name and stamps date_created. The no-argument constructor and the setters
 * let an instance be built one field at a time. writeToParcel and ChatRadios(Parcel) are a matched
 * pair that must write and read the same fields in the same order. The nativeAd field is held only
 * in memory and never enters the parcel.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Date;

/**
 * Keep tells the code shrinker to leave this class and its members in place under their own names.
 */
@Keep
public class ChatRadios implements Parcelable
{
    /**
     * Writes every field except nativeAd in a fixed order that ChatRadios(Parcel) reads back one
     * for one. Adding, removing or reordering a write here without the same change there shifts
     * every later value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(Admin_ID);
        dest.writeString(Admin_Name);
        dest.writeString(Admin_Pass);
        dest.writeString(Radio_Name);
        dest.writeString(radio_Slogan);
        dest.writeString(Radio_Stream);
        dest.writeString(Radio_Description);
        dest.writeString(Radio_ID);
        dest.writeString(radio_image);
        // date_created is a boxed Long that may be null, so a presence byte goes first: 0 means
        // null and no long follows, 1 means a long follows. For example, an instance from the
        // no-argument constructor writes just the 0.
        if (date_created == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(date_created);
        }
        dest.writeString(banner);
        dest.writeString(phone_no);
        dest.writeString(radio_location);
        dest.writeString(radio_email);
        dest.writeString(website);
        dest.writeString(lowCaseName);
        dest.writeString(welcome);
        // Booleans travel as one byte each, 1 for true and 0 for false, and are read back as
        // "non-zero is true".
        dest.writeByte((byte) (screenBlock ? 1 : 0));
        dest.writeInt(numLikes);
        dest.writeByte((byte) (verified ? 1 : 0));
    }

    /**
     * CREATOR is the static field the Parcel framework looks up to rebuild instances; both methods
     * only delegate.
     */
    public static final Creator<ChatRadios> CREATOR = new Creator<ChatRadios>() {
        @Override
        public ChatRadios createFromParcel(Parcel in) {
            return new ChatRadios(in);
        }

        @Override
        public ChatRadios[] newArray(int size) {
            return new ChatRadios[size];
        }
    };

    /**
     * radio_Name must not be null, because lowCaseName is derived from it with toLowerCase in the
     * default locale, e.g. "Radio Sol" gives "radio sol". Radio_ID and welcome are not set here
     * and stay null, screenBlock and verified stay false, and numLikes starts at 0.
     */
    public ChatRadios(String admin_ID, String admin_Name, String admin_Pass, String radio_Name, String radio_Slogan, String radio_Stream, String radio_Description, String radio_image, String banner, String phone_no, String radio_location, String radio_email, String website) {
        Admin_ID = admin_ID;
        Admin_Name = admin_Name;
        Admin_Pass = admin_Pass;
        Radio_Name = radio_Name;
        lowCaseName = radio_Name.toLowerCase();
        this.radio_Slogan = radio_Slogan;
        Radio_Stream = radio_Stream;
        Radio_Description = radio_Description;
        this.radio_image = radio_image;
        this.banner = banner;
        this.phone_no = phone_no;
        this.radio_location = radio_location;
        this.radio_email = radio_email;
        this.website = website;
        // date_created is the creation time in milliseconds since the epoch, read from the device
        // clock.
        date_created = new Date().getTime();
    }

    /**
     * Leaves every field at its default: the strings and date_created are null, numLikes is 0 and
     * both flags are false.
     */
    public ChatRadios() {}

    /**
     * Reads in exactly the order writeToParcel writes. A Parcel carries no field names, so any
     * mismatch silently puts values into the wrong fields.
     */
    protected ChatRadios(Parcel in)
    {
        Admin_ID = in.readString();
        Admin_Name = in.readString();
        Admin_Pass = in.readString();
        Radio_Name = in.readString();
        radio_Slogan = in.readString();
        Radio_Stream = in.readString();
        Radio_Description = in.readString();
        Radio_ID = in.readString();
        radio_image = in.readString();
        // Mirrors the presence byte: 0 restores a null date, and any other value means a long
        // follows to be read.
        if (in.readByte() == 0) {
            date_created = null;
        } else {
            date_created = in.readLong();
        }
        banner = in.readString();
        phone_no = in.readString();
        radio_location = in.readString();
        radio_email = in.readString();
        website = in.readString();
        lowCaseName = in.readString();
        welcome = in.readString();
        screenBlock = in.readByte() != 0;
        numLikes = in.readInt();
        verified = in.readByte() != 0;
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getAdmin_ID() {
        return Admin_ID;
    }

    public String getAdmin_Name() {
        return Admin_Name;
    }

    public String getAdmin_Pass() {
        return Admin_Pass;
    }

    public String getBanner() {
        return banner;
    }

    public Long getDate_created() {
        return date_created;
    }

    public String getLowCaseName() {
        return lowCaseName;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public String getPhone_no() {
        return phone_no;
    }

    public String getRadio_Description() {
        return Radio_Description;
    }

    public String getRadio_ID() {
        return Radio_ID;
    }

    public String getRadio_Name() {
        return Radio_Name;
    }

    public String getRadio_Slogan() {
        return radio_Slogan;
    }

    public String getRadio_Stream() {
        return Radio_Stream;
    }

    public String getRadio_email() {
        return radio_email;
    }

    public String getRadio_image() {
        return radio_image;
    }

    public String getRadio_location() {
        return radio_location;
    }

    public String getWebsite() {
        return website;
    }

    public String getWelcome() {
        return welcome;
    }

    public boolean isScreenBlock() {
        return screenBlock;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setAdmin_ID(String admin_ID) {
        Admin_ID = admin_ID;
    }

    public void setAdmin_Name(String admin_Name) {
        Admin_Name = admin_Name;
    }

    public void setAdmin_Pass(String admin_Pass) {
        Admin_Pass = admin_Pass;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setDate_created(Long date_created) {
        this.date_created = date_created;
    }

    /**
     * Sets lowCaseName directly, with no lower-casing applied here.
     */
    public void setLowCaseName(String lowCaseName) {
        this.lowCaseName = lowCaseName;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setNumLikes(int numLikes) {
        this.numLikes = numLikes;
    }

    public void setPhone_no(String phone_no) {
        this.phone_no = phone_no;
    }

    public void setRadio_Description(String radio_Description) {
        Radio_Description = radio_Description;
    }

    public void setRadio_ID(String radio_ID) {
        Radio_ID = radio_ID;
    }

    /**
     * Changes only Radio_Name. lowCaseName keeps the value derived earlier, so both must be set to
     * keep them matching.
     */
    public void setRadio_Name(String radio_Name) {
        Radio_Name = radio_Name;
    }

    public void setRadio_Slogan(String radio_Slogan) {
        this.radio_Slogan = radio_Slogan;
    }

    public void setRadio_Stream(String radio_Stream) {
        Radio_Stream = radio_Stream;
    }

    public void setRadio_email(String radio_email) {
        this.radio_email = radio_email;
    }

    public void setRadio_image(String radio_image) {
        this.radio_image = radio_image;
    }

    public void setRadio_location(String radio_location) {
        this.radio_location = radio_location;
    }

    public void setScreenBlock(boolean screenBlock) {
        this.screenBlock = screenBlock;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setWelcome(String welcome) {
        this.welcome = welcome;
    }

    /**
     * Held only in memory: it is not written to the parcel, so an instance rebuilt from a Parcel
     * has it null.
     */
    private NativeAd nativeAd;
    private String Admin_ID;
    private String Admin_Name;
    private String Admin_Pass;
    private String Radio_Name;
    private String radio_Slogan;
    private String Radio_Stream;
    private String Radio_Description;
    private String Radio_ID;
    private String radio_image;
    private String banner;
    private String phone_no;
    private String radio_location;
    private String radio_email;
    private String website;
    private String lowCaseName;
    private String welcome;
    private Long date_created;
    private boolean screenBlock;
    private int numLikes = 0;

    /**
     * Carries Firebase Realtime Database's Exclude annotation, which concerns only that library's
     * object mapping; writeToParcel and ChatRadios(Parcel) still carry the flag.
     */
    @com.google.firebase.database.Exclude
    private boolean verified;
}
