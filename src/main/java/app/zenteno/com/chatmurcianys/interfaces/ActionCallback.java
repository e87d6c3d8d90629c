package app.zenteno.com.chatmurcianys.interfaces;

import app.zenteno.com.chatmurcianys.enums.DialogConstants.ReportType;

/**
 * Tells the opener of a friend, role or report dialog how it ended. message is the text the
 * dialog built for the user (often empty) and type the action that finished, or null when the
 * dialog only closed.
 */
public interface ActionCallback {
    void onSuccess(String message, ReportType type);

    void onDismiss(String message, ReportType type);
}
