/*
 * Wraps any Executor in a ThreadPoolDispatcher and returns it as a plain CoroutineDispatcher.
 */
package app.concurrency;

import java.util.concurrent.Executor;

public abstract class ExecutorDispatchers {

    public static final CoroutineDispatcher fromExecutor(Executor executor) {
        return new ThreadPoolDispatcher(executor);
    }
}
