/*
 * Lets the user type or scan a server address, reduces it to a bare host (optionally host:port),
 * checks it with HostApi.Test, and on save replaces the stored Host row before opening
 * LoginActivity. lastTestedHost and lastTestSuccess remember the outcome of the latest test, so
 * Save can skip a retest while the field still holds that host. isTesting blocks overlapping
 * tests, scans and saves while a test is in flight. linkObjectsWithViews must run before
 * initializeObjects, because the listeners are attached to the views found there.
 */
package com.telnolor.adgwmsapp.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.activeandroid.query.Delete;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.api.settings.HostApi;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.BarcodeScanner;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import org.json.JSONObject;

public class HostActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to resume the QR scan after the camera
     * prompt.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    private BarcodeScanner barcodeScanner;

    private View viewStatusDot, cardScanServerQr;
    private TextView tvConnectionStatus, btnTestConnection;
    private CircularProgressIndicator progressBar;
    private EditText etServerHost;
    private MaterialButton btnSave;

    /**
     * Normalized host of the latest finished test. Compared case-insensitively with the field to
     * decide whether that test result still applies.
     */
    private String lastTestedHost = "";
    private boolean lastTestSuccess = false;
    /**
     * True from showTestingProgress until hideTestingProgress. While it is set, startQrScan,
     * testCurrentInput, testHost and save return early.
     */
    private boolean isTesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        // Repository is pointed at this screen before any HostApi call can run.
        Repository.setActivity(this);

        barcodeScanner = new BarcodeScanner(this);

        linkObjectsWithViews();
        initializeObjects();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (barcodeScanner != null) {
            // Releases the scanner created in onCreate or startQrScan.
            barcodeScanner.release();
        }
    }

    public void linkObjectsWithViews() {
        cardScanServerQr = findViewById(R.id.cardScanServerQr);
        etServerHost = findViewById(R.id.etServerHost);
        viewStatusDot = findViewById(R.id.viewStatusDot);
        tvConnectionStatus = findViewById(R.id.tvConnectionStatus);
        btnTestConnection = findViewById(R.id.btnTestConnection);
        progressBar = findViewById(R.id.progressBar);
        btnSave = findViewById(R.id.btnSave);
    }

    public void initializeObjects() {
        Host existingHost = Host.read();
        // Prefills the field only when a non-blank host is stored, so an empty install starts with
        // an empty field.
        if (existingHost != null && existingHost.local_host != null && !existingHost.local_host.trim().isEmpty()) {
            etServerHost.setText(existingHost.local_host.trim());
        }

        setStatusUntested();

        if (cardScanServerQr != null) {
            cardScanServerQr.setOnClickListener(v -> startQrScan());
        }

        if (btnTestConnection != null) {
            btnTestConnection.setOnClickListener(v -> testCurrentInput(false));
        }

        if (btnSave != null) {
            btnSave.setOnClickListener(v -> save());
        }

        if (etServerHost != null) {
            etServerHost.setShowSoftInputOnFocus(true);
            etServerHost.setOnClickListener(this::showKeyboard);
            etServerHost.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    testCurrentInput(false);
                    return true;
                }
                return false;
            });

            etServerHost.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                // Any edit that makes the field differ from the last tested host drops the earlier
                // success, so Save has to retest. The untested status is skipped while a test
                // runs, so the testing label stays visible.
                @Override
                public void afterTextChanged(Editable s) {
                    String current = normalizeHost(s != null ? s.toString() : "");
                    if (!current.equalsIgnoreCase(lastTestedHost)) {
                        lastTestSuccess = false;
                        if (!isTesting) {
                            setStatusUntested();
                        }
                    }
                }
            });
        }
    }

    private void showKeyboard(View view) {
        if (view == null) return;
        // Posting defers the request until after the current click is handled, when the view can
        // accept the input method.
        view.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void startQrScan() {
        if (isTesting) return;

        // Runtime permission checks apply only from API 23. Older versions skip straight to
        // scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Returns here; scanning resumes in onRequestPermissionsResult once the user
                // answers.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                return;
            }
        }

        if (barcodeScanner == null) {
            barcodeScanner = new BarcodeScanner(this);
        }
        barcodeScanner.scan(this::onQrScanned);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Calls startQrScan again, which now passes the permission check and starts the
                // scanner.
                startQrScan();
            } else {
                Toast.makeText(this, "Permiso de cámara requerido para escanear el QR.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onQrScanned() {
        if (barcodeScanner == null) return;

        // The scanned text is read from the scanner here, after it reports a result through the
        // callback.
        String raw = barcodeScanner.GetBarcode();
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }

        final String parsedHost = extractHostFromQr(raw.trim());
        if (parsedHost == null || parsedHost.isEmpty()) {
            setStatusError("QR no válido para servidor");
            ShowDialog.Error("QR Inválido", "El código escaneado no corresponde a un servidor de ADG WMS.");
            return;
        }

        if (etServerHost != null) {
            etServerHost.setError(null);
            etServerHost.setText(parsedHost);
            etServerHost.setSelection(parsedHost.length());
        }

        // Passing true means a scanned host that tests successfully is saved and the screen moves
        // on to login without pressing Save.
        testHost(parsedHost, true);
    }

    private String extractHostFromQr(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return null;

        if (trimmed.startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(trimmed);
                if (obj.has("type")) {
                    String type = obj.optString("type", "").trim();
                    if (!"ADG_WMS_HOST".equalsIgnoreCase(type)) {
                        return null;
                    }
                }

                String candidate = obj.optString("url", "");
                if (candidate.isEmpty()) candidate = obj.optString("host", "");
                return normalizeHost(candidate);
            } catch (Exception ex) {
                return null;
            }
        }

        // Non-JSON text is taken as an address as it stands.
        return normalizeHost(trimmed);
    }

    private String normalizeHost(String input) {
        if (input == null) return "";
        String value = input.trim();
        if (value.isEmpty()) return "";

        if (value.toLowerCase().startsWith("http://")) {
            value = value.substring(7);
        } else if (value.toLowerCase().startsWith("https://")) {
            value = value.substring(8);
        }

        int slashIdx = value.indexOf('/');
        if (slashIdx >= 0) {
            value = value.substring(0, slashIdx);
        }

        return value.trim();
    }

    private void testCurrentInput(boolean saveAndContinueOnSuccess) {
        if (isTesting) return;

        String raw = etServerHost != null && etServerHost.getText() != null
                ? etServerHost.getText().toString()
                : "";
        String hostIp = normalizeHost(raw);

        if (hostIp.isEmpty()) {
            if (etServerHost != null) {
                etServerHost.setError(getString(R.string.invalid_ip_message));
            }
            setStatusError("Ingrese un servidor válido");
            return;
        }

        // Writes the cleaned value back so the field shows exactly what is tested. The later check
        // in testHost then finds the texts equal and does not set the text a second time.
        if (etServerHost != null && !hostIp.equals(raw.trim())) {
            etServerHost.setText(hostIp);
            etServerHost.setSelection(hostIp.length());
        }

        testHost(hostIp, saveAndContinueOnSuccess);
    }

    private void testHost(String hostIp, boolean saveAndContinueOnSuccess) {
        if (isTesting) return;
        if (hostIp == null || hostIp.trim().isEmpty()) {
            if (etServerHost != null) {
                etServerHost.setError(getString(R.string.invalid_ip_message));
            }
            setStatusError("Ingrese un servidor válido");
            return;
        }

        String cleanHost = hostIp.trim();
        // Setting the text fires the text watcher, which marks the status untested.
        // showTestingProgress then overwrites that status straight away.
        if (etServerHost != null && !cleanHost.equals(etServerHost.getText() != null ? etServerHost.getText().toString() : "")) {
            etServerHost.setText(cleanHost);
            etServerHost.setSelection(cleanHost.length());
        }

        showTestingProgress();

        // Each result handler runs through runOnUiThread, so views and state fields are only
        // touched on the main thread, whatever thread the callbacks use.
        Connectivity.isWifiAvailable(true,
                () -> HostApi.Test(cleanHost,
                        () -> runOnUiThread(() -> {
                            lastTestedHost = cleanHost;
                            lastTestSuccess = true;
                            hideTestingProgress();
                            setStatusConnected();
                            // Only the Save button path and the QR path pass true. The test button
                            // only reports status.
                            if (saveAndContinueOnSuccess) {
                                saveHost(cleanHost);
                            }
                        }),
                        () -> runOnUiThread(() -> {
                            lastTestedHost = cleanHost;
                            lastTestSuccess = false;
                            hideTestingProgress();
                            setStatusError("No se pudo conectar");
                            ShowDialog.Error(
                                    getString(R.string.invalid_host_tittle),
                                    getString(R.string.invalid_host_message)
                            );
                        })
                ),
                () -> runOnUiThread(() -> {
                    hideTestingProgress();
                    setStatusError("Sin conexión de red");
                })
        );
    }

    /**
     * Saves straight away when the normalized field matches a host that last tested successfully.
     * Otherwise it runs a test that saves on success.
     */
    private void save() {
        if (isTesting) return;

        String raw = etServerHost != null && etServerHost.getText() != null
                ? etServerHost.getText().toString()
                : "";
        String hostIp = normalizeHost(raw);

        if (hostIp.isEmpty()) {
            if (etServerHost != null) {
                etServerHost.setError(getString(R.string.invalid_ip_message));
            }
            setStatusError("Ingrese un servidor válido");
            return;
        }

        if (lastTestSuccess && hostIp.equalsIgnoreCase(lastTestedHost)) {
            saveHost(hostIp);
            return;
        }

        // testCurrentInput normalizes the field again and repeats the empty check before testing.
        testCurrentInput(true);
    }

    private void showTestingProgress() {
        // Set first, so the guards in the entry methods take effect before any callback can
        // arrive.
        isTesting = true;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (btnSave != null) btnSave.setEnabled(false);
        if (btnTestConnection != null) btnTestConnection.setEnabled(false);
        if (cardScanServerQr != null) cardScanServerQr.setEnabled(false);
        if (tvConnectionStatus != null) {
            tvConnectionStatus.setText("Probando conexión...");
            tvConnectionStatus.setTextColor(Color.parseColor("#1B436B"));
        }
        if (viewStatusDot != null) {
            viewStatusDot.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#3B82F6")));
        }
    }

    /**
     * Clears isTesting and re-enables the controls. The callers set the final status text
     * afterwards.
     */
    private void hideTestingProgress() {
        isTesting = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (btnSave != null) btnSave.setEnabled(true);
        if (btnTestConnection != null) btnTestConnection.setEnabled(true);
        if (cardScanServerQr != null) cardScanServerQr.setEnabled(true);
    }

    private void setStatusUntested() {
        if (tvConnectionStatus != null) {
            tvConnectionStatus.setText("Sin probar");
            tvConnectionStatus.setTextColor(Color.parseColor("#334155"));
        }
        if (viewStatusDot != null) {
            viewStatusDot.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F59E0B")));
        }
    }

    private void setStatusConnected() {
        if (tvConnectionStatus != null) {
            tvConnectionStatus.setText("Conectado correctamente");
            tvConnectionStatus.setTextColor(Color.parseColor("#047857"));
        }
        if (viewStatusDot != null) {
            viewStatusDot.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#10B981")));
        }
    }

    private void setStatusError(String msg) {
        if (tvConnectionStatus != null) {
            tvConnectionStatus.setText(msg != null ? msg : "Error de conexión");
            tvConnectionStatus.setTextColor(Color.parseColor("#B91C1C"));
        }
        if (viewStatusDot != null) {
            viewStatusDot.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#EF4444")));
        }
    }

    private void saveHost(String host_ip) {
        // Every stored Host row is deleted before the new one is written.
        new Delete().from(Host.class).execute();
        final Host host = new Host();
        host.local_host = host_ip;
        Host.writeHost(host);
        goToLoginActivity();
    }

    private void goToLoginActivity() {
        // Reports success to any caller that started this screen for a result, then opens login
        // and closes this screen.
        setResult(Activity.RESULT_OK);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
