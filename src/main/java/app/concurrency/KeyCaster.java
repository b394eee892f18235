package app.concurrency;

import h2.l_2;

final class KeyCaster extends l_2 implements g2.l_2 {
    public static final KeyCaster instance = new KeyCaster();
    KeyCaster() {
        super(1);
    }

    /**
     * Returns null rather than throwing for elements that are not an ExecutorDispatcher.
     */
    public final ExecutorDispatcher cast(Y1.e_2.a_2 element) {
        return element instanceof ExecutorDispatcher ? (ExecutorDispatcher) element : null;
    }

    @Override
    public Object e(Object element) {
        // Throws ClassCastException if the argument is not a Y1.e_2.a_2.
        return cast((Y1.e_2.a_2) element);
    }
}
