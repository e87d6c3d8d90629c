/*
 * Describes one radio entry and carries it across Android components through Parcel. The
 * five-argument constructor sets the display fields and derives lowCaseName from the name. key,
 * date_created, numLikes and verified come only through setters or a parcel. writeToParcel and the
 * Parcel constructor share one layout, in which date_created, a boxed Long that may be null,
 * travels behind a presence byte.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class RadioInfo implements Parcelable {

    private String radio_ID;
    private String radio_image;
    private String radio_Name;
    private String radio_Slogan;
    private String key;
    private String banner;
    private String lowCaseName;
    /**
     * Boxed so it can be null. writeToParcel and the Parcel constructor keep that null through a
     * flag byte.
     */
    private Long date_created;
    private int numLikes;
    private boolean verified;

    public RadioInfo(String radio_ID, String radio_image, String radio_Name, String radio_Slogan, String banner) {
        this.radio_ID = radio_ID;
        this.radio_image = radio_image;
        this.radio_Name = radio_Name;
        // radio_Name must be non-null, or toLowerCase throws NullPointerException. Lowercasing
        // uses the default locale, so "Radio Sol" gives "radio sol".
        this.lowCaseName = radio_Name.toLowerCase();
        this.radio_Slogan = radio_Slogan;
        this.banner = banner;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(radio_ID);
        dest.writeString(radio_image);
        dest.writeString(radio_Name);
        dest.writeString(radio_Slogan);
        dest.writeString(key);
        dest.writeString(banner);
        dest.writeString(lowCaseName);
        // A 0 byte alone marks null. Otherwise a 1 byte is followed by the long, so 5000 writes 1
        // and then 5000.
        if (date_created == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(date_created);
        }
        dest.writeInt(numLikes);
        dest.writeByte((byte) (verified ? 1 : 0));
    }

    protected RadioInfo(Parcel in) {
        radio_ID = in.readString();
        radio_image = in.readString();
        radio_Name = in.readString();
        radio_Slogan = in.readString();
        key = in.readString();
        banner = in.readString();
        lowCaseName = in.readString();
        // 0 means null and no long follows. Any other value means the long comes next, which keeps
        // numLikes and verified read from the right place.
        if (in.readByte() == 0) {
            date_created = null;
        } else {
            date_created = in.readLong();
        }
        numLikes = in.readInt();
        verified = in.readByte() != 0;
    }

    /**
     * Leaves all fields at Java defaults, so lowCaseName stays null until setLowCaseName is
     * called.
     */
    public RadioInfo() {

    }

    /**
     * Android finds this public static field by name to rebuild a RadioInfo from a Parcel.
     * newArray returns an array of nulls.
     */
    public static final Creator<RadioInfo> CREATOR = new Creator<RadioInfo>() {
        @Override
        public RadioInfo createFromParcel(Parcel in) {
            return new RadioInfo(in);
        }

        @Override
        public RadioInfo[] newArray(int size) {
            return new RadioInfo[size];
        }
    };

    public String getBanner() {
        return banner;
    }

    public Long getDate_created() {
        return date_created;
    }

    public String getKey() {
        return key;
    }

    public String getLowCaseName() {
        return lowCaseName;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public String getRadio_ID() {
        return radio_ID;
    }

    public String getRadio_Name() {
        return radio_Name;
    }

    public String getRadio_Slogan() {
        return radio_Slogan;
    }

    public String getRadio_image() {
        return radio_image;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setDate_created(Long date_created) {
        this.date_created = date_created;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * setRadio_Name does not touch this field, so a caller renaming the entry sets both to keep
     * them matching.
     */
    public void setLowCaseName(String lowCaseName) {
        this.lowCaseName = lowCaseName;
    }

    public void setNumLikes(int numLikes) {
        this.numLikes = numLikes;
    }

    public void setRadio_ID(String radio_ID) {
        this.radio_ID = radio_ID;
    }

    public void setRadio_Name(String radio_Name) {
        this.radio_Name = radio_Name;
    }

    public void setRadio_Slogan(String radio_Slogan) {
        this.radio_Slogan = radio_Slogan;
    }

    public void setRadio_image(String radio_image) {
        this.radio_image = radio_image;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
