package app.internal;

/**
 * Marks a constructor overload meant for generated callers; only null is ever passed.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
