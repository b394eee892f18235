/*
 * The private constructor allows no instance, so null is the only value of this type.
 */
package app.internal;

/**
 * Marks the synthetic constructors of companion objects (a DefaultConstructorMarker). Never
 * created: callers pass null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
