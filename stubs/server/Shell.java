package server;

/**
 * The stub server's endpoints for the GPS module's shell: profile, settings, push tokens.
 */
final class Shell {
    private Shell() {
    }

    static void register(StubServer server) {
    }
}
