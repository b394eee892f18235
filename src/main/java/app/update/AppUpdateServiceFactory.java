/*
 * Creates a new AppUpdateServiceConnector on each get call for the context held by the context
 * provider, which must be a ContextModule.
 */
package app.update;

import android.content.Context;

import app.update.internal.Provider;

public final class AppUpdateServiceFactory implements Provider {
    private final Provider contextProvider;

    public AppUpdateServiceFactory(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        Context context = ((ContextModule) this.contextProvider).getContext();
        return new AppUpdateServiceConnector(context);
    }
}
