/*
 * Mutable holder of two public strings, with no equality or hashing.
 */
package app.core;

public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
