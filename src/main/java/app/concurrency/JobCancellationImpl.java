package app.concurrency;

import java.util.concurrent.CancellationException;

abstract class JobCancellationImpl {

    public static final void cancelJobImpl(Y1.e_2 context, CancellationException cause) {
        // Only the element stored under DispatcherElement.key is passed on. cause is not
        // forwarded.
        android.support.v4.media.session.b_2.a((context.e(DispatcherElement.key)));
    }

    public static void cancelJobDefaultImpl(Y1.e_2 context, CancellationException cause, int mask, Object marker) {
        // Bit 0 of mask set drops the cause. For example, a mask of 1 or 3 passes null.
        JobCancellation.cancelJob(context, (mask & 1) != 0 ? null : cause);
    }
}
