package app.zenteno.com.chatmurcianys.enums;

/**
 * Database node names. name() is the node, so the constants keep their lower-case spelling.
 */
public enum DatabaseNode {
    reportPod
}
