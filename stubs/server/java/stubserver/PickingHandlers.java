// Stand-in for the app's server: sales-order picking, single and multi-order (V2PickingOrderApi, V2PickingProductApi) and picking tasks.
package stubserver;

final class PickingHandlers {
    private PickingHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
