/*
 * Holds one podcast's listing as a mutable bean that Android can pass as a Parcel. It covers owner
 * and contact details, the feed and social handles, int codes for language and genre, likes,
 * revenue, creation time and three flags. The full constructor fills the core listing fields and
 * stamps date, while the no-argument constructor and the setters fill the rest. copyPodcast builds
 * a separate Podcast with the same values, and writeToParcel and Podcast(Parcel) must write and
 * read the same fields in the same order. nativeAd exists only in memory: it is neither parceled
 * nor copied.
 */
package app.zenteno.com.chatmurcianys.classes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Date;

@Keep
public class Podcast implements Parcelable
{
    /**
     * Builds a new instance through the no-argument constructor and copies each parceled field
     * through its setter, so a later change to a field on the copy leaves the original as it was.
     * The strings are shared references, which does no harm because Java strings are immutable.
     * nativeAd is not copied, so the copy starts with it null. A new field has to be added here as
     * well as to both parcel methods, or copies drop it.
     */
    public Podcast copyPodcast()
    {
        Podcast copy = new Podcast();

        copy.setEmail(email);
        copy.setPod_email(pod_email);
        copy.setTitle(title);
        copy.setHost(host);
        copy.setUid(uid);
        copy.setPid(pid);
        copy.setDesc(desc);
        copy.setFeed(feed);
        copy.setWeb(web);
        copy.setPhone(phone);
        copy.setLang(lang);
        copy.setCountry(country);
        copy.setGenre(genre);
        copy.setFb(fb);
        copy.setTw(tw);
        copy.setIg(ig);
        copy.setTk(tk);
        copy.setYt(yt);
        copy.setWa(wa);
        copy.setMsgWelcome(msgWelcome);
        copy.setIcon(icon);
        copy.setLikes(likes);
        copy.setDate(date);
        copy.setRevenue(revenue);
        copy.setScreenBlock(screenBlock);
        copy.setVerified(verified);
        copy.setDonation(donation);
        copy.setLcTitle(lcTitle);
        copy.setUrl(url);

        return copy;
    }

    /**
     * Writes every field except nativeAd. The ints lang, genre and likes, the long date and the
     * double revenue sit among the strings, so Podcast(Parcel) must use the matching read method
     * at each position, not just keep the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(email);
        dest.writeString(pod_email);
        dest.writeString(title);
        dest.writeString(host);
        dest.writeString(uid);
        dest.writeString(pid);
        dest.writeString(desc);
        dest.writeString(feed);
        dest.writeString(web);
        dest.writeString(phone);
        dest.writeInt(lang);
        dest.writeString(country);
        dest.writeInt(genre);
        dest.writeString(fb);
        dest.writeString(tw);
        dest.writeString(ig);
        dest.writeString(tk);
        dest.writeString(yt);
        dest.writeString(wa);
        dest.writeString(msgWelcome);
        dest.writeString(icon);
        dest.writeInt(likes);
        dest.writeLong(date);
        dest.writeDouble(revenue);
        // Each boolean is one byte, 1 for true and 0 for false. The three are read back in the
        // order screenBlock, verified, donation.
        dest.writeByte((byte) (screenBlock ? 1 : 0));
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeByte((byte) (donation ? 1 : 0));
        dest.writeString(lcTitle);
        dest.writeString(url);
    }

    /**
     * CREATOR is the static field the Parcel framework looks up to rebuild instances and arrays;
     * both methods only delegate.
     */
    public static final Creator<Podcast> CREATOR = new Creator<Podcast>() {
        @Override
        public Podcast createFromParcel(Parcel in) {
            return new Podcast(in);
        }

        @Override
        public Podcast[] newArray(int size) {
            return new Podcast[size];
        }
    };

    /**
     * The parameters come in the order uid, host, email, title, while the body assigns email
     * first, so callers must pass arguments by declared position. date is set to the current time
     * in milliseconds. pid, pod_email, lcTitle, url, web, phone, msgWelcome, icon and the social
     * handles stay null, the flags stay false, likes stays 0 and revenue 0.0. No lower-case title
     * is derived here: lcTitle is filled only through setLcTitle.
     */
    public Podcast(String uid, String host, String email, String title, String desc, int lang, String country, int genre, String feed) {
        this.email = email;
        this.title = title;
        this.host = host;
        this.uid = uid;
        this.desc = desc;
        this.feed = feed;
        this.lang = lang;
        this.country = country;
        this.genre = genre;
        this.date = new Date().getTime();
    }

