// Stand-in for the app's server: reception and transfer-reception tasks and pallets (V5TaskApi reception calls, V5PalletApi).
package stubserver;

final class ReceptionTaskHandlers {
    private ReceptionTaskHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
