/*
 * Gives every dispatcher the same context key, and lets get answer both that key and keys that
 * narrow it, so a context lookup by either one finds the dispatcher.
 */
package app.concurrency;

import coroutines.context.AbstractCoroutineContextElement;
import coroutines.context.AbstractCoroutineContextKey;
import coroutines.context.CoroutineContext;

/**
 * A context element that runs a coroutine's work, stored under one key for every dispatcher.
 */
public abstract class CoroutineDispatcher extends AbstractCoroutineContextElement {
    public static final CoroutineContext.Key key = new CoroutineContext.Key() {
    };

    protected CoroutineDispatcher() {
        super(key);
    }

    /**
     * Found by the dispatcher key itself, or by a narrower key built over it (ExecutorDispatcher.key),
     * which also checks the type.
     */
    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        if (key instanceof AbstractCoroutineContextKey) {
            AbstractCoroutineContextKey narrower = (AbstractCoroutineContextKey) key;
            return narrower.matchesKey(getKey()) ? narrower.tryCast(this) : null;
        }
        // A plain key matches only by identity, so only this class's single key object finds the
        // element.
        return key == getKey() ? this : null;
    }
}
