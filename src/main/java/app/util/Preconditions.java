/*
 * Helpers that fail fast on a null value. They differ only in the exception message.
 */
package app.util;

/**
 * Null checks for values that must be present. Each throws NullPointerException naming what was
 * null.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name);
        }
    }

    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            // Example: a null context gives the message "Parameter specified as non-null is null:
            // context".
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    /**
     * Equality that allows nulls: two nulls are equal.
     */
    public static boolean areEqual(Object first, Object second) {
        // When first is not null, the result is whatever first's equals returns.
        return first == null ? second == null : first.equals(second);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            // Example: expression "view" gives the message "view must not be null".
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
