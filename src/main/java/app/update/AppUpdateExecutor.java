/*
 * Carries only a Context. AppUpdateExecutorProvider makes a new one on each get.
 */
package app.update;

import android.content.Context;

/**
 * Handed to the manager with the context it was made for. Nothing in the client runs work
 * through it yet.
 */
final class AppUpdateExecutor {
    final Context context;

    AppUpdateExecutor(Context context) {
        this.context = context;
    }
}
