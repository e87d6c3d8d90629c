/*
 * Supplies one shared Disposable that always reports itself disposed and whose dispose does
 * nothing.
 */
package disposables;

import core.Disposable;

public abstract class Disposables {
    private static final EmptyDisposable EMPTY = new EmptyDisposable();

    public static Disposable empty() {
        return EMPTY;
    }

    static final class EmptyDisposable implements Disposable {
        @Override // core.Disposable
        public boolean isDisposed() {
            return true;
        }

        @Override // core.Disposable
        public void dispose() {
        }
    }
}
