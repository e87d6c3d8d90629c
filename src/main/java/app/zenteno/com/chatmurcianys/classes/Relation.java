/*
 * Holds five independent relation flags and passes them through Parcel as five bytes in the fixed
 * order friend, pending, resolve, unknown, self. Nothing in the class makes the flags exclusive.
 * Any combination can be stored and parcelled, including all false from the no-argument
 * constructor.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Relation implements Parcelable {

    private boolean friend;
    private boolean pending;
    private boolean resolve;
    private boolean unknown;
    private boolean self;

    public Relation() {
    }

    /**
     * The parameter named unknow fills the field unknown. Arguments are taken in the same order
     * the flags are parcelled.
     */
    public Relation(boolean friend, boolean pending, boolean resolve, boolean unknow, boolean self) {
        this.friend = friend;
        this.pending = pending;
        this.resolve = resolve;
        this.unknown = unknow;
        this.self = self;
    }

    /**
     * Reads each byte as true when non-zero, in the order writeToParcel writes them. Swapping two
     * lines would silently swap those flags.
     */
    protected Relation(Parcel in) {
        friend = in.readByte() != 0;
        pending = in.readByte() != 0;
        resolve = in.readByte() != 0;
        unknown = in.readByte() != 0;
        self = in.readByte() != 0;
    }

    /**
     * Android looks up this public static field by name to rebuild a Relation from a Parcel.
     */
    public static final Creator<Relation> CREATOR = new Creator<Relation>() {
        @Override
        public Relation createFromParcel(Parcel in) {
            return new Relation(in);
        }

        @Override
        public Relation[] newArray(int size) {
            return new Relation[size];
        }
    };

    public boolean isFriend() {
        return friend;
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isResolve() {
        return resolve;
    }

    public boolean isSelf() {
        return self;
    }

    public boolean isUnknown() {
        return unknown;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setResolve(boolean resolve) {
        this.resolve = resolve;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public void setUnknown(boolean unknown) {
        this.unknown = unknown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (friend ? 1 : 0));
        dest.writeByte((byte) (pending ? 1 : 0));
        dest.writeByte((byte) (resolve ? 1 : 0));
        dest.writeByte((byte) (unknown ? 1 : 0));
        dest.writeByte((byte) (self ? 1 : 0));
    }
}
