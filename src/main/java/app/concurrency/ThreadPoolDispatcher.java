/*
 * A coroutine dispatcher backed by a given Executor, which it can also shut down when closed.
 */
package app.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class ThreadPoolDispatcher extends ExecutorDispatcher {
    private final Executor executor;
    public ThreadPoolDispatcher(final Executor executor) {
        this.executor = executor;
        // Changes the policy of the executor passed in, so any other user of the same scheduled
        // executor is affected too.
        removeFutureOnCancel(getExecutor());
    }

    // A task cancelled on a ScheduledThreadPoolExecutor leaves its queue at once.
    private static void removeFutureOnCancel(Executor executor) {
        if (executor instanceof ScheduledThreadPoolExecutor) {
            ((ScheduledThreadPoolExecutor) executor).setRemoveOnCancelPolicy(true);
        }
    }

    public void close() {
        Executor ex = getExecutor();
        ExecutorService service;
        // Only an ExecutorService can be shut down; for any other Executor, close does nothing.
        if (ex instanceof ExecutorService) {
            service = (ExecutorService)ex;
        } else {
            service = null;
        }

        if (service != null) {
            // shutdown lets queued tasks finish but accepts no new ones, and it returns without
            // waiting.
            service.shutdown();
        }

    }

    public boolean equals(final Object other) {
        // Compares executors by identity, so two dispatchers over the same executor are equal;
        // hashCode uses the identity hash to match.
        return other instanceof ThreadPoolDispatcher && ((ThreadPoolDispatcher)other).getExecutor() == this.getExecutor();
    }

    public Executor getExecutor() { return this.executor; }

    public int hashCode() { return System.identityHashCode(this.getExecutor()); }

    public String toString() { return this.getExecutor().toString(); }
}
