/*
 * Records one product entry as strings for value, sku, price and uid plus a long date, and Android
 * can pass it as a Parcel. There is no constructor that takes values, so an instance is built
 * through the no-argument constructor and the setters. writeToParcel and Product(Parcel) move the
 * fields in the order value, sku, price, uid, date.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Product implements Parcelable
{
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(value);
        dest.writeString(sku);
        dest.writeString(price);
        dest.writeString(uid);
        dest.writeLong(date);
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Leaves all the strings null and date at 0. Nothing here stamps the current time, so date
     * stays 0 until setDate is called.
     */
    public Product() {}

    /**
     * Must read in the order writeToParcel writes, with the long date last.
     */
    protected Product(Parcel in)
    {
        value = in.readString();
        sku = in.readString();
        price = in.readString();
        uid = in.readString();
        date = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getDate() {
        return date;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getUid() {
        return uid;
    }

    public String getValue() {
        return value;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * value and price are held as strings, not numbers, so any arithmetic on them needs parsing
     * first.
     */
    private String value;
    private String sku;
    private String price;
    private String uid;
    private long date;
}
