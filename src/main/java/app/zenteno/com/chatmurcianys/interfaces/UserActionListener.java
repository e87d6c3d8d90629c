package app.zenteno.com.chatmurcianys.interfaces;

import android.widget.ImageButton;

import app.zenteno.com.chatmurcianys.classes.User;
import app.zenteno.com.chatmurcianys.enums.DialogConstants.DialogRole;

/**
 * Row actions of the user lists. role is the list's role, or null where the list has none.
 */
public interface UserActionListener {
    /**
     * False once the host is finishing. The adapters then load no images.
     */
    boolean isActive();

    void onUserClick(User user, DialogRole role);

    void onImageClick(User user);

    void onMenuClick(User user, ImageButton anchor, DialogRole role);
}
