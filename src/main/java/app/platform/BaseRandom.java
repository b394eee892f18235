/*
 * Connects IntOperation to java.util.Random. apply forwards to nextInt of whatever Random the
 * subclass returns on that call.
 */
package app.platform;

import java.util.Random;

import app.ops.IntOperation;

/**
 * An IntOperation that draws from a java.util.Random supplied by the subclass.
 */
public abstract class BaseRandom extends IntOperation {

    public abstract Random getRandom();

    /**
     * A random int from 0 up to, not including, value.
     */
    @Override
    public int apply(int value) {
        // value must be positive or nextInt throws IllegalArgumentException. For value 6 the
        // result is 0 to 5.
        return getRandom().nextInt(value);
    }
}
