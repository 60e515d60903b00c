// Stand-in for the app's server: order packing (api/order).
package stubserver;

final class OrderHandlers {
    private OrderHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
