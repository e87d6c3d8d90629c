package app.zenteno.com.chatmurcianys.enums;

/**
 * The media a chat host may be asked to allow. ALL asks for every kind at once.
 */
public enum MediaType {
    ALL, IMAGE, VIDEO
}
