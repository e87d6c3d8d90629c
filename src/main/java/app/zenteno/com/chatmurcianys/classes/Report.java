/*
 * Holds one report as a plain object with getters and setters. It does not implement Parcelable,
 * so unlike its neighbours it has no parcel form. The three-argument constructor fills byUid,
 * start and end, and the other fields stay null until their setters run.
 */
package app.zenteno.com.chatmurcianys.classes;

import androidx.annotation.Keep;

@Keep
public class Report {

    private String groupId;
    private String groupType;
    private String msgId;
    private String uid;
    private long start;
    private long end;
    private String reason;
    private String byUid;

    /**
     * Leaves every string null and both longs 0.
     */
    public Report() {
    }

    /**
     * Stores start and end as given, with no check on their order.
     */
    public Report(String byUid, long start, long end) {
        this.byUid = byUid;
        this.start = start;
        this.end = end;
    }

    public String getByUid() {
        return byUid;
    }

    public long getEnd() {
        return end;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getReason() {
        return reason;
    }

    public long getStart() {
        return start;
    }

    public String getUid() {
        return uid;
    }

    public void setByUid(String byUid) {
        this.byUid = byUid;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
