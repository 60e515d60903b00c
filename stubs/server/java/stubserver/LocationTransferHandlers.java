// Stand-in for the app's server: location transfers (V2LocationTransferApi, V2LocationTransferDetailApi, V5TaskApi internal transfers).
package stubserver;

final class LocationTransferHandlers {
    private LocationTransferHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
