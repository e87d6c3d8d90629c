package app.zenteno.com.chatmurcianys.enums;

/**
 * The kinds the dialogs pass around. Callers import the nested types (DialogConstants.FriendStatus,
 * ...) or name them through DialogConstants. Constant names are written to the database with
 * name(), and RadioSearchActivity indexes its chips with ChatMember.values(), so neither the names
 * nor the order of RADIO and PODCAST may change.
 */
public final class DialogConstants {

    private DialogConstants() {
    }

    /**
     * How another user stands to the current one. FriendActionDialog stores name() and reads it
     * back with valueOf.
     */
    public enum FriendStatus {
        UNKNOWN, FRIEND, PENDING, RESOLVE, SELF
    }

    /**
     * A role in a group, radio or podcast. name().toLowerCase() is the role's database node, and
     * the constant travels as a Serializable extra under "role".
     */
    public enum DialogRole {
        OWNER, ADMIN, MOD, DJ, USER, FOL
    }

    /**
     * An action on a user or a report branch. name().toLowerCase() is the report branch.
     */
    public enum ReportType {
        ADD, REMOVE, QUIT, REPORT, CANCEL, RESOLVE, SILENCE, BAN, REJECTED, REQUEST
    }

    /**
     * The kind of chat a member or a report belongs to. Str and Rad are node-name parts
     * ("report" + name() + "Msg").
     */
    public enum ChatMember {
        RADIO, PODCAST, GROUP, USER, Str, Rad
    }
}
