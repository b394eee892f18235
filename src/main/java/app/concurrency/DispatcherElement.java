package app.concurrency;

public interface DispatcherElement extends Y1.e_2.a_2 {
    /**
     * One shared key instance. DispatcherElementKey does not override equals, so lookups match
     * only this instance.
     */
    DispatcherElementKey key = DispatcherElementKey.instance;
    public static final class DispatcherElementKey implements Y1.e_2.b_2 {
        final static DispatcherElementKey instance = new DispatcherElementKey();
        private DispatcherElementKey() {
        }
    }
}
