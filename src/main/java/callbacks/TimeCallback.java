/*
 * value is typed Object, so the receiver must cast it to Long.
 */
package callbacks;

/**
 * Hears the moment a date and time picker settles on, in epoch milliseconds (a Long).
 */
public interface TimeCallback {
    void onTime(Object value);
}
