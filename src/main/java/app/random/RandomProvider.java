/*
 * Supplies the calling thread's ThreadLocalRandom as the BaseRandom source, so each thread gets
 * its own generator.
 */
package app.random;

import app.platform.BaseRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomProvider extends BaseRandom {
    @Override
    public Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
