package contract;

import android.content.Context;
import android.content.Intent;

import app.util.Preconditions;

/**
 * The project's name for androidx's contract type, so its contracts can be handed to
 * registerForActivityResult; SynchronousResult is androidx's.
 */
public abstract class ActivityResultContract<I, O> extends androidx.activity.result.contract.ActivityResultContract<I, O> {
    /**
     * The base contract always returns null, meaning no result is known up front and the intent
     * from createIntent has to be launched.
     */
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        Preconditions.checkNotNullParameter(context, "context");
        return null;
    }

    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
