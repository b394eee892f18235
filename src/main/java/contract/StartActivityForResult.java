/*
 * Passes a caller-built Intent straight through as the launch intent and wraps the returned code
 * and data intent in an ActivityResult. The inherited getSynchronousResult returns null, so every
 * call launches.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import app.internal.ConstructorMarker;
import app.util.Preconditions;

public final class StartActivityForResult extends ActivityResultContract<Intent, ActivityResult> {
    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, Intent input) {
        return buildIntent(context, input);
    }

    public Intent buildIntent(Context context, Intent input) {
        Preconditions.checkNotNullParameter(context, "context");
        Preconditions.checkNotNullParameter(input, "input");
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // The data intent may be null; it is wrapped as given.
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker constructorMarker) {
            this();
        }
    }
}
