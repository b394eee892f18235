/*
 * Static array and list helpers that check their arguments through Preconditions before use.
 */
package app.util.collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.Preconditions;

abstract class ArrayUtils {

    public static List asSingletonList(Object element) {
        List list = Collections.singletonList(element);
        Preconditions.checkNotNullExpressionValue(list, "singletonList(...)");
        return list;
    }

    public static final Object[] setNullAt(int index, Object[] array) {
        Preconditions.checkNotNullParameter(array, "array");
        // An index at or past the end is ignored, while a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index < array.length) {
            array[index] = null;
        }
        return array;
    }

    public static final Object[] copyToObjectArray(Object[] array, boolean isExactArrayType) {
        Preconditions.checkNotNullParameter(array, "<this>");
        // The array is returned as is only when isExactArrayType is true and its class is exactly
        // Object[]. A String[], for example, is copied into a new Object[] of the same length.
        if (!isExactArrayType || !Preconditions.areEqual(array.getClass(), Object[].class)) {
            array = Arrays.copyOf(array, array.length, Object[].class);
            Preconditions.checkNotNullExpressionValue(array, "copyOf(...)");
        }
        return array;
    }
}
