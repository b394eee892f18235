package app.concurrency;

import java.util.concurrent.CancellationException;

import coroutines.context.CoroutineContext;

public interface DispatcherElement extends CoroutineContext.Element {
    /**
     * One shared key instance. DispatcherElementKey does not override equals, so lookups match
     * only this instance.
     */
    DispatcherElementKey key = DispatcherElementKey.instance;
    public static final class DispatcherElementKey implements CoroutineContext.Key {
        final static DispatcherElementKey instance = new DispatcherElementKey();
        private DispatcherElementKey() {
        }
    }

    /**
     * Stops the work this element stands for; cause may be null.
     */
    void cancel(CancellationException cause);
}
