/*
 * Wires the update providers into a chain. The context module feeds the connector factory; the
 * client needs the context and the connector; the manager needs the client, the executor and the
 * context. Every provider after the context one is wrapped with CachingProvider.of, and
 * appUpdateManager reads the last wrapper in the chain.
 */
package app.update;

import app.update.internal.CachingProvider;
import app.update.internal.Provider;

final class AppUpdateComponentImpl implements AppUpdateComponent {
    private final AppUpdateComponentImpl self = this;
    private final Provider contextProvider;
    private final Provider serviceConnectorProvider;
    private final Provider clientProvider;
    private final Provider executorProvider;
    private final Provider managerProvider;
    private final Provider managerSingleton;

    /**
     * Order matters: each provider is built from fields assigned on the lines before it, so moving
     * a line earlier would pass a null provider.
     */
    AppUpdateComponentImpl(AppUpdateModule module, AppUpdateComponentParams params) {
        this.contextProvider = new app.update.ContextModule(module);
        this.serviceConnectorProvider = CachingProvider.of(new app.update.AppUpdateServiceFactory(this.contextProvider));
        this.clientProvider = CachingProvider.of(new app.update.AppUpdateClientProvider(this.contextProvider, this.serviceConnectorProvider));
        this.executorProvider = CachingProvider.of(new AppUpdateExecutorProvider(this.contextProvider));
        this.managerProvider = CachingProvider.of(new AppUpdateManagerProvider(this.clientProvider, this.executorProvider, this.contextProvider));
        this.managerSingleton = CachingProvider.of(new AppUpdateManagerBinding(this.managerProvider));
    }

    @Override
    public final AppUpdateManager appUpdateManager() {
        return (AppUpdateManager) this.managerSingleton.get();
    }
}
