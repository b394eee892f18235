/*
 * Turns styled attribute values into drawables, color state lists, pixel sizes and text
 * appearances, and compares the configuration's font scale with two thresholds. A resource
 * reference goes to AppCompatResources, while a missing value, an inline value or a null AppCompat
 * result goes back to the array's own getter. The arrays passed in are never recycled here; only
 * the theme array made for an attribute indirection is.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

/**
 * Static helpers that try AppCompatResources for referenced resources first and fall back to
 * the TypedArray itself.
 */
public abstract class TypedArrayResolver {

    /**
     * Reads fontScale from the current configuration, where 1.0 is the default text size.
     */
    public static float getFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.fontScale;
    }

    /**
     * With fontScale 1.5 this returns true, while isExtraLargeFontScale, which needs 2.0, returns
     * false.
     */
    public static boolean isLargeFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.fontScale >= 2f;
    }

    public static Drawable resolveDrawable(Context context, TypedArray typedArray, int index) {
        // Without a value the array's own getter is used, which yields null.
        if (!typedArray.hasValue(index))
            return typedArray.getDrawable(index);
        int resourceId = typedArray.getResourceId(index, 0);
        // Id 0 means the value is not a resource reference, such as an inline color, so the array
        // converts it itself.
        if (resourceId == 0)
            return typedArray.getDrawable(index);
        Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
        if (drawable != null)
            return drawable;
        return typedArray.getDrawable(index);
    }

    public static int resolveDimensionPixelSize(Context context, TypedArray typedArray, int index, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        // A TYPE_ATTRIBUTE value's data holds a theme attribute id that must be resolved against
        // the theme.
        if (!typedArray.getValue(index, typedValue) || (typedValue.type != TypedValue.TYPE_ATTRIBUTE))
            return typedArray.getDimensionPixelSize(index, defaultValue);
        // The attribute id becomes a one-element lookup on the theme, so index 0 of the new array
        // holds its resolved value, or defaultValue if the theme does not define it.
        TypedArray actualTypedArray = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
        int value = actualTypedArray.getDimensionPixelSize(0, defaultValue);
        // The theme array is created here, so it is recycled here after its single read.
        actualTypedArray.recycle();
        return value;
    }

    public static TextAppearance resolveFont(Context context, TypedArray typedArray, int index) {
        // Unlike the other resolvers, a missing value gives null rather than a fallback from the
        // array.
        if (!typedArray.hasValue(index))
            return null;
        int resourceId = typedArray.getResourceId(index, 0);
        // Only a resource reference can become a TextAppearance, so inline values yield null.
        if (resourceId == 0)
            return null;
        return new TextAppearance(context, resourceId);
    }

    public static ColorStateList resolveColorStateList(Context context, TypedArray typedArray, int index) {
        if (!typedArray.hasValue(index))
            return typedArray.getColorStateList(index);
        int resourceId = typedArray.getResourceId(index, 0);
        if (resourceId == 0)
            return typedArray.getColorStateList(index);
        ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
        if (colorStateList != null)
            return colorStateList;
        return typedArray.getColorStateList(index);
    }

    /**
     * Same steps as resolveColorStateList; TintTypedArray wraps a TypedArray rather than extending
     * it, so it needs this separate overload.
     */
    public static ColorStateList resolveTintColorStateList(Context context, TintTypedArray typedArray, int index) {
        if (!typedArray.hasValue(index))
            return typedArray.getColorStateList(index);
        int resourceId = typedArray.getResourceId(index, 0);
        if (resourceId == 0)
            return typedArray.getColorStateList(index);
        ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
        if (colorStateList != null)
            return colorStateList;
        return typedArray.getColorStateList(index);
    }

    // Returns the first index if the array holds a value there, otherwise the second one.
    static int getIndexWithValue(TypedArray typedArray, int index, int fallbackIndex) {
        if (typedArray.hasValue(index)) {
            return index;
        }
        return fallbackIndex;
    }
}
