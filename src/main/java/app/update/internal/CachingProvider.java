/*
 * Memoizes one provider's result behind a lock.
 */
package app.update.internal;

/**
 * Wraps a provider so its first get result is kept and returned on every later call.
 */
public final class CachingProvider implements Provider {
    private final Provider provider;
    private Object instance;
    /**
     * A separate flag lets a null first result be cached too, so the wrapped provider is never
     * asked twice.
     */
    private boolean created;

    private CachingProvider(Provider provider) {
        this.provider = provider;
    }

    public static Provider of(Provider provider) {
        return new CachingProvider(provider);
    }

    @Override
    public synchronized Object get() {
        if (!this.created) {
            this.instance = this.provider.get();
            this.created = true;
        }
        return this.instance;
    }
}
