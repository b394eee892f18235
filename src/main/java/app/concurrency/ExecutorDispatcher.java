package app.concurrency;

import java.io.Closeable;

public abstract class ExecutorDispatcher extends o2.a_2 implements Closeable {
    /**
     * The marker argument is ignored, so null is passed.
     */
    public static final Key key = new Key(null);
    public static final class Key extends Y1.b_2 {
        private Key() {
            // KeyCaster narrows context elements to ExecutorDispatcher.
            super(o2.a_2.b, KeyCaster.instance);
        }
        public Key(h2.g_2 marker) {
            this();
        }
    }
}
