/*
 * Eighteen constants that tag input fields, from ADMIN_EMAIL through IMG.
 */
package app.zenteno.com.chatmurcianys.enums;

public enum InputType {
    ADMIN_EMAIL, HOST_NAME, TITLE, DESC, FEED, WEB, PHONE, POD_EMAIL, MSG, FB, TW, IG, YT, TK, GENRE, LANG, COUNTRY, IMG
}
