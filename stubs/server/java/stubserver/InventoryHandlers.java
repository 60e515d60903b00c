// Stand-in for the app's server: inventory counts (V5InventoryPhysicalApi, api/v2/inventory, api/inventory).
package stubserver;

final class InventoryHandlers {
    private InventoryHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
