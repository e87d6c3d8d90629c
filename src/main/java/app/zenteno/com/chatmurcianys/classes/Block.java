package app.zenteno.com.chatmurcianys.classes;

import androidx.annotation.Keep;

/**
 * A report of a chat message, written to report/{chatId}/{userId}. The getters are what the
 * database writes; msgId is the key the newer Report reads.
 */
@Keep
public class Block {
    private final String userName;
    private final String msgId;
    private final int count;

    public Block(String userName, String msgId, int count) {
        this.userName = userName;
        this.msgId = msgId;
        this.count = count;
    }

    public String getUserName() {
        return userName;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getCount() {
        return count;
    }
}
