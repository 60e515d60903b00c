/*
 * Drives the server-address screen: it is opened by tapping the login screen's version label, then
 * an address is tested and saved, and a blank or unreachable address is tried. Before each test,
 * the setup marks the network as Wi-Fi and deletes the saved hosts, so Host.read() stays null
 * until a save succeeds.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.activeandroid.query.Delete;
import com.telnolor.adgwmsapp.activities.HostActivity;
import com.telnolor.adgwmsapp.activities.LoginActivity;
import com.telnolor.adgwmsapp.models.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.ServerSocket;

/** Setting the server from the login screen. */
public class HostJobTest extends AppTestSupport {
    private HostActivity host;

    @Before
    public void openHostScreenOnWifi() {
        // Gives the active network a Wi-Fi transport in the shadow connectivity manager before the
        // host screen is built, so the screen starts on a Wi-Fi connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // Deleting every Host row is what lets the tests use a null Host.read() as proof that
        // nothing was saved.
        new Delete().from(Host.class).execute();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    @Test
    public void fiveQuickTapsOnTheVersionOpenServerSetup() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View version = login.findViewById(R.id.tvAppVersion);
        // Four quick taps must not start anything yet; only the fifth launches the host screen.
        for (int i = 0; i < 4; i++) version.performClick();
        assertNull(shadowOf(login).peekNextStartedActivity());
        version.performClick();
        waitForStarted(login, HostActivity.class);
    }

    @Test
    public void aPauseOverTheTimeoutStartsTheTapCountAgain() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View version = login.findViewById(R.id.tvAppVersion);
        for (int i = 0; i < 4; i++) version.performClick();
        // This 1600 ms pause is longer than the window the taps must fall in, so the fifth tap
        // counts as a first one and nothing starts.
        Thread.sleep(1600);
        version.performClick();
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void testedHostIsSavedAndLoginOpens() {
        // server is the inherited test server, and the address takes the form loopback:port.
        String address = "127.0.0.1:" + server.port();
        ((EditText) host.findViewById(R.id.etServerHost)).setText(address);
        host.findViewById(R.id.btnTestConnection).performClick();
        TextView status = host.findViewById(R.id.tvConnectionStatus);
        waitUntil(() -> status.getText().toString().equals("Conectado correctamente"));
        // Testing the connection alone shows the status but must not store the host.
        assertNull(Host.read());

        host.findViewById(R.id.btnSave).performClick();
        waitForStarted(host, LoginActivity.class);
        // Saving stores the typed address as it was typed, opens login and closes the host screen.
        assertEquals(address, Host.read().local_host);
        assertTrue(host.isFinishing());
    }

    @Test
    public void blankHostShowsTheFieldError() {
        // The field is left empty, so saving sets an error on it and stores nothing.
        host.findViewById(R.id.btnSave).performClick();
        assertNotNull(((EditText) host.findViewById(R.id.etServerHost)).getError());
        assertNull(Host.read());
    }

    @Test
    public void hostWhereNoServerAnswersShowsTheFailure() throws IOException {
        int closedPort;
        // Port 0 asks the system for a free port, and the socket is closed at the end of the
        // block. The port is then likely to have nothing listening, so the connection attempt
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ((EditText) host.findViewById(R.id.etServerHost)).setText("127.0.0.1:" + closedPort);
        // Saving first tries the address. On failure the test expects four things: the status
        // text, an alert with the invalid-host message, no saved Host, and a host screen that is
        // still open.
        host.findViewById(R.id.btnSave).performClick();
        TextView status = host.findViewById(R.id.tvConnectionStatus);
        waitUntil(() -> status.getText().toString().equals("No se pudo conectar"));
        assertTrue(latestDialogText().contains(host.getString(R.string.invalid_host_message)));
        assertNull(Host.read());
        assertFalse(host.isFinishing());
    }
}
