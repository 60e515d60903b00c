// Stand-in for the app's update server (autoupdate library): the update description and the packages it points to.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stubserver.Store.bool;
import static stubserver.Store.num;
import static stubserver.Store.str;

/**
 * GET {@link #PATH}app.json describes the newest row of "Releases" (versionCode, updateMessage,
 * url, required), the form the update checks parse; GET {@link #PATH}&lt;File&gt; sends that
 * release's package, a zip made from the row. Seed Setting.UpdateUrl names app.json.
 */
final class UpdateHandlers implements HttpHandler {
    static final String PATH = "/updates/";

    private final Store store;

    UpdateHandlers(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PATH.length());
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        synchronized (store) {
            JsonObject newest = null;
            for (JsonObject release : store.rows("Releases")) {
                if (name.equals(str(release, "File"))) {
                    body = pack(release);
                    type = "application/vnd.android.package-archive";
                }
                if (newest == null || num(release, "VersionCode") > num(newest, "VersionCode")) newest = release;
            }
            if (name.equals("app.json") && newest != null) {
                JsonObject description = new JsonObject();
                description.addProperty("versionCode", num(newest, "VersionCode"));
                description.addProperty("updateMessage", str(newest, "UpdateMessage"));
                description.addProperty("url", store.address + PATH + str(newest, "File"));
                description.addProperty("required", bool(newest, "Required"));
                body = description.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        if (Router.verbose) System.out.println("GET " + name + " -> " + (body != null ? 200 : 404));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** A zip holding the release's description, standing in for the app package. */
    private static byte[] pack(JsonObject release) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("release.json"));
            zip.write(release.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
