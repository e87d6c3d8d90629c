/*
 * Pairs a lifecycle owner with a new SavedStateRegistry and drives attach, restore and save on
 * that registry. performAttach must run while the owner's lifecycle is still INITIALIZED.
 * performRestore runs the attach first if it has not happened yet, and must be called before the
 * owner reaches STARTED. performSave forwards its bundle to the registry.
 */
package savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateRegistryController {
    public static final Factory FACTORY = new Factory();
    /**
     * Becomes true only when performAttach finishes, and performRestore reads it to avoid
     * attaching twice.
     */
    private boolean restored;
    private final LifecycleOwner owner;
    private final SavedStateRegistry savedStateRegistry;

    private SavedStateRegistryController(LifecycleOwner owner) {
        this.owner = owner;
        this.savedStateRegistry = new SavedStateRegistry();
    }

    public static final SavedStateRegistryController create(LifecycleOwner lifecycleOwner) {
        return FACTORY.create(lifecycleOwner);
    }

    public final SavedStateRegistry getSavedStateRegistry() {
        return this.savedStateRegistry;
    }

    public final void performAttach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        // Any state other than INITIALIZED throws; CREATED, for example, is rejected.
        if (!(lifecycle.getCurrentState() == Lifecycle.State.INITIALIZED)) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage".toString());
        }
        lifecycle.a(new Recreator(this.owner));
        this.savedStateRegistry.e(lifecycle);
        this.restored = true;
    }

    public final void performRestore(Bundle bundle) {
        if (!this.restored) {
            performAttach();
        }
        Lifecycle lifecycle = this.owner.getLifecycle();
        // Lifecycle states are ordered, so STARTED and RESUMED throw here, while INITIALIZED and
        // CREATED pass.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException(("performRestore cannot be called when owner is " + lifecycle.getCurrentState()).toString());
        }
        this.savedStateRegistry.f(bundle);
    }

    public final void performSave(Bundle bundle) {
        this.savedStateRegistry.g(bundle);
    }

    /**
     * The constructor is private, so FACTORY is the only instance.
     */
    public static final class Factory {
        private Factory() {
        }

        public final SavedStateRegistryController create(LifecycleOwner lifecycleOwner) {
            return new SavedStateRegistryController(lifecycleOwner);
        }
    }
}
