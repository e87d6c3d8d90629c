/*
 * Has the same shape as SessionFactory, but the worker is built from a b_2 value instead of
 * SessionParameters.
 */
package app.work;

import android.content.Context;

import androidx.work.b_2;

import java.util.UUID;

import tasks.SessionWorker;

public interface SessionFactoryWithData {
    SessionWorker create(Context context, UUID id, b_2 data);
}