    /**
     * Leaves the strings null, the numbers at 0 and the flags false; copyPodcast starts from this
     * state.
     */
    public Podcast() {}

    /**
     * Reads in writeToParcel's order, with the same type at each position. Reading an int where a
     * string was written misaligns every value after it.
     */
    protected Podcast(Parcel in)
    {
        email = in.readString();
        pod_email = in.readString();
        title = in.readString();
        host = in.readString();
        uid = in.readString();
        pid = in.readString();
        desc = in.readString();
        feed = in.readString();
        web = in.readString();
        phone = in.readString();
        lang = in.readInt();
        country = in.readString();
        genre = in.readInt();
        fb = in.readString();
        tw = in.readString();
        ig = in.readString();
        tk = in.readString();
        yt = in.readString();
        wa = in.readString();
        msgWelcome = in.readString();
        icon = in.readString();
        likes = in.readInt();
        date = in.readLong();
        revenue = in.readDouble();
        screenBlock = in.readByte() != 0;
        verified = in.readByte() != 0;
        donation = in.readByte() != 0;
        lcTitle = in.readString();
        url = in.readString();
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getCountry() {
        return country;
    }

    public long getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public String getEmail() {
        return email;
    }

    public String getFb() {
        return fb;
    }

    public String getFeed() {
        return feed;
    }

    public int getGenre() {
        return genre;
    }

    public String getHost() {
        return host;
    }

    public String getIcon() {
        return icon;
    }

    public String getIg() {
        return ig;
    }

    public int getLang() {
        return lang;
    }

    public String getLcTitle() {
        return lcTitle;
    }

    public int getLikes() {
        return likes;
    }

    public String getMsgWelcome() {
        return msgWelcome;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public String getPhone() {
        return phone;
    }

    public String getPid() {
        return pid;
    }

    public String getPod_email() {
        return pod_email;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getTitle() {
        return title;
    }

    public String getTk() {
        return tk;
    }

    public String getTw() {
        return tw;
    }

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public String getWa() {
        return wa;
    }

    public String getWeb() {
        return web;
    }

    public String getYt() {
        return yt;
    }

    public boolean isDonation() {
        return donation;
    }

    public boolean isScreenBlock() {
        return screenBlock;
    }

    public boolean isVerified() {
        return verified;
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

    public void setDonation(boolean donation) {
        this.donation = donation;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFb(String fb) {
        this.fb = fb;
    }

    public void setFeed(String feed) {
        this.feed = feed;
    }

    public void setGenre(int genre) {
        this.genre = genre;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIg(String ig) {
        this.ig = ig;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setLcTitle(String lcTitle) {
        this.lcTitle = lcTitle;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setMsgWelcome(String msgWelcome) {
        this.msgWelcome = msgWelcome;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setPod_email(String pod_email) {
        this.pod_email = pod_email;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public void setScreenBlock(boolean screenBlock) {
        this.screenBlock = screenBlock;
    }

    /**
     * Changes only title. lcTitle is a separate field and keeps its old value unless it is set as
     * well.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setTk(String tk) {
        this.tk = tk;
    }

    public void setTw(String tw) {
        this.tw = tw;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setWa(String wa) {
        this.wa = wa;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public void setYt(String yt) {
        this.yt = yt;
    }

    /**
     * Held only in memory: it is skipped by writeToParcel and by copyPodcast, so a rebuilt or
     * copied instance has it null.
     */
    private NativeAd nativeAd;
    private String email;
    private String pod_email;
    private String title;
    private String host;
    private String uid;
    private String pid;
    private String desc;
    private String feed;
    private String web;
    private String phone;
    private int lang;
    private String country;
    private int genre;
    private String fb;
    private String tw;
    private String ig;
    private String tk;
    private String yt;
    private String wa;
    private String msgWelcome;
    private String icon;
    private int likes;
    private long date;

    /**
     * revenue is a double and is parceled with writeDouble, so it crosses the parcel unchanged.
     */
    private double revenue;

    private boolean screenBlock;

    private boolean verified;
    private boolean donation;

    private String lcTitle;
    private String url;
}
