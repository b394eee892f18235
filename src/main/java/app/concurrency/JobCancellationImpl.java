/*
 * Finds the job element of a coroutine context under DispatcherElement.key and cancels it.
 */
package app.concurrency;

import java.util.concurrent.CancellationException;

import coroutines.context.CoroutineContext;

abstract class JobCancellationImpl {

    public static final void cancelJobImpl(CoroutineContext context, CancellationException cause) {
        DispatcherElement job = (DispatcherElement) context.get(DispatcherElement.key);
        // A context without a job element is left unchanged.
        if (job != null) {
            job.cancel(null);
        }
    }

    public static void cancelJobDefaultImpl(CoroutineContext context, CancellationException cause, int mask, Object marker) {
        // Bit 0 of the mask replaces the cause with null, so mask 1 or 3 passes null and mask 0 or
        // 2 keeps the given cause.
        JobCancellation.cancelJob(context, (mask & 1) != 0 ? null : cause);
    }
}
