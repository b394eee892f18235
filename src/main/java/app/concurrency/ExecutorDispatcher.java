/*
 * Base for closeable coroutine dispatchers that run on an executor; its key is a subkey of
 * CoroutineDispatcher.key, and KeyCaster narrows elements to it.
 */
package app.concurrency;

import java.io.Closeable;

public abstract class ExecutorDispatcher extends CoroutineDispatcher implements Closeable {
    public static final Key key = new Key(null);
    public static final class Key extends coroutines.context.AbstractCoroutineContextKey {
        private Key() {
            super(CoroutineDispatcher.key, KeyCaster.instance);
        }
        public Key(app.internal.ConstructorMarker marker) {
            this();
        }
    }
}
