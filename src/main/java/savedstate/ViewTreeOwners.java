/*
 * Stores the given lifecycle owner on a view as a tag under SavedStateTags.tagId.
 */
package savedstate;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;

public abstract class ViewTreeOwners {
    public static final void setViewTreeOwner(View view, LifecycleOwner lifecycleOwner) {
        view.setTag(SavedStateTags.tagId, lifecycleOwner);
    }
}
