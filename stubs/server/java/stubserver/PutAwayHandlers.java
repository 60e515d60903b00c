// Stand-in for the app's server: put-away (V5PutAwayApi, V5TaskApi put-away calls).
package stubserver;

final class PutAwayHandlers {
    private PutAwayHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
