/*
 * Holds a note made of a message, an img string and an aud string, and Android can pass it between
 * components as a Parcel. writeToParcel and Note(Parcel) move the three strings in the order msg,
 * img, aud, and the two must keep that order matched.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Note implements Parcelable
{
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(msg);
        dest.writeString(img);
        dest.writeString(aud);
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /**
     * Stores the three strings as given. Nothing is checked or derived, and any of them may be
     * null.
     */
    public Note(String msg, String img, String aud) {
        this.msg = msg;
        this.img = img;
        this.aud = aud;
    }

    public Note() {}

    /**
     * Reads msg, img and aud by position, in writeToParcel's order.
     */
    protected Note(Parcel in)
    {
        msg = in.readString();
        img = in.readString();
        aud = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAud() {
        return aud;
    }

    public String getImg() {
        return img;
    }

    public String getMsg() {
        return msg;
    }

    public void setAud(String aud) {
        this.aud = aud;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    private String msg;
    private String img;
    private String aud;
}
