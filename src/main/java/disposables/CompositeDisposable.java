/*
 * Collects Disposable items and disposes all of them when dispose is called. The volatile flag is
 * checked once without the lock and again inside it, so calls on an already disposed container
 * skip locking. An item added after disposal is disposed at once instead of stored. dispose swaps
 * the set out under the lock and disposes its items outside it.
 */
package disposables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import core.Disposable;
import util.Errors;

public final class CompositeDisposable implements Disposable {
    private Set disposables;
    private volatile boolean disposed;

    /**
     * Keeps going after a failing item. The error list is created only on the first failure, so
     * Errors.handle receives null when nothing threw.
     */
    private static void disposeAll(Collection collection) {
        if (collection == null) {
            return;
        }
        List list = null;
        for (Object next : collection) {
            try {
                ((Disposable) next).dispose();
            } catch (Throwable th) {
                if (list == null) {
                    list = new ArrayList();
                }
                list.add(th);
            }
        }
        Errors.handle(list);
    }

    public void add(Disposable disposable) {
        // An already-disposed item is neither stored nor disposed again.
        if (disposable.isDisposed()) {
            return;
        }
        if (!this.disposed) {
            synchronized (this) {
                if (!this.disposed) {
                    if (this.disposables == null) {
                        // The set is created only when the first item arrives.
                        this.disposables = new HashSet(4);
                    }
                    this.disposables.add(disposable);
                    return;
                }
            }
        }
        disposable.dispose();
    }

    /**
     * Disposes the item only if it was actually in the set. After the container is disposed, this
     * does nothing. The dispose call runs outside the lock.
     */
    public void remove(Disposable disposable) {
        boolean remove;
        Set set;
        if (!this.disposed) {
            synchronized (this) {
                if (!this.disposed && (set = this.disposables) != null) {
                    remove = set.remove(disposable);
                } else {
                    return;
                }
            }
            if (remove) {
                disposable.dispose();
            }
        }
    }

    @Override // core.Disposable
    public void dispose() {
        if (this.disposed) {
            return;
        }
        Set set;
        synchronized (this) {
            if (this.disposed) {
                return;
            }
            // The flag is set under the same lock as add, so a concurrent add either lands in the
            // set taken here or sees the flag and disposes its own item.
            this.disposed = true;
            set = this.disposables;
            this.disposables = null;
        }
        disposeAll(set);
    }

    @Override // core.Disposable
    public boolean isDisposed() {
        return this.disposed;
    }
}
