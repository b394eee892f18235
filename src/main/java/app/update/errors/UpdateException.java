/*
 * Unchecked, so when thrown from a RemoteTask's execute it is caught there and fails that task.
 */
package app.update.errors;

/**
 * Failure reported by the update service. The message carries the service's nonzero error code.
 */
public class UpdateException extends RuntimeException {
    public UpdateException(int errorCode) {
        super("Update service error " + errorCode);
    }
}
