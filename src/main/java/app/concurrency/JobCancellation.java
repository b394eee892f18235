/*
 * Static entry points for cancelling the job in a coroutine context, each forwarding to
 * JobCancellationImpl; the default variant takes a bit mask that selects a default cause.
 */
package app.concurrency;

import java.util.concurrent.CancellationException;

import coroutines.context.CoroutineContext;

public abstract class JobCancellation {

    public static final void cancelJob(CoroutineContext context, CancellationException cause) {
        JobCancellationImpl.cancelJobImpl(context, cause);
    }

    public static void cancelJobDefault(CoroutineContext context, CancellationException cause, int mask, Object marker) {
        JobCancellationImpl.cancelJobDefaultImpl(context, cause, mask, marker);
    }
}
