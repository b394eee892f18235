package server;

/**
 * The stub server's endpoints for alerts: messages, reports, alert settings, geofences.
 */
final class Alerts {
    private Alerts() {
    }

    static void register(StubServer server) {
    }
}
