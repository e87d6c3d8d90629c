/*
 * Holds one song request as a mutable record: Name, Song, Artist, the RadioId it belongs to, a
 * Time stamp, a Key, a played marker, comments, a like count and a numeric value. It also carries
 * a Google Mobile Ads NativeAd reference, a playing flag, an error uid and three audio strings.
 * The public no-argument constructor, getters and setters let code build an empty instance and
 * fill it field by field. The six-argument constructor fills the request text in one call.
 */
package app.zenteno.com.chatmurcianys.classes;

import androidx.annotation.Keep;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Date;

@Keep
public class SongRequest {
    /**
     * isPlayed is a String, not a boolean, so callers compare its text; it is independent of the
     * boolean isPlaying field.
     */
    private String RadioId, Name, Song, Artist,Key,isPlayed,comments;
    private long Time;
    private int likes;
    private boolean isPlaying;
    /**
     * value is a plain long with no range check; setValue stores any number, including negatives.
     */
    private long value;
    /**
     * The class only stores this ad reference; nothing here loads, shows or releases it.
     */
    private NativeAd nativeAd;
    /**
     * These four are plain strings; auLength is text, so any duration arithmetic must parse it
     * first.
     */
    private String errorUid, auFile, auLength, auUrl;
    public SongRequest() {
    }
    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    /**
     * Time is the device clock in epoch milliseconds at construction. Key, likes and value keep
     * their defaults.
     */
    public SongRequest(String name, String song, String artist, String radioId, String isPlayed, String comments) {
        this.Name = name;
        this.Song = song;
        this.Artist = artist;
        this.RadioId = radioId;
        this.Time = (new Date()).getTime();
        this.isPlayed = isPlayed;
        this.comments = comments;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }
    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setErrorUid(String errorUid) {
        this.errorUid = errorUid;
    }

    public boolean isIsPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public String getIsPlayed() {
        return isPlayed;
    }

    public void setIsPlayed(String isPlayed) {
        this.isPlayed = isPlayed;
    }

    public String getName() {
        return Name;
    }

    public String getSong() {
        return Song;
    }

    public String getArtist() {
        return Artist;
    }

    public String getRadioId() {
        return RadioId;
    }

    public long getTime() {
        return Time;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setSong(String song) {
        this.Song = song;
    }

    public void setArtist(String artist) {
        this.Artist = artist;
    }

    public void setRadioId(String RadioId) {
        this.RadioId = RadioId;
    }

    public void setTime(long time) {
        this.Time = time;
    }
    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
    public String getAuFile() {
        return auFile;
    }

    public void setAuFile(String auFile) {
        this.auFile = auFile;
    }

    public String getAuLength() {
        return auLength;
    }

    public void setAuLength(String auLength) {
        this.auLength = auLength;
    }

    public String getAuUrl() {
        return auUrl;
    }

    public void setAuUrl(String auUrl) {
        this.auUrl = auUrl;
    }
    public String getErrorUid() {
        return errorUid;
    }
}
