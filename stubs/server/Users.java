package server;

/**
 * The stub server's endpoints for users and roles.
 */
final class Users {
    private Users() {
    }

    static void register(StubServer server) {
    }
}
