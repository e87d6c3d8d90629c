package app.zenteno.com.chatmurcianys.photoClasses;

/**
 * The editing tools EditingToolsAdapter offers, in its display order.
 */
public enum ToolType {
    NONE,
    BRUSH,
    TEXT,
    ERASER,
    FILTER,
    EMOJI,
    STICKER
}
