package savedstate;

/**
 * View.setTag(int, Object) accepts only resource ids as keys, so tagId must stay one.
 */
public abstract class SavedStateTags {
    // View tag key under which a view keeps its owner.
    public static final int tagId = 2131364260;
}
