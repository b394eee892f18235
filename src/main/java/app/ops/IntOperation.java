/*
 * Defines an int-to-int operation and fetches one shared implementation from
 * factory.BaseFactory.current when the class loads. The nested Forwarder, held in companion,
 * answers apply by passing the value to that shared operation on each call.
 */
package app.ops;

import app.internal.ConstructorMarker;

import java.io.Serializable;

public abstract class IntOperation {
    private static final IntOperation shared;
    public static final Forwarder companion;

    static {
        companion = new Forwarder(null);
        shared = factory.BaseFactory.current.getShared();
    }

    public abstract int apply(int value);

    public static final IntOperation getShared() {
        return shared;
    }

    public static final class Forwarder extends IntOperation implements Serializable {

        private Forwarder() {
            super();
        }

        public Forwarder(ConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public int apply(int value) {
            return getShared().apply(value);
        }
    }
}
