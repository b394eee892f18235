/*
 * Holds no state. create is the only way to get an instance, because the constructor is private.
 */
package app.reactive;

/**
 * A subject that log lines and events are published to. LogFiles keeps one of each and, so far,
 * only creates them.
 */
public final class EventSubject {
    private EventSubject() {
    }

    public static EventSubject create() {
        return new EventSubject();
    }
}
