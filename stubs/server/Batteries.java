package server;

/**
 * The stub server's endpoints for the BMS, DBMS and DAuth modules.
 */
final class Batteries {
    private Batteries() {
    }

    static void register(StubServer server) {
    }
}
