package server;

/**
 * The stub server's endpoints for assets: customer info, reports, location history, asset sync.
 */
final class Assets {
    private Assets() {
    }

    static void register(StubServer server) {
    }
}
