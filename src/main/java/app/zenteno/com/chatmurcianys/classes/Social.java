/*
 * Holds seven optional text fields and passes them through Parcel. They are the same set, fb, tw,
 * ig, tk, yt, wa and desc, that Role also carries. Any of them may be null, since the no-argument
 * constructor sets none and Parcel string writes and reads carry null through.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Social implements Parcelable {

    private String fb;
    private String tw;
    private String ig;
    private String tk;
    private String yt;
    private String wa;
    private String desc;

    public Social() {
    }

    /**
     * Writes the seven strings in a fixed order that the Parcel constructor reads back one to one.
     * A Parcel stores no field names, so order alone matches values to fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fb);
        dest.writeString(tw);
        dest.writeString(ig);
        dest.writeString(tk);
        dest.writeString(yt);
        dest.writeString(wa);
        dest.writeString(desc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected Social(Parcel in) {
        fb = in.readString();
        tw = in.readString();
        ig = in.readString();
        tk = in.readString();
        yt = in.readString();
        wa = in.readString();
        desc = in.readString();
    }

    /**
     * Android finds this public static field by name to rebuild a Social from a Parcel. newArray
     * returns an array of nulls.
     */
    public static final Creator<Social> CREATOR = new Creator<Social>() {
        @Override
        public Social createFromParcel(Parcel in) {
            return new Social(in);
        }

        @Override
        public Social[] newArray(int size) {
            return new Social[size];
        }
    };

    public String getDesc() {
        return desc;
    }

    public String getFb() {
        return fb;
    }

    public String getIg() {
        return ig;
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

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFb(String fb) {
        this.fb = fb;
    }

    public void setIg(String ig) {
        this.ig = ig;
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
