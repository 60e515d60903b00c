// Stand-in for the app's server: products, barcodes, facings, units and locations (api/product, api/location, UnitApi).
package stubserver;

final class ProductHandlers {
    private ProductHandlers() {
    }

    static void register(Router r, Store s) {
    }
}
