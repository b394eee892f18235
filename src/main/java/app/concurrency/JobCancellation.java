package app.concurrency;

import java.util.concurrent.CancellationException;

public abstract class JobCancellation {

    public static final void cancelJob(Y1.e_2 context, CancellationException cause) {
        JobCancellationImpl.cancelJobImpl(context, cause);
    }

    /**
     * When bit 0 of mask is set, the cause is replaced by null. marker is not used.
     */
    public static void cancelJobDefault(Y1.e_2 context, CancellationException cause, int mask, Object marker) {
        JobCancellationImpl.cancelJobDefaultImpl(context, cause, mask, marker);
    }
}
