/*
 * Three group kinds as constants: RADIO, PODCAST and GROUP.
 */
package app.zenteno.com.chatmurcianys.enums;

public enum GroupType {
    RADIO, PODCAST, GROUP
}
