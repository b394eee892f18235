/*
 * Holds the Context the update component is built on. ContextModule reads it through the
 * package-private getContext.
 */
package app.update;

import android.content.Context;

/**
 * Supplies the context the component is built on. The application context is kept when there is
 * one, so an activity passed in is not held.
 */
public final class AppUpdateModule {
    private final Context context;

    /**
     * A null context throws NullPointerException on the first line.
     */
    public AppUpdateModule(Context context) {
        Context appContext = context.getApplicationContext();
        // The fallback keeps getContext non-null whenever a context was passed.
        this.context = appContext != null ? appContext : context;
    }

    final Context getContext() {
        return this.context;
    }
}
