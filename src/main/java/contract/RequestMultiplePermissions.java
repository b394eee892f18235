/*
 * Implements the androidx activity-result contract for asking for several runtime permissions at
 * once, mapping each permission name to whether it was granted. getSynchronousResult answers
 * without launching when the input is empty or every permission is already held. Otherwise it
 * returns null, so the caller launches the intent from createIntent. parseResult then reads the
 * permission names and grant codes from the returned intent and pairs them. The Companion builds
 * the request intent and is shared with RequestPermission.
 */
package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.internal.ConstructorMarker;
import app.util.Preconditions;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
    /**
     * The null ConstructorMarker argument only selects the public constructor, which delegates to
     * the private one.
     */
    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        return buildIntent(context, input);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        return checkPermissions(context, input);
    }

    public Intent buildIntent(Context context, String[] input) {
        Preconditions.checkNotNullParameter(context, "context");
        Preconditions.checkNotNullParameter(input, "input");
        return Companion.createIntent(input);
    }

    public SynchronousResult<Map<String, Boolean>> checkPermissions(Context context, String[] input) {
        Map<String, Boolean> result;
        Preconditions.checkNotNullParameter(context, "context");
        Preconditions.checkNotNullParameter(input, "input");
        // An empty request is answered at once with an empty map, with no system dialog.
        if (input.length == 0) {
            return new SynchronousResult<>(MapsKt.emptyMap());
        }

        boolean allGranted = true;
        // Checks the permissions in input order and stops at the first one not granted; only the
        // all-granted case builds a result.
        for (String p : input) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            // Sizes the map from the input length with a floor of 16 so it need not grow while
            // filling. LinkedHashMap keeps input order, and a name listed twice becomes one entry.
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
            result = new LinkedHashMap<>(capacity);
            for (String element : input) {
                Pair<String, Boolean> pair = TuplesKt.to(element, Boolean.TRUE);
                result.put(pair.getFirst(), pair.getSecond());
            }

            return new SynchronousResult<>(result);
        }
        // Null tells the androidx launcher there is no immediate answer, so it starts the request
        // intent.
        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // Any code but RESULT_OK, a null intent or a missing extra yields an empty map, never null.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }
        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return MapsKt.emptyMap();
        }
        // Any grant value other than PERMISSION_GRANTED maps to false.
        Collection grantedFlags = new ArrayList(grantResults.length);
        for (int value : grantResults) {
            grantedFlags.add(Boolean.valueOf(value == PackageManager.PERMISSION_GRANTED));
        }
        // zip pairs names and flags by index and stops at the shorter array; toMap keeps the last
        // flag for a repeated name.
        return MapsKt.toMap(CollectionsKt.zip(ArraysKt.toList(permissions), grantedFlags));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker constructorMarker) {
            this();
        }

        /**
         * Puts the permission array under the same extra key that parseResult reads back from the
         * returned intent.
         */
        public final Intent createIntent(String[] input) {
            Preconditions.checkNotNullParameter(input, "input");
            Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Preconditions.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return intent;
        }
    }
}
