package app.zenteno.com.chatmurcianys.enums;

/**
 * Gift kinds. name() is stored as the gift's type.
 */
public enum GiftType {
    RUBY
}
