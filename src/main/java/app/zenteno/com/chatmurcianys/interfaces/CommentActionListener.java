package app.zenteno.com.chatmurcianys.interfaces;

import app.zenteno.com.chatmurcianys.classes.Message;

import java.util.List;

/**
 * Menu actions on a story comment, handled by the story screen.
 */
public interface CommentActionListener {
    /**
     * Whether the current user may delete the comments of authorId.
     */
    boolean hasPermission(String authorId);

    void onEditMessage(Message message, int position);

    void onReplyMessage(Message message, int position);

    void onForwardMessage(int position);

    void onReportMessage(Message message);

    /**
     * A hidden (reported) comment was revealed by the current user.
     */
    void onRevealMessage(String messageKey);

    void onDeleteMessages(List<Message> messages);
}
