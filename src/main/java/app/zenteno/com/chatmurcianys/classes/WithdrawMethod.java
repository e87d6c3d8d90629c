/*
 * Stores one withdraw method record for a user: a method string, an email, a phone, a date and a
 * verified flag, and lets it travel as a Parcelable. It is filled through the empty constructor
 * and setters. The Parcel constructor reads userId, method, email, phone, date, then verified, in
 * the same order writeToParcel writes them.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class WithdrawMethod implements Parcelable
{
    private String userId, method, email, phone;
    private long date;
    /**
     * verified starts false and changes only through setVerified or a parcel read.
     */
    private boolean verified;
    public WithdrawMethod()
    {
    }

    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public boolean isVerified()
    {
        return verified;
    }

    public void setVerified(boolean verified)
    {
        this.verified = verified;
    }
    @Override
    public void writeToParcel(Parcel dest, int i)
    {
        dest.writeString(userId);
        dest.writeString(method);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeLong(date);
        // verified goes out as one byte and is read back as true for any nonzero value.
        dest.writeByte((byte) (verified ? 1 : 0));
    }

    protected WithdrawMethod(Parcel in)
    {
        userId = in.readString();
        method = in.readString();
        email = in.readString();
        phone = in.readString();
        date = in.readLong();
        verified = in.readByte() != 0;
    }

    /**
     * CREATOR is the static field Android uses to rebuild instances from a Parcel and to create
     * typed arrays; it must stay public, static and named CREATOR.
     */
    public static final Creator<WithdrawMethod> CREATOR = new Creator<WithdrawMethod>() {
        @Override
        public WithdrawMethod createFromParcel(Parcel in) {
            return new WithdrawMethod(in);
        }

        @Override
        public WithdrawMethod[] newArray(int size) {
            return new WithdrawMethod[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
