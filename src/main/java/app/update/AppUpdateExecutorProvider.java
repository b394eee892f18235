/*
 * Turns the component's context provider into a provider of update executors. Wrapping it in
 * CachingProvider would make all callers share one executor.
 */
package app.update;

import app.update.internal.Provider;

public final class AppUpdateExecutorProvider implements Provider {
    private final Provider contextProvider;

    public AppUpdateExecutorProvider(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    /**
     * Creates a new executor on each call. The cast needs contextProvider to be a ContextModule.
     */
    @Override
    public final Object get() {
        return new AppUpdateExecutor(((ContextModule) this.contextProvider).getContext());
    }
}
