/*
 * Gives BaseRandom's draws a Random made lazily for each thread, so no two threads share one
 * instance's state.
 */
package app.ops;

import java.util.Random;

import app.platform.BaseRandom;

/**
 * The shared operation below SDK 34: one java.util.Random for each thread.
 */
public final class DefaultConfig extends BaseRandom {
    private final ThreadLocal<Random> random = ThreadLocal.withInitial(Random::new);

    @Override
    public Random getRandom() {
        return random.get();
    }
}
