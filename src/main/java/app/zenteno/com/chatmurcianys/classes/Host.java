/*
 * Holds the current host of a radio station as plain fields, with no logic and no Parcelable
 * support.
 */
package app.zenteno.com.chatmurcianys.classes;

import androidx.annotation.Keep;

/**
 * Who is live on a radio, stored at "Radio Stations/{radioId}/live". msg is the host's own live
 * line; without one the listeners show a generic text.
 */
@Keep
public class Host {
    /**
     * All seven strings start null.
     */
    private String hostId, hostName, hostImg, msg, radioId, radioImg, radioName;

    public Host() {
    }

    /**
     * Sets only the host's name and id. msg and the radio fields stay null until their setters
     * run, so listeners show the generic text until msg is set.
     */
    public Host(String hostName, String hostId) {
        this.hostName = hostName;
        this.hostId = hostId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostImg() {
        return hostImg;
    }

    public void setHostImg(String hostImg) {
        this.hostImg = hostImg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRadioId() {
        return radioId;
    }

    public void setRadioId(String radioId) {
        this.radioId = radioId;
    }

    public String getRadioImg() {
        return radioImg;
    }

    public void setRadioImg(String radioImg) {
        this.radioImg = radioImg;
    }

    public String getRadioName() {
        return radioName;
    }

    public void setRadioName(String radioName) {
        this.radioName = radioName;
    }
}
