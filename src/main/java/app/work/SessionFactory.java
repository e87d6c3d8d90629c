/*
 * Declares a single factory method that builds a SessionWorker from a context, a UUID and
 * SessionParameters, so implementations can be lambdas.
 */
package app.work;

import android.content.Context;

import java.util.UUID;

import tasks.SessionWorker;

public interface SessionFactory {
    SessionWorker create(Context context, UUID id, SessionParameters parameters);
}
