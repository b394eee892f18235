package app.util.collections;

import java.util.Collection;
import java.util.List;

import X1.d_2;
import X1.i_2;
import X1.l_2;
import X1.x_2;
import h2.k_2;

abstract class ListUtilsKt extends ArrayUtils {

    public static List emptyList() {
        return x_2.a;
    }

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    public static List listOf(Object... elements) {
        k_2.e(elements, "elements");
        // An empty argument array is not wrapped; l_2.e() is returned instead.
        return elements.length > 0 ? i_2.b(elements) : l_2.e();
    }

    public static int getLastIndex(List list) {
        k_2.e(list, "<this>");
        // An empty list gives -1.
        return list.size() - 1;
    }

    public static final Collection asCollection(Object[] array) {
        k_2.e(array, "<this>");
        return new d_2(array, false);
    }
}
