/*
 * Narrows the wrapped provider's result to AppUpdateManager. A provider that yields any other type
 * makes get throw ClassCastException.
 */
package app.update;

import app.update.internal.Provider;

public final class AppUpdateManagerBinding implements Provider {
    private final Provider managerProvider;

    public AppUpdateManagerBinding(Provider managerProvider) {
        this.managerProvider = managerProvider;
    }

    /**
     * Hands on the manager implementation as the AppUpdateManager interface.
     */
    @Override
    public final Object get() {
        return (AppUpdateManager) this.managerProvider.get();
    }
}
