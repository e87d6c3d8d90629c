/*
 * Holds one withdrawal record: value and balance amounts, date and doneDate timestamps, a user id,
 * a method with its details, a usd text field and a done flag. It is Parcelable. There is no
 * convenience constructor, so code creates an empty instance and fills it through setters; every
 * number starts at 0 and every string at null. The parcel order is uid, method, methodInfo,
 * balance, value, date, doneDate, usd, done, and the Parcel constructor reads it back in that
 * exact order.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Withdraw implements Parcelable {
    /**
     * All four longs are plain values with no range checks; setters accept any number, including
     * negatives.
     */
    private long value, balance, date, doneDate;
    /**
     * usd is stored as text, not a number, so any arithmetic with it needs parsing first.
     */
    private String uid, method, methodInfo, usd;
    private boolean done;
    public Withdraw() {
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public long getDoneDate() {
        return doneDate;
    }

    public void setDoneDate(long doneDate) {
        this.doneDate = doneDate;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethodInfo() {
        return methodInfo;
    }

    public void setMethodInfo(String methodInfo) {
        this.methodInfo = methodInfo;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsd() {
        return usd;
    }

    public void setUsd(String usd) {
        this.usd = usd;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
    /**
     * Ignores its int flags argument; done is sent as one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int i)
    {
        dest.writeString(uid);
        dest.writeString(method);
        dest.writeString(methodInfo);
        dest.writeLong(balance);
        dest.writeLong(value);
        dest.writeLong(date);
        dest.writeLong(doneDate);
        dest.writeString(usd);
        dest.writeByte((byte) (done ? 1 : 0));
    }

    /**
     * Reads back by position, so balance must be read before value just as it is written; swapping
     * them would exchange the two amounts silently.
     */
    protected Withdraw(Parcel in)
    {
        uid = in.readString();
        method = in.readString();
        methodInfo = in.readString();
        balance = in.readLong();
        value = in.readLong();
        date = in.readLong();
        doneDate = in.readLong();
        usd = in.readString();
        done = in.readByte() != 0;
    }

    /**
     * CREATOR is the static field Android uses to rebuild a Withdraw from a Parcel; it must stay
     * public, static and named CREATOR.
     */
    public static final Creator<Withdraw> CREATOR = new Creator<Withdraw>() {
        @Override
        public Withdraw createFromParcel(Parcel in) {
            return new Withdraw(in);
        }

        @Override
        public Withdraw[] newArray(int size) {
            return new Withdraw[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
