/*
 * Creates an AppUpdateServiceClient from the context held by the context provider and the
 * connector returned by the connector provider. The context provider must be a ContextModule,
 * because get casts it, or a ClassCastException is thrown.
 */
package app.update;

import android.content.Context;

import app.update.internal.Provider;

public final class AppUpdateClientProvider implements Provider {
    private final Provider contextProvider;
    private final Provider serviceConnectorProvider;

    public AppUpdateClientProvider(Provider contextProvider, Provider serviceConnectorProvider) {
        this.contextProvider = contextProvider;
        this.serviceConnectorProvider = serviceConnectorProvider;
    }

    @Override
    public final Object get() {
        Context context = ((ContextModule) this.contextProvider).getContext();
        Object serviceConnector = this.serviceConnectorProvider.get();
        return new AppUpdateServiceClient(context, (AppUpdateServiceConnector) serviceConnector);
    }
}
