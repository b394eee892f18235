/*
 * Kotlin-style list helpers built on the Kotlin standard library's collection types, added to
 * those inherited from ArrayUtils.
 */
package app.util.collections;

import java.util.Collection;
import java.util.List;

import app.util.Preconditions;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

abstract class ListUtilsKt extends ArrayUtils {

    public static List emptyList() {
        // Returns the single shared empty-list instance.
        return EmptyList.INSTANCE;
    }

    public static void throwIndexOverflow() {
        // Always throws and never returns normally.
        throw new ArithmeticException("Index overflow has happened.");
    }

    public static List listOf(Object... elements) {
        Preconditions.checkNotNullParameter(elements, "elements");
        // An empty argument array is not wrapped; emptyList() is returned instead.
        return elements.length > 0 ? ArraysKt.asList(elements) : CollectionsKt.emptyList();
    }

    public static int getLastIndex(List list) {
        Preconditions.checkNotNullParameter(list, "<this>");
        // An empty list gives -1.
        return list.size() - 1;
    }

    public static final Collection asCollection(Object[] array) {
        Preconditions.checkNotNullParameter(array, "<this>");
        // Delegates to the Kotlin standard library's asCollection after the null check.
        return CollectionsKt.asCollection(array);
    }
}
