package contract;

import android.content.Context;
import android.content.Intent;

import checks.Preconditions;

public abstract class ActivityResultContract<I, O> {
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

    public static final class SynchronousResult<T> {
        /**
         * Holds a result produced without launching any activity.
         */
        private final T value;

        public SynchronousResult(T value) {
            this.value = value;
        }

        public final T getValue() {
            return this.value;
        }
    }
}
