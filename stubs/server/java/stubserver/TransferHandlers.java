// Stand-in for the app's server: warehouse transfers: requests, dispatches, receptions (api/v2/transfer*, V3TransferRequestEventApi) and dispatch tasks.
package stubserver;

final class TransferHandlers {
    private TransferHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
