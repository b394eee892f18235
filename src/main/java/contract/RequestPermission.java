/*
 * Single-permission form of the permission contract. The request intent is the multiple-permission
 * intent with a one-element array. getSynchronousResult answers true without launching when the
 * permission is already held, and parseResult turns the returned grant codes into one Boolean.
 */
package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.util.Preconditions;

public final class RequestPermission extends ActivityResultContract<String, Boolean> {
    @Override
    public Intent createIntent(Context context, String input) {
        return buildIntent(context, input);
    }

    public Intent buildIntent(Context context, String input) {
        Preconditions.checkNotNullParameter(context, "context");
        Preconditions.checkNotNullParameter(input, "input");
        return RequestMultiplePermissions.Companion.createIntent(new String[]{input});
    }

    /**
     * Returns null rather than a false result when the permission is not held, so the launcher
     * shows the request instead of reporting a denial.
     */
    public SynchronousResult<Boolean> checkPermission(Context context, String input) {
        Preconditions.checkNotNullParameter(context, "context");
        Preconditions.checkNotNullParameter(input, "input");
        if (ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED) {
            return new SynchronousResult<>(true);
        }

        return null;
    }

    @Override
    public Boolean parseResult(int resultCode, Intent intent) {
        int[] grantResults;
        // A cancelled or failed request, or one with no data, counts as denied.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return false;
        }
        boolean granted = false;
        grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        // A missing grant array also leaves the result false.
        if (grantResults != null) {
            // The array holds one entry for the single requested permission, so finding any grant
            // means it was granted.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }
        }
        return granted;
    }

    @Override
    public SynchronousResult<Boolean> getSynchronousResult(Context context, String input) {
        return checkPermission(context, input);
    }
}
