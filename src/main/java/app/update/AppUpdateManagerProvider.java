/*
 * Builds a new AppUpdateManagerImpl on each get call from the client and the executor returned by
 * their providers and the context held by the context provider. The context provider must be a
 * ContextModule, or the cast throws ClassCastException.
 */
package app.update;

import android.content.Context;

import app.update.internal.Provider;

public final class AppUpdateManagerProvider implements Provider {
    private final Provider clientProvider;
    private final Provider executorProvider;
    private final Provider contextProvider;

    public AppUpdateManagerProvider(Provider clientProvider, Provider executorProvider, Provider contextProvider) {
        this.clientProvider = clientProvider;
        this.executorProvider = executorProvider;
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        Object client = this.clientProvider.get();
        Object executor = this.executorProvider.get();

        Context context = ((ContextModule) this.contextProvider).getContext();

        return new AppUpdateManagerImpl((AppUpdateServiceClient) client, (AppUpdateExecutor) executor, context);
    }
}
