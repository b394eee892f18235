/*
 * Each implementation decides whether get creates a new value or returns a kept one.
 */
package app.update.internal;

/**
 * Supplies one part of the update component. Raw Object, so callers cast the result.
 */
public interface Provider {
    Object get();
}
