package server;

/**
 * The stub server's endpoints for the asset tabs: asset info, POIs, shared locations, directions, groups, drivers, maintenance.
 */
final class AssetTabs {
    private AssetTabs() {
    }

    static void register(StubServer server) {
    }
}
