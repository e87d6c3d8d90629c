/*
 * Describes one role through five boolean flags, twelve strings and one long, passed between
 * Android components through Parcel. setName keeps lcName in step with name. setLcName and the
 * Parcel constructor set lcName directly, so a parcel keeps whatever pair was written.
 * writeToParcel and the Parcel constructor share a fixed order: flags, strings, then date.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Role implements Parcelable {

    //opciones rol
    private boolean owner;
    private boolean admin;
    private boolean mod;
    private boolean dj;
    private boolean fol;
    private String name;
    private String lcName;
    private String img;
    private String country;
    private String desc;
    private String hirer;
    private String fb;
    private String tw;
    private String ig;
    private String tk;
    private String yt;
    private String wa;
    private long date;

    /**
     * The only constructor besides the Parcel one. Every flag starts false, every string null and
     * date 0.
     */
    public Role() {
    }

    /**
     * Sets lcName to the lowercased name using the default locale, so "Night Show" gives "night
     * show". A null name sets lcName to null instead of throwing.
     */
    public void setName(String name) {
        this.name = name;
        this.lcName = name != null ? name.toLowerCase() : null;
    }

    /**
     * Flags go first as 1 or 0 bytes, then the twelve strings, then date. The Parcel constructor
     * must read in this same order, since a Parcel carries no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (owner ? 1 : 0));
        dest.writeByte((byte) (admin ? 1 : 0));
        dest.writeByte((byte) (mod ? 1 : 0));
        dest.writeByte((byte) (dj ? 1 : 0));
        dest.writeByte((byte) (fol ? 1 : 0));
        dest.writeString(name);
        dest.writeString(lcName);
        dest.writeString(img);
        dest.writeString(country);
        dest.writeString(desc);
        dest.writeString(hirer);
        dest.writeString(fb);
        dest.writeString(tw);
        dest.writeString(ig);
        dest.writeString(tk);
        dest.writeString(yt);
        dest.writeString(wa);
        dest.writeLong(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A non-zero byte reads as true. lcName is taken from the parcel as written, not recomputed
     * from name.
     */
    protected Role(Parcel in) {
        owner = in.readByte() != 0;
        admin = in.readByte() != 0;
        mod = in.readByte() != 0;
        dj = in.readByte() != 0;
        fol = in.readByte() != 0;
        name = in.readString();
        lcName = in.readString();
        img = in.readString();
        country = in.readString();
        desc = in.readString();
        hirer = in.readString();
        fb = in.readString();
        tw = in.readString();
        ig = in.readString();
        tk = in.readString();
        yt = in.readString();
        wa = in.readString();
        date = in.readLong();
    }

    /**
     * Android finds this public static field by name to rebuild a Role from a Parcel. newArray
     * returns an array of nulls of the requested size.
     */
    public static final Creator<Role> CREATOR = new Creator<Role>() {
        @Override
        public Role createFromParcel(Parcel in) {
            return new Role(in);
        }

        @Override
        public Role[] newArray(int size) {
            return new Role[size];
        }
    };

    public String getCountry() {
        return country;
    }

    public long getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public String getFb() {
        return fb;
    }

    public String getHirer() {
        return hirer;
    }

    public String getIg() {
        return ig;
    }

    public String getImg() {
        return img;
    }

    public String getLcName() {
        return lcName;
    }

    public String getName() {
        return name;
    }

    public String getTk() {
        return tk;
    }

    public String getTw() {
        return tw;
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

    public boolean isMod() {
        return mod;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDj(boolean dj) {
        this.dj = dj;
    }

    public void setFb(String fb) {
        this.fb = fb;
    }

    public void setFol(boolean fol) {
        this.fol = fol;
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

    /**
     * Overwrites lcName without looking at name, so after this call the two may no longer match.
     */
    public void setLcName(String lcName) {
        this.lcName = lcName;
    }

    public void setMod(boolean mod) {
        this.mod = mod;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public void setTk(String tk) {
        this.tk = tk;
    }

    public void setTw(String tw) {
        this.tw = tw;
    }

    public void setWa(String wa) {
        this.wa = wa;
    }

    public void setYt(String yt) {
        this.yt = yt;
    }
}
