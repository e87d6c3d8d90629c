/*
 * Holds the latest Context and passes it to registered OnContextAvailableListeners. The field is
 * volatile and the set is copy-on-write, so listeners can be added or removed while
 * onContextAvailable iterates them. clearContext drops the context but keeps every listener.
 */
package app.context;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextHolder {

    private volatile Context context;
    private final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet<>();

    public final void addListener(OnContextAvailableListener listener) {
        // The field is read once, so the null check and the callback use the same context even if
        // another thread changes it.
        Context current = context;
        if (current != null) {
            listener.onContextAvailable(current);
        }
        listeners.add(listener);
    }

    public final void onContextAvailable(Context context) {
        this.context = context;
        for (OnContextAvailableListener contextListener : listeners) {
            contextListener.onContextAvailable(context);
        }
    }

    public final void removeListener(OnContextAvailableListener listener) {
        listeners.remove(listener);
    }

    public final void clearContext() {
        context = null;
    }

    public final Context getContext() {
        return context;
    }
}
