// Stand-in for the app's server: invoice dispatch (V3InvoiceDispatchApi, V3InvoiceDispatchDetailApi) and truck loading (V5TaskApi truck-load calls).
package stubserver;

final class InvoiceDispatchHandlers {
    private InvoiceDispatchHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
