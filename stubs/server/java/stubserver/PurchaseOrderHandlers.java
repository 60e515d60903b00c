// Stand-in for the app's server: purchase orders and their receptions (api/purchase_order, V3PurchaseOrderEventApi).
package stubserver;

final class PurchaseOrderHandlers {
    private PurchaseOrderHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
