package server;

/**
 * The stub server's endpoints for billing: bills, transactions, plans, payments.
 */
final class Billing {
    private Billing() {
    }

    static void register(StubServer server) {
    }
}
