/*
 * Wraps an AppUpdateModule as a Provider so its context can enter the provider graph. get and
 * getContext return the same value.
 */
package app.update;

import android.content.Context;

import app.update.internal.Provider;

/**
 * Context provider of the component. The other providers cast to it and call getContext.
 */
final class ContextModule implements Provider {
    private final AppUpdateModule module;

    ContextModule(AppUpdateModule module) {
        this.module = module;
    }

    final Context getContext() {
        return this.module.getContext();
    }

    @Override
    public final Object get() {
        return getContext();
    }
}
