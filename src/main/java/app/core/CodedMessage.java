/*
 * Plain holder pairing an integer code with a message string.
 */
package app.core;

public class CodedMessage {
    public int code;
    public String message;

    public CodedMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
