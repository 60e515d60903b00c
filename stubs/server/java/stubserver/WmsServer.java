// Stand-in for the app's server (ADG-WMS-API), which can't be had: state in memory from seed.json, real reads and writes.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * Entry point. Every path is under {@link #BASE}; each area registers its routes in its own
 * class (SettingsHandlers, V5TaskHandlers, PurchaseOrderHandlers...). The seed is found as described
 * in {@link Store#load()}.
 */
public final class WmsServer {
    public static final String BASE = "/ADG-WMS-API/";

    private final HttpServer http;
    private final Store store;

    private WmsServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Binds 127.0.0.1 on the given port (0 = a free port) and starts serving a fresh copy of the seed. */
    public static WmsServer start(int port) {
        Store store = Store.load();
        Router router = new Router(store);
        SettingsHandlers.register(router, store);
        V2DashboardHandlers.register(router, store);
        V5TaskHandlers.register(router, store);
        V2LocationHandlers.register(router, store);
        PurchaseOrderHandlers.register(router, store);
        ReceptionTaskHandlers.register(router, store);
        PickingHandlers.register(router, store);
        TransferHandlers.register(router, store);
        LocationTransferHandlers.register(router, store);
        InventoryHandlers.register(router, store);
        ProductHandlers.register(router, store);
        InvoiceDispatchHandlers.register(router, store);
        PutAwayHandlers.register(router, store);
        OrderHandlers.register(router, store);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            http.createContext(BASE, router);
            http.createContext(UpdateHandlers.PATH, new UpdateHandlers(store));
            http.start();
            store.address = "http://127.0.0.1:" + http.getAddress().getPort();
            return new WmsServer(http, store);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The live rows of one table, for a test that changes the state as another client would. */
    public List<JsonObject> rows(String table) {
        return store.rows(table);
    }

    public void stop() {
        http.stop(0);
    }

    /** args[0] = port (default 8080). Logs one line per request. */
    public static void main(String[] args) {
        Router.verbose = true;
        WmsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("WMS server stand-in listening on http://127.0.0.1:" + server.port() + BASE);
    }
}
