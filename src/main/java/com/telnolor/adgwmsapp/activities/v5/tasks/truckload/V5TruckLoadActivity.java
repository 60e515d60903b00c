/*
 * Drives a three-step truck loading screen: the operator enters a ramp location, then a truck
 * plate, then scans products until nothing is pending, and the load is then completed on the
 * server. Each step calls V5TaskApi asynchronously and advances only from its success callback,
 * which stores validatedRamp, then currentSession and localItems, and switches the visible
 * sections. A scan is resolved locally through the product reference, the ProductBarcode table and
 * the Product table, or else through server validation. The first match of a product only verifies
 * it, and later matches send base quantities through executeScanRequest. After each server reply
 * refreshUI recomputes progress from localItems and, when no item is pending, starts completion
 * once, guarded by isCompletingAutomatically.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.truckload;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.models.ProductBarcode;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Unit;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v5.TruckLoadInitResponse;
import com.telnolor.adgwmsapp.models.v5.TruckLoadItemSummary;
import com.telnolor.adgwmsapp.models.v5.TruckLoadScanResult;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.ValidateRampForLoadingResponse;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.LoginManager;
import com.telnolor.adgwmsapp.utils.Sound;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Step state moves forward through validatedRamp and then currentSession; each later step checks
 * for the earlier object and refuses to run without it.
 */
public class V5TruckLoadActivity extends BaseActivity {

    private ImageButton btnClose;
    private TextView tvToolbarTitle, tvToolbarSubtitle;

    // Progreso Superior
    private TextView tvTaskProgressTitle;
    private LinearProgressIndicator pbTaskGlobalProgress;

    // Paso 1: Rampa
    private LinearLayout cardRampSection;
    private TextView tvRampTitle, tvRampWaveSummary;
    private LinearLayout layoutRampInputRow;
    private EditText etRampInput;
    private Button btnConfirmRamp;

    // Paso 2: Placa Camión
    private LinearLayout cardPlateSection;
    private TextView tvTruckPlateTitle, tvRampSubtitle;
    private LinearLayout layoutPlateInputRow;
    private EditText etPlateInput;
    private Button btnConfirmPlate;

    // Paso 3: Carga Activa
    private LinearLayout layoutActiveLoading;

    // Sección Cantidad Manual
    private LinearLayout sectionQuantity;
    private EditText etBarcode, etQuantity;
    private Button btnScan, btnApplyQuantity;

    private LinearLayout cardActiveProduct;
    private TextView tvProductBadge, tvProductName, tvProductProgressRatio, tvProductPercent;
    private LinearProgressIndicator pbProductProgress;

    // Pantalla de finalización
    private LinearLayout layoutEmptyState, layoutCompletedState;
    private TextView tvCompletedSummary;
    private Button btnCompleteLoad;

    /**
     * Set by a successful ramp validation and needed by submitPlate and claimRampWithPlate; a
     * failed validation sets it back to null.
     */
    private ValidateRampForLoadingResponse validatedRamp = null;
    /**
     * Set from the claim response; scanning, manual quantity and completion return early while it
     * is null, and confirmExit uses it to decide whether to ask before leaving.
     */
    private TruckLoadInitResponse currentSession = null;
    /**
     * Per-product progress in base units: replaced by the claim response's Items list, updated in
     * place from each scan result, and appended to when a result names a reference not yet listed.
     */
    private List<TruckLoadItemSummary> localItems = new ArrayList<>();
    /**
     * The item shown in the product card; cleared when it completes, when nothing is pending, or
     * when refreshUI finds it fully processed.
     */
    private TruckLoadItemSummary activeProduct = null;
    /**
     * True once the operator has scanned the active product. It gates manual quantity entry, and
     * it makes a repeat scan of the same reference load instead of only verifying.
     */
    private boolean currentProductVerified = false;
    /**
     * Latch so that refreshUI starts automatic completion only once; only a completion error
     * clears it.
     */
    private boolean isCompletingAutomatically = false;

    // Helper para formatear cantidades de forma súper elegante y sin decimales largos
    private String formatQty(double value) {
        // Rounding to four decimals first keeps floating noise out of the text. Values within
        // 0.0001 of a whole number print with no decimal point, so 2.00004 prints as 2 and 1.5
        // prints as 1.5.
        double rounded = Math.round(value * 10000.0) / 10000.0;
        if (Math.abs(rounded - Math.round(rounded)) < 0.0001) return String.valueOf(Math.round(rounded));
        // BigDecimal built from the string form keeps the printed digits. toPlainString avoids the
        // exponent form that Double.toString gives small values, so 0.0005 (5.0E-4) prints as
        // 0.0005.
        return new BigDecimal(String.valueOf(rounded)).stripTrailingZeros().toPlainString();
    }

    // Helper para desglose humano: ej. "10 CAJA" o "5 CAJA + 100 UND"
    private String formatHumanQty(double baseQty, String unit, double reduce) {
        String u = (unit != null && !unit.isEmpty()) ? unit : "UND";
        // A reduce of 1 or less means the unit is not a package, so the quantity prints as is with
        // its unit label.
        if (reduce <= 1.0) {
            return formatQty(baseQty) + " " + u;
        }
        // The 0.0001 nudge keeps a value such as 23.99999 from dividing to one box short. Example:
        // baseQty 130 with reduce 24 gives 5 full boxes and 10 remaining units, printed as "5 CAJA
        // + 10 UND".
        long fullBoxes = (long) Math.floor((baseQty + 0.0001) / reduce);
        double remUnits = Math.max(0.0, baseQty - fullBoxes * reduce);
        // Less than one full package prints in base units with the UND label, not the package
        // unit; 20 with reduce 24 gives "20 UND".
        if (fullBoxes <= 0) {
            return formatQty(baseQty) + " UND";
        }
        // Exact multiples show only packages: 48 with reduce 24 gives "2 CAJA".
        if (remUnits < 0.0001) {
            return fullBoxes + " " + u;
        }
        return fullBoxes + " " + u + " + " + formatQty(remUnits) + " UND";
    }


    /**
     * Session context, resolved once in onCreate. The ramp and claim calls need the company and
     * warehouse codes, and the scan and completion calls send user.UserId.
     */
    private Company company;
    private Warehouse warehouse;
    private User user;

    // Memoria de factor de conversión para CAJA / UND
    private double lastScannedFactor = 1.0;
    /**
     * The unit id saved with the factor by handleMatchedTruckScan. applyManualQuantity sends it
     * directly, and commitTruckLoadScan uses it when a match has no positive unit id.
     */
    private int lastScannedUnitId = 1;
    /**
     * The label shown in the manual quantity hint and feedback; it falls back to UND whenever a
     * match has no label.
     */
    private String lastScannedUnitLabel = "UND";
    private String lastScannedBarcode = "";

    /**
     * Focus is requested twice, on the next frame and again after 100 ms, and each time the cursor
     * moves to the end of the text. The second request takes focus back if something else took it
     * in that window.
     */
    private void forceFocusEditText(EditText target) {
        if (target != null) {
            target.post(() -> {
                target.requestFocus();
                if (target.getText() != null) {
                    target.setSelection(target.getText().length());
                }
            });
            target.postDelayed(() -> {
                target.requestFocus();
                if (target.getText() != null) {
                    target.setSelection(target.getText().length());
                }
            }, 100);
        }
    }

    /**
     * Called after almost every scan outcome, so the next scanner input lands in the barcode
     * field.
     */
    private void forceFocusBarcode() {
        forceFocusEditText(etBarcode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_truck_load);

        // Views must be bound before loadSessionContext and validateRamp, because the validation
        // callbacks write to them.
        initViews();
        loadSessionContext();

        // Revisar si se viene preseleccionando una rampa desde el panel principal
        String preselectedRamp = null;
        // A non-blank rampCode extra skips manual entry of the ramp. The field shows it
        // uppercased, but validateRamp receives the trimmed value with its original case.
        if (getIntent() != null) {
            preselectedRamp = getIntent().getStringExtra("rampCode");
        }

        if (preselectedRamp != null && !preselectedRamp.trim().isEmpty()) {
            if (etRampInput != null) {
                etRampInput.setText(preselectedRamp.trim().toUpperCase());
            }
            validateRamp(preselectedRamp.trim());
        } else {
            forceFocusEditText(etRampInput);
        }
    }

    /**
     * Binds every widget and wires the four inputs. Each EditText treats IME Done or an Enter key
     * event as submit, so both the soft keyboard and hardware Enter advance the step.
     */
    private void initViews() {
        // Toolbar
        btnClose = findViewById(R.id.btnClose);
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);

        // Progreso
        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);

        // Paso 1: Rampa
        cardRampSection = findViewById(R.id.cardRampSection);
        tvRampTitle = findViewById(R.id.tvRampTitle);
        tvRampWaveSummary = findViewById(R.id.tvRampWaveSummary);
        layoutRampInputRow = findViewById(R.id.layoutRampInputRow);
        etRampInput = findViewById(R.id.etRampInput);
        btnConfirmRamp = findViewById(R.id.btnConfirmRamp);

        // Paso 2: Placa Camión
        cardPlateSection = findViewById(R.id.cardPlateSection);
        tvTruckPlateTitle = findViewById(R.id.tvTruckPlateTitle);
        tvRampSubtitle = findViewById(R.id.tvRampSubtitle);
        layoutPlateInputRow = findViewById(R.id.layoutPlateInputRow);
        etPlateInput = findViewById(R.id.etPlateInput);
        btnConfirmPlate = findViewById(R.id.btnConfirmPlate);

        // Paso 3: Carga Activa
        layoutActiveLoading = findViewById(R.id.layoutActiveLoading);

        // Sección Cantidad
        sectionQuantity = findViewById(R.id.sectionQuantity);
        etBarcode = findViewById(R.id.etBarcode);
        etQuantity = findViewById(R.id.etQuantity);
        btnScan = findViewById(R.id.btnScan);
        btnApplyQuantity = findViewById(R.id.btnApplyQuantity);

        cardActiveProduct = findViewById(R.id.cardActiveProduct);
        tvProductBadge = findViewById(R.id.tvProductBadge);
        tvProductName = findViewById(R.id.tvProductName);
        tvProductProgressRatio = findViewById(R.id.tvProductProgressRatio);
        tvProductPercent = findViewById(R.id.tvProductPercent);
        pbProductProgress = findViewById(R.id.pbProductProgress);

        layoutEmptyState = findViewById(R.id.layoutEmptyState);
        layoutCompletedState = findViewById(R.id.layoutCompletedState);
        tvCompletedSummary = findViewById(R.id.tvCompletedSummary);
        btnCompleteLoad = findViewById(R.id.btnCompleteLoad);

        // Listeners Cerrar
        if (btnClose != null) btnClose.setOnClickListener(v -> confirmExit());

        // Listeners Rampa
        if (btnConfirmRamp != null) {
            btnConfirmRamp.setOnClickListener(v -> submitRamp());
        }
        if (etRampInput != null) {
            etRampInput.setOnEditorActionListener((v, actionId, event) -> {
                // Only ACTION_DOWN counts, so the key-up of the same Enter press does not submit a
                // second time; returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitRamp();
                    return true;
                }
                return false;
            });
        }

        // Listeners Placa
        if (btnConfirmPlate != null) {
            btnConfirmPlate.setOnClickListener(v -> submitPlate());
        }
        if (etPlateInput != null) {
            etPlateInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitPlate();
                    return true;
                }
                return false;
            });
        }

        // Listeners Escaneo
        if (btnScan != null) btnScan.setOnClickListener(v -> processScan());
        if (etBarcode != null) {
            etBarcode.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    processScan();
                    return true;
                }
                return false;
            });
        }

        if (btnApplyQuantity != null) btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        if (etQuantity != null) {
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }

        if (btnCompleteLoad != null) btnCompleteLoad.setOnClickListener(v -> confirmCompleteLoad());
    }

    private void loadSessionContext() {
        company = Company.readActive();
        if (company == null) company = Company.read();

        if (company != null) {
            // The warehouse is found through successively broader fallbacks: the active warehouse
            // of the company, then that company's default, then a global default, then the first
            // stored warehouse.
            warehouse = Warehouse.readActive(company.CompanyCode);
            if (warehouse == null) warehouse = Warehouse.readDefault(company.CompanyCode);
        }
        if (warehouse == null) warehouse = Warehouse.readDefault();
        if (warehouse == null) {
            List<Warehouse> list = Warehouse.readAll();
            if(list != null && !list.isEmpty()) warehouse = list.get(0);
        }

        // A null user leaves the screen at step 1, because validateRamp rejects a missing session.
        user = (new LoginManager(this)).getUser();

        // Settings are requested only when the static cache is empty, and the callbacks are null,
        // so nothing here waits. claimRampWithPlate later reads DispatchBulkAutoConfirm only if
        // taskSettings is set by then.
        if (V5TaskApi.taskSettings == null && company != null && warehouse != null) {
            V5TaskApi.GetTaskSettings(company.CompanyCode, warehouse.WarehouseCode, null, null);
        }
    }

    // =========================================================================
    // PASO 1: VALIDACIÓN DE RAMPA
    // =========================================================================

    private void submitRamp() {
        // Empty input keeps the operator on step 1 with focus back in the ramp field.
        String rampCode = "";
        if (etRampInput != null && etRampInput.getText() != null) {
            rampCode = etRampInput.getText().toString().trim();
        }

        if (rampCode.isEmpty()) {
            Toast.makeText(this, "Debe escanear o ingresar la ubicación de la rampa.", Toast.LENGTH_SHORT).show();
            forceFocusEditText(etRampInput);
            return;
        }
        validateRamp(rampCode);
    }

    /**
     * The company, the warehouse and the user are all needed for the request; without them an
     * error dialog shows and nothing is sent.
     */
    private void validateRamp(String rampCode) {
        if (company == null || warehouse == null || user == null) {
            ShowDialog.Error("Carga a Camión", "No se encontró información de la sesión activa.");
            return;
        }

        // The progress dialog opens before the asynchronous call, and each callback hides it
        // first.
        Repository.showProgressDialog("Validando Rampa...", "Consultando olas listas en " + rampCode + "...");
        V5TaskApi.ValidateRampForLoading(company.CompanyCode, warehouse.WarehouseCode, rampCode, user.UserId, new V5TaskApi.ValidateRampCallback() {
            @Override
            public void onSuccess(ValidateRampForLoadingResponse response) {
                Repository.hideProgressDialog();
                if (response == null) {
                    ShowDialog.Error("Carga a Camión", "Respuesta vacía del servidor al validar rampa.");
                    return;
                }

                Sound.notification();
                // Stored so that submitPlate can check the pre-assigned plate and
                // claimRampWithPlate can send the ramp location id and the ready wave ids.
                validatedRamp = response;

                // Ocultar entrada de rampa
                if (layoutRampInputRow != null) layoutRampInputRow.setVisibility(View.GONE);

                // Actualizar teaser
                if (tvRampTitle != null) {
                    // Falls back to the location code when the server sends no location name.
                    String rampLabel = (response.RampLocationName != null && !response.RampLocationName.isEmpty()) ? response.RampLocationName : response.RampLocationCode;
                    tvRampTitle.setText("📍 RAMPA: " + rampLabel);
                    tvRampTitle.setTextColor(Color.parseColor("#16A34A")); // Verde
                }

                String wavesLabel;
                // Lists the ready wave codes when they are present; otherwise it shows only the
                // count, for example "3 ola(s)".
                if (response.ReadyWaveCodes != null && !response.ReadyWaveCodes.isEmpty()) {
                    wavesLabel = TextUtils.join(", ", response.ReadyWaveCodes);
                } else {
                    wavesLabel = response.TotalWavesCount + " ola(s)";
                }

                if (tvRampWaveSummary != null) {
                    // %.0f prints the expected base quantity as a whole number, and Locale.US
                    // keeps the format the same on every device locale.
                    tvRampWaveSummary.setText(String.format(Locale.US, "Olas listas: %s · %.0f bultos", wavesLabel, response.TotalExpectedBaseQuantity));
                }
                if (tvToolbarSubtitle != null) {
                    tvToolbarSubtitle.setText("Paso 2: Escanee la placa del vehículo");
                }

                // Mostrar paso 2: Placa
                if (cardPlateSection != null) cardPlateSection.setVisibility(View.VISIBLE);
                // The plate row reappears on each successful validation, because a failed claim
                // hides nothing here and the row must stay usable.
                if (layoutPlateInputRow != null) layoutPlateInputRow.setVisibility(View.VISIBLE);

                // Determinar si el camión está pre-asignado
                if (!response.RequiresPlateAssignment && response.PreAssignedTruckPlate != null && !response.PreAssignedTruckPlate.trim().isEmpty()) {
                    // The plate counts as pre-assigned only when the server does not require
                    // assignment and sent a non-blank plate. submitPlate applies the same
                    // three-part test to enforce a match.
                    if (tvTruckPlateTitle != null) {
                        tvTruckPlateTitle.setText("PLACA ASIGNADA: " + response.PreAssignedTruckPlate.trim().toUpperCase());
                        tvTruckPlateTitle.setTextColor(Color.parseColor("#8B5CF6")); // Morado
                    }
                    if (tvRampSubtitle != null) {
                        tvRampSubtitle.setText("Escanee la placa física para confirmar vehículo");
                    }
                } else {
                    if (tvTruckPlateTitle != null) {
                        tvTruckPlateTitle.setText("CAMIÓN POR ASIGNAR");
                        tvTruckPlateTitle.setTextColor(Color.parseColor("#D97706")); // Naranja
                    }
                    if (tvRampSubtitle != null) {
                        tvRampSubtitle.setText("Escanee cualquier placa disponible para vincular carga");
                    }
                }

                // Auto-focus en etPlateInput
                if (etPlateInput != null) {
                    // The plate field is cleared so that a value from an earlier attempt is not
                    // submitted.
                    etPlateInput.setText("");
                    forceFocusEditText(etPlateInput);
                }
            }

            @Override
            public void onError(String message) {
                Repository.hideProgressDialog();
                // Cleared so that submitPlate refuses to run until a ramp validates again.
                validatedRamp = null;
                ShowDialog.Error("Validación de Rampa", message);
                if (etRampInput != null) {
                    etRampInput.setText("");
                    forceFocusEditText(etRampInput);
                }
            }
        });
    }

    // =========================================================================
    // PASO 2: VALIDACIÓN / VINCULACIÓN DE PLACA
    // =========================================================================

    private void submitPlate() {
        // Also reached through the plate field's Enter key, so the guard covers a plate entered
        // before any ramp.
        if (validatedRamp == null) {
            Toast.makeText(this, "Primero debe escanear y validar la rampa.", Toast.LENGTH_SHORT).show();
            forceFocusEditText(etRampInput);
            return;
        }

        String plate = "";
        if (etPlateInput != null && etPlateInput.getText() != null) {
            // The plate is trimmed and uppercased before it is compared and sent, so the server
            // always receives it uppercased.
            plate = etPlateInput.getText().toString().trim().toUpperCase();
        }

        if (plate.isEmpty()) {
            Toast.makeText(this, "Debe escanear o ingresar la placa del camión.", Toast.LENGTH_SHORT).show();
            forceFocusEditText(etPlateInput);
            return;
        }

        // Validación Pre-Asignada
        if (!validatedRamp.RequiresPlateAssignment && validatedRamp.PreAssignedTruckPlate != null && !validatedRamp.PreAssignedTruckPlate.trim().isEmpty()) {
            // The pre-assigned plate is normalized the same way; a scanned " abc123 " becomes
            // ABC123 and matches a stored "abc123 ". When assignment is required or no plate is
            // pre-assigned, any non-empty plate passes on to the claim.
            String expectedPlate = validatedRamp.PreAssignedTruckPlate.trim().toUpperCase();
            if (!plate.equalsIgnoreCase(expectedPlate)) {
                Sound.notification();
                ShowDialog.Error("Placa Incorrecta", "La placa escaneada (" + plate + ") no coincide con el camión asignado a las olas de esta rampa (" + expectedPlate + ").");
                if (etPlateInput != null) {
                    etPlateInput.setText("");
                    forceFocusEditText(etPlateInput);
                }
                return;
            }
        }

        // Todo correcto, vincular rampa al camión y empezar carga
        claimRampWithPlate(plate);
    }

    /**
     * Checks validatedRamp again, because this sends its RampLocationId and ReadyWaveIds and can
     * be reached only after submitPlate's checks.
     */
    private void claimRampWithPlate(String plate) {
        if (company == null || warehouse == null || user == null || validatedRamp == null) {
            ShowDialog.Error("Carga a Camión", "No se encontró información de la sesión o rampa activa.");
            return;
        }

        Repository.showProgressDialog("Vinculando Camión...", "Iniciando carga en camión " + plate + "...");
        V5TaskApi.ClaimRampLoadingWithPlate(company.CompanyCode, warehouse.WarehouseCode, validatedRamp.RampLocationId, plate, validatedRamp.ReadyWaveIds, user.UserId, new V5TaskApi.TruckLoadInitCallback() {
            @Override
            public void onSuccess(TruckLoadInitResponse response) {
                Repository.hideProgressDialog();
                if (response == null) {
                    ShowDialog.Error("Carga a Camión", "Respuesta vacía del servidor.");
                    return;
                }

                Sound.notification();
                // localItems becomes the response's own list object, so later in-place updates
                // change the items held by currentSession as well.
                currentSession = response;
                localItems = (response.Items != null) ? response.Items : new ArrayList<>();

                // Ocultar placa input y mostrar carga activa
                if (layoutPlateInputRow != null) layoutPlateInputRow.setVisibility(View.GONE);
                // The plate row hides and the scanning section shows before any auto-confirm, so a
                // failed auto-confirm leaves normal scanning in place.
                if (layoutActiveLoading != null) layoutActiveLoading.setVisibility(View.VISIBLE);

                // Refrescar formularios superiores con la placa final y el listado de olas
                updateSessionHeaders();

                // Verificar si el centro de distribución tiene activada la Auto-Confirmación Masiva
                if (V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.DispatchBulkAutoConfirm) {
                    // With bulk auto-confirm on, one call confirms the whole load and no item is
                    // scanned. The call sends response.WaveId and the typed plate, not the
                    // consolidated wave ids.
                    Repository.showProgressDialog("Auto-Confirmando...", "Cargando en bloque al camión " + plate + "...");
                    V5TaskApi.AutoConfirmTruckLoad(
                        response.WaveId,
                        plate,
                        user.UserId,
                        new V5TaskApi.SimpleTaskCallback() {
                            @Override
                            public void onSuccess(String autoMsg) {
                                Repository.hideProgressDialog();
                                Sound.notification();
                                Toast.makeText(V5TruckLoadActivity.this, (autoMsg != null && !autoMsg.isEmpty()) ? autoMsg : "¡Carga masiva auto-confirmada con éxito!", Toast.LENGTH_SHORT).show();

                                // Marcar todos los ítems locales como completos para mostrar la pantalla final detallada
                                for (TruckLoadItemSummary item : localItems) {
                                    // The local list is set to fully processed to match the bulk
                                    // confirmation. refreshUI is not called, so the completed
                                    // layout is set up directly here.
                                    item.ProcessedBaseQuantity = item.ExpectedBaseQuantity;
                                    item.IsComplete = true;
                                }

                                // Mostrar pantalla de éxito final inmediatamente
                                if (cardActiveProduct != null) cardActiveProduct.setVisibility(View.GONE);
                                if (layoutEmptyState != null) layoutEmptyState.setVisibility(View.GONE);
                                if (layoutCompletedState != null) layoutCompletedState.setVisibility(View.VISIBLE);

                                // Progress is forced to 100 because no per-item totals were
                                // received from the server.
                                if (pbTaskGlobalProgress != null) pbTaskGlobalProgress.setProgress(100);
                                if (tvTaskProgressTitle != null) tvTaskProgressTitle.setText("📊 Progreso Carga: 100% · Carga Masiva Finalizada");

                                if (tvCompletedSummary != null) {
                                    tvCompletedSummary.setText((autoMsg != null && !autoMsg.isEmpty()) ? autoMsg : "Carga completada y pedidos autorizados.");
                                }
                                if (btnCompleteLoad != null) {
                                    // The button stays disabled, so no manual completion can start
                                    // during the 1.5 s before the screen leaves.
                                    btnCompleteLoad.setEnabled(false);
                                }

                                // Retornar al panel principal luego de 1.5 segundos
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    // The delayed task checks isFinishing and isDestroyed, so
                                    // navigation is skipped if the screen already closed during
                                    // the delay.
                                    if (!V5TruckLoadActivity.this.isFinishing() && !V5TruckLoadActivity.this.isDestroyed()) {
                                        openDashboardActivity(true);
                                        V5TruckLoadActivity.this.finish();
                                    }
                                }, 1500);
                            }
                            @Override
                            public void onError(String autoMsg) {
                                Repository.hideProgressDialog();
                                Sound.notification();
                                // The session stays open, and refreshUI shows normal per-item
                                // loading with the counts from the claim, so the operator can load
                                // by scanning.
                                ShowDialog.Error("Error al auto-confirmar carga", autoMsg);
                                // Tolerancia a caídas: refrescar UI para que el operario pueda confirmar manual
                                refreshUI();
                            }
                        }
                    );
                } else {
                    // Refrescar progreso y Enfocar el escáner de productos
                    refreshUI();
                    // Focus goes to the product barcode field only on the non-bulk path; the
                    // auto-confirm error path does not move focus.
                    forceFocusBarcode();
                }
            }

            @Override
            public void onError(String message) {
                Repository.hideProgressDialog();
                // The session and items are dropped and the plate row shows again, while
                // validatedRamp is kept, so only the plate has to be scanned again.
                currentSession = null;
                localItems.clear();
                if (layoutPlateInputRow != null) layoutPlateInputRow.setVisibility(View.VISIBLE);
                if (layoutActiveLoading != null) layoutActiveLoading.setVisibility(View.GONE);

                ShowDialog.Error("Vinculación de Placa", message);
                if (etPlateInput != null) {
                    etPlateInput.setText("");
                    forceFocusEditText(etPlateInput);
                }
            }
        });
    }

    private void updateSessionHeaders() {
        if (currentSession == null) return;

        // Shows the consolidated wave codes when present, otherwise the single WaveCode of the
        // session.
        String waveDesc = "";
        if (currentSession.ConsolidatedWaveCodes != null && !currentSession.ConsolidatedWaveCodes.isEmpty()) {
            waveDesc = TextUtils.join(", ", currentSession.ConsolidatedWaveCodes);
        } else {
            waveDesc = currentSession.WaveCode;
        }

        if (tvToolbarSubtitle != null) {
            tvToolbarSubtitle.setText("Olas: " + waveDesc);
        }
        if (tvTruckPlateTitle != null) {
            // Shows the plate stored in the session returned by the server, which replaces the
            // titles set during ramp validation.
            tvTruckPlateTitle.setText("🚛 PLACA: " + currentSession.TruckPlate);
            tvTruckPlateTitle.setTextColor(Color.parseColor("#16A34A")); // Verde
        }
        if (tvRampSubtitle != null) {
            tvRampSubtitle.setText("Vehículo vinculado y en proceso de carga");
        }
    }

    // =========================================================================
    // HANDLERS PRINCIPALES DE ESCANEO
    // =========================================================================

    private void refreshUI() {
        // Recomputes the totals from localItems, updates the global progress, and picks the layout
        // from the number of pending items: none starts completion, exactly one is selected
        // automatically, and with several the current product is kept or the empty state is shown.
        if (currentSession == null) return;

        int pendingCount = 0;
        TruckLoadItemSummary lastPendingItem = null;

        // Usamos centralizadores del servidor como prioridad absoluta
        double totalExpBase = currentSession.TotalExpectedBaseQuantity;
        // The expected total comes from the server, but the processed total is summed from the
        // local items, which executeScanRequest keeps in step with each scan result.
        double totalProcBase = 0;
        double totalExpComm = 0;
        double totalProcComm = 0;

        for (TruckLoadItemSummary item : localItems) {
            // Commercial quantities divide base units by ItemReduce. Expected 48 base with reduce
            // 24 and no ExpectedQuantity counts as 2 packages, and 30 processed counts as 1.25.
            double factor = (item.ItemReduce > 0) ? item.ItemReduce : 1.0;
            double itemExpComm = item.ExpectedQuantity > 0 ? item.ExpectedQuantity : (item.ExpectedBaseQuantity / factor);
            double itemProcComm = item.ProcessedBaseQuantity / factor;

            totalProcBase += item.ProcessedBaseQuantity;
            totalExpComm += itemExpComm;
            totalProcComm += itemProcComm;

            // An item is pending only while it is not flagged complete and is still under its
            // expected base quantity; the last pending item seen is kept for the single-item case.
            if (!item.IsComplete && item.ProcessedBaseQuantity < item.ExpectedBaseQuantity) {
                pendingCount++;
                lastPendingItem = item;
            }
        }

        // Each total stands in for the other when it is zero, so the ratio text does not show a
        // zero expected total when the other one is known.
        if (totalExpBase <= 0) totalExpBase = totalExpComm; // Fallback si el total del servidor es 0
        if (totalExpComm <= 0) totalExpComm = totalExpBase;

        // Percent uses base units: 30 of 48 is 62.5, rounded to 63. With no expected total it is
        // 100 when nothing is pending and 0 otherwise, and it never goes above 100.
        int percent = totalExpBase > 0 ? (int) Math.round((totalProcBase / totalExpBase) * 100.0) : (pendingCount == 0 ? 100 : 0);
        if (percent > 100) percent = 100;

        if (pbTaskGlobalProgress != null) pbTaskGlobalProgress.setProgress(percent);
        if (tvTaskProgressTitle != null) {
            // When the commercial expected total is under one package, the ratio shows base UND
            // instead: 12 expected base units of a 24-unit package show as "x / 12 UND", not as a
            // 0.5 total.
            String ratioText = (totalExpComm < 1.0 && totalExpBase > 0)
                ? (formatQty(totalProcBase) + " / " + formatQty(totalExpBase) + " UND")
                : (formatQty(totalProcComm) + " / " + formatQty(totalExpComm));
            tvTaskProgressTitle.setText(String.format(Locale.US,
                    "📊 Progreso: %s (%d%%) · %d pendiente%s",
                    ratioText, percent, pendingCount, (pendingCount != 1 ? "s" : "")));
        }

        // Verificar si la carga está finalizada (0 pendientes o carga 100%)
        if (pendingCount == 0) {
            // An empty localItems also gives zero pending, so it takes this branch and starts
            // completion as well.
            activeProduct = null;
            currentProductVerified = false;

            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            cardActiveProduct.setVisibility(View.GONE);

            layoutEmptyState.setVisibility(View.GONE);
            layoutCompletedState.setVisibility(View.VISIBLE);

            String completedRatio = (totalExpComm < 1.0 && totalExpBase > 0)
                ? (formatQty(totalProcBase) + " / " + formatQty(totalExpBase) + " UND")
                : (formatQty(totalProcComm) + " / " + formatQty(totalExpComm));
            tvCompletedSummary.setText("Todos los bultos (" + completedRatio + ") han sido cargados a bordo.\nFinalizando carga y autorizando pedidos...");
            btnCompleteLoad.setEnabled(false);

            // Finalizar de manera totalmente automática y segura
            if (!isCompletingAutomatically && currentSession != null) {
                // The latch is set before the call, so later refreshUI runs cannot start a second
                // completion while the first is in flight.
                isCompletingAutomatically = true;
                executeCompleteLoad(true);
            }
        } else if (pendingCount == 1) {
            // Resalte automático instantáneo de la línea única
            displayProduct(lastPendingItem, true);

            // The lone pending item has just been made active by displayProduct even if it was
            // never scanned. Its badge warns that it is the last item unless it is already
            // verified.
            layoutEmptyState.setVisibility(View.GONE);
            layoutCompletedState.setVisibility(View.GONE);
            btnCompleteLoad.setEnabled(false);

            // Mostrar sección de cantidad/escaneo si el toggle lo tiene activo y ya se verificó el item
            if (sectionQuantity != null) {
                // The quantity section needs manual quantity mode and prior verification.
                // displayProduct has just set activeProduct to lastPendingItem, so the identity
                // check always holds at this point.
                if (Setting.read() != null && Setting.read().SetQuantityOnClick && currentProductVerified && activeProduct == lastPendingItem) {
                    sectionQuantity.setVisibility(View.VISIBLE);
                } else {
                    sectionQuantity.setVisibility(View.GONE);
                }
            }
        } else {
            // Hay múltiples productos pendientes. Verificar si el activeProduct ya se completó o es nulo.
            if (activeProduct == null || activeProduct.IsComplete || activeProduct.ProcessedBaseQuantity >= activeProduct.ExpectedBaseQuantity) {
                // With several items pending, a finished or missing active product is not replaced
                // by the next item; the card hides and the empty state shows until the operator
                // scans a product.
                activeProduct = null;
                currentProductVerified = false;

                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
                cardActiveProduct.setVisibility(View.GONE);

                layoutEmptyState.setVisibility(View.VISIBLE);
                layoutCompletedState.setVisibility(View.GONE);
            } else {
                // El ítem activo sigue vigente, desplegar su progreso actualizado
                displayProduct(activeProduct, false);

                // The active product is still pending, so its card is redrawn with the updated
                // counts and is not flagged as the last item.
                layoutEmptyState.setVisibility(View.GONE);
                layoutCompletedState.setVisibility(View.GONE);

                if (sectionQuantity != null) {
                    if (Setting.read() != null && Setting.read().SetQuantityOnClick && currentProductVerified) {
                        sectionQuantity.setVisibility(View.VISIBLE);
                    } else {
                        sectionQuantity.setVisibility(View.GONE);
                    }
                }
            }
            // The manual finish button stays disabled in every branch; only a failed completion
            // enables it again.
            btnCompleteLoad.setEnabled(false);
        }
    }

    /**
     * Packaged items expected at one package or more show a package breakdown plus raw base units.
     * Processed 30 and expected 48 with reduce 24 and unit CAJA gives "1 CAJA + 6 UND / 2 CAJA (30
     * / 48 UND)".
     */
    private String formatItemProgressRatio(TruckLoadItemSummary item) {
        if (item == null) return "";
        double factor = item.ItemReduce > 0 ? item.ItemReduce : 1.0;
        String unit = (item.ItemUnit != null && !item.ItemUnit.trim().isEmpty()) ? item.ItemUnit.trim() : "UND";

        if (factor > 1.0) {
            // An expected amount below one package shows only base units, for example "3 / 5 UND"
            // for a 12-unit box.
            if (item.ExpectedBaseQuantity < factor - 0.0001) {
                return formatQty(item.ProcessedBaseQuantity) + " / " + formatQty(item.ExpectedBaseQuantity) + " UND";
            }
            return formatHumanQty(item.ProcessedBaseQuantity, unit, factor) + " / " + formatHumanQty(item.ExpectedBaseQuantity, unit, factor)
                   + " (" + formatQty(item.ProcessedBaseQuantity) + " / " + formatQty(item.ExpectedBaseQuantity) + " UND)";
        }
        // Items that are not packaged show base quantities under the item's own unit label.
        return formatQty(item.ProcessedBaseQuantity) + " / " + formatQty(item.ExpectedBaseQuantity) + " " + unit;
    }

    /**
     * Makes the item the active product and fills the card. The badge shows verified first, then
     * last item, then reading.
     */
    private void displayProduct(TruckLoadItemSummary item, boolean isSoleRemaining) {
        if (item == null) return;
        activeProduct = item;
        cardActiveProduct.setVisibility(View.VISIBLE);

        // Verificar si este producto en particular ya fue escaneado correctamente al menos una vez
        boolean isVerifiedItem = currentProductVerified && activeProduct != null && activeProduct.ProductReference != null && activeProduct.ProductReference.equalsIgnoreCase(item.ProductReference);

        // activeProduct has just been set to item, so the reference check fails only when
        // ProductReference is null, and the badge follows currentProductVerified.
        if (isVerifiedItem) {
            tvProductBadge.setText("✓ PRODUCTO VERIFICADO (" + item.ProductReference + ")");
            tvProductBadge.setTextColor(Color.parseColor("#16A34A")); // Verde
        } else if (isSoleRemaining) {
            tvProductBadge.setText("🔔 ¡ÚLTIMO PRODUCTO POR CARGAR!");
            tvProductBadge.setTextColor(Color.parseColor("#EA580C")); // Naranja vivo
        } else {
            tvProductBadge.setText("📦 PRODUCTO EN LECTURA");
            tvProductBadge.setTextColor(Color.parseColor("#2563EB")); // Azul
        }

        tvProductName.setText(item.ProductName + " (" + item.ProductReference + ")");

        // Item percent is 0 when nothing is expected and is capped at 100; 30 of 48 base units
        // gives 63.
        int itemPercent = item.ExpectedBaseQuantity > 0 ? (int) Math.round((item.ProcessedBaseQuantity / item.ExpectedBaseQuantity) * 100.0) : 0;
        if (itemPercent > 100) itemPercent = 100;

        tvProductProgressRatio.setText(formatItemProgressRatio(item));
        tvProductPercent.setText(itemPercent + "%");
        pbProductProgress.setProgress(itemPercent);
    }

    // =========================================================================
    // RESOLUCIÓN DE UNIDADES Y CÓDIGOS
    // =========================================================================
    // El factor de conversión base/empaque se resuelve, en orden de prioridad:
    //   1) Unit.Factor local de (referencia, IdUnit escaneado)
    //   2) Item.ItemReduce SOLO cuando el IdUnit escaneado es la unidad del ítem
    //   3) En otro caso, 1 UND

    private double resolveUnitFactor(String prodRef, int unitId, int targetIdUnit, double itemReduce) {
        // 1) Unit local: factor propio de la referencia y unidad
        if (unitId > 0 && prodRef != null && !prodRef.trim().isEmpty()) {
            // References are compared trimmed and uppercased, so a stored " abc " matches "ABC". A
            // query error is ignored and resolution moves on to the ItemReduce rule.
            try {
                Unit u = new Select().from(Unit.class)
                        .where("UPPER(TRIM(reference)) = ? AND unit_id = ?",
                                prodRef.trim().toUpperCase(), unitId)
                        .executeSingle();
                // A Unit row with a factor of zero or less is ignored; a row with Factor 12
                // returns 12 whatever the item's ItemReduce is.
                if (u != null && u.Factor > 0) return u.Factor;
            } catch (Exception ignored) { }
        }
        // 2) Item.ItemReduce solo si la unidad escaneada es la unidad del ítem (caja)
        if (targetIdUnit > 0 && unitId == targetIdUnit && itemReduce > 0) return itemReduce;
        // 3) Código padre -> 1 UND
        return 1.0;
    }

    /**
     * Outcome of resolving a scan: the matched item, whether the code is a package, the base units
     * one scan adds, and the unit id and label to remember and send. The defaults mean one base
     * UND with no item.
     */
    private static class TruckScanMatchResult {
        TruckLoadItemSummary item = null;
        boolean isPackageUnit = false;
        double baseUnitsToAdd = 1.0;
        int unitId = 1;
        String unitLabel = "UND";
    }

    /**
     * Tries four lookups and stops at the first hit: the code as the reference of a pending item,
     * ProductBarcode rows, where package factors come from, the main barcode in Product as one
     * base unit, and the reference again without the pending filter. No hit returns a result with
     * a null item.
     */
    private TruckScanMatchResult resolveBarcodeScan(String scannedCode) {
        TruckScanMatchResult res = new TruckScanMatchResult();
        // Blank input returns the default result, whose item is null.
        if (scannedCode == null || scannedCode.trim().isEmpty() || localItems == null) return res;
        String cleanScan = scannedCode.trim();

        // 0) Match directo de SKU / referencia en memoria local
        for (TruckLoadItemSummary item : localItems) {
            // Completed or fully processed items are skipped, so if a reference appears on more
            // than one line, the first line still pending matches.
            if (item.IsComplete || item.ProcessedBaseQuantity >= item.ExpectedBaseQuantity) continue;
            if (item.ProductReference != null && item.ProductReference.trim().equalsIgnoreCase(cleanScan)) {
                res.item = item;
                res.isPackageUnit = false;
                res.baseUnitsToAdd = 1.0;
                res.unitId = 1;
                res.unitLabel = "UND";
                return res;
            }
        }

        // 1) Búsqueda en tabla ProductBarcode (caja, pack, códigos secundarios)
        try {
            // Every ProductBarcode row for the trimmed code is tried in order, and the first one
            // whose reference matches a pending item wins. The barcode is matched by SQL equality,
            // while references are compared without regard to case.
            List<ProductBarcode> pbList = new Select().from(ProductBarcode.class)
                    .where("barcode = ?", cleanScan).execute();
            if (pbList != null) {
                for (ProductBarcode pb : pbList) {
                    if (pb.Reference == null) continue;
                    for (TruckLoadItemSummary item : localItems) {
                        if (item.IsComplete || item.ProcessedBaseQuantity >= item.ExpectedBaseQuantity) continue;
                        if (item.ProductReference != null && item.ProductReference.trim().equalsIgnoreCase(pb.Reference.trim())) {
                            res.item = item;

                            // ItemReduce falls back to 1 here, so resolveUnitFactor's second rule
                            // always sees a positive value.
                            double itemReduce = (item.ItemReduce > 0) ? item.ItemReduce : 1.0;
                            // Unit.Factor local -> ItemReduce solo si es caja
                            double factor = resolveUnitFactor(item.ProductReference, pb.UnitId, item.IdUnit, itemReduce);

                            // A factor above 1 marks a package. A box code whose Unit row has
                            // Factor 12 adds 12 base units per scan.
                            res.isPackageUnit = (factor > 1.0);
                            res.baseUnitsToAdd = factor;
                            // A row without a positive unit id counts as unit 1.
                            res.unitId = (pb.UnitId > 0) ? pb.UnitId : 1;
                            // Label priority: the barcode's own unit name, then the item's unit
                            // when the unit ids match, then CAJA for packages or UND otherwise.
                            if (pb.UnitName != null && !pb.UnitName.trim().isEmpty()) {
                                res.unitLabel = pb.UnitName.trim();
                            } else if (item.IdUnit > 0 && pb.UnitId == item.IdUnit && item.ItemUnit != null && !item.ItemUnit.trim().isEmpty()) {
                                res.unitLabel = item.ItemUnit.trim();
                            } else {
                                res.unitLabel = res.isPackageUnit ? "CAJA" : "UND";
                            }
                            return res;
                        }
                    }
                }
            }
        } catch (Exception ignored) { }

        // 2) Búsqueda del código principal en tabla Product -> código padre, cantidad base (1 UND)
        try {
            // A product's main barcode always counts as one base unit, unlike the ProductBarcode
            // rows.
            Product p = new Select().from(Product.class)
                    .where("barcode = ?", cleanScan).executeSingle();
            if (p != null && p.Reference != null) {
                for (TruckLoadItemSummary item : localItems) {
                    if (item.IsComplete || item.ProcessedBaseQuantity >= item.ExpectedBaseQuantity) continue;
                    if (item.ProductReference != null && item.ProductReference.trim().equalsIgnoreCase(p.Reference.trim())) {
                        res.item = item;
                        res.isPackageUnit = false;
                        res.baseUnitsToAdd = 1.0;
                        res.unitId = 1;
                        res.unitLabel = "UND";
                        return res;
                    }
                }
            }
        } catch (Exception ignored) { }

        // 3) Búsqueda local genérica fallback
        for (TruckLoadItemSummary item : localItems) {
            // This pass does not skip completed items, so scanning a finished item's reference
            // returns it, and handleMatchedTruckScan reports it as already complete.
            if (item.ProductReference != null && item.ProductReference.trim().equalsIgnoreCase(cleanScan)) {
                res.item = item;
                res.isPackageUnit = false;
                res.baseUnitsToAdd = 1.0;
                res.unitId = 1;
                res.unitLabel = "UND";
                return res;
            }
        }
        return res;
    }

    /**
     * Used with the reference returned by server validation, so that reference goes through the
     * same four lookups; the caller keeps only the item and works out the unit data itself.
     */
    private TruckLoadItemSummary resolveLocalItemByScan(String scannedCode) {
        return resolveBarcodeScan(scannedCode).item;
    }

    /**
     * Pre-fills the pending balance in the last scanned unit and opens the quantity section.
     */
    private void showManualQuantityForActiveProduct(TruckLoadItemSummary item) {
        if (item == null || sectionQuantity == null || etQuantity == null) return;
        // The pending balance in base units is floored at 0.
        double pendingBase = Math.max(0, item.ExpectedBaseQuantity - item.ProcessedBaseQuantity);

        // Prevenir divisiones por cero
        if (lastScannedFactor <= 0) lastScannedFactor = 1.0;

        // Si el saldo restante soporta la memoria de factor (como una caja de 6), precargar dicha caja.
        // Si solo queda 1 botella suelta, precargar 1 UND.
        if (pendingBase < lastScannedFactor - 0.0001) {
            // Resetting here also changes the factor applyManualQuantity multiplies by, so once
            // less than one package is pending, manual entries count base units. With 4 pending
            // and a 6-unit box the field fills with 4 UND.
            lastScannedFactor = 1.0;
            lastScannedUnitId = 1;
            lastScannedUnitLabel = "UND";
        }

        // 18 pending base units with a 6-unit box fill in 3, and 20 fill in 3.3333 after formatQty
        // rounds to four decimals.
        double pendingScanned = pendingBase / lastScannedFactor;
        String pendingStr = formatQty(pendingScanned);
        String unitLabel = (lastScannedUnitLabel != null && !lastScannedUnitLabel.trim().isEmpty()) ? lastScannedUnitLabel.trim() : "UND";

        sectionQuantity.setVisibility(View.VISIBLE);
        etQuantity.setText(pendingStr);
        // The whole text is selected, so typing replaces the pre-filled amount.
        etQuantity.selectAll();
        etQuantity.setHint("Cantidad (" + unitLabel + ")");
        // Focus returns to the barcode field, not the quantity field, so further scans still
        // register while the pre-filled amount waits for the apply button or Enter.
        forceFocusBarcode();
    }

    private void applyManualQuantity() {
        if (currentSession == null) return;
        // A manual amount is accepted only after the physical product was scanned, which sets both
        // the active product and the verified flag.
        if (!currentProductVerified || activeProduct == null) {
            Sound.notification();
            ShowDialog.Alert("Producto Requerido", "Debe escanear el código de barras del producto físico al menos una vez para validarlo.", true, () -> forceFocusBarcode());
            return;
        }

        String qtyStr = etQuantity != null && etQuantity.getText() != null ? etQuantity.getText().toString().trim() : "";
        if (qtyStr.isEmpty()) {
            Toast.makeText(this, "Digite la cantidad a cargar.", Toast.LENGTH_SHORT).show();
            return;
        }

        double qty;
        try {
            // Double.parseDouble accepts a period as decimal separator on any locale; "1,5" is
            // rejected as invalid.
            qty = Double.parseDouble(qtyStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Cantidad no válida.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (qty <= 0) {
            Toast.makeText(this, "La cantidad debe ser mayor a cero.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Si no hay un factor en caché, tomar 1.0 (unidades directas). Si sí, tomar la conversión en curso (ej. 6 de la Caja).
        double factorToUse = (lastScannedFactor > 0) ? lastScannedFactor : 1.0;
        // A typed 2 with a remembered 6-unit box becomes 12 base units in the next step.
        String unitToUse = (lastScannedUnitLabel != null && !lastScannedUnitLabel.trim().isEmpty()) ? lastScannedUnitLabel.trim() : "UND";

        double baseQtyToAdd = qty * factorToUse;
        double pendingBase = Math.max(0, activeProduct.ExpectedBaseQuantity - activeProduct.ProcessedBaseQuantity);
        // Tolerancia para el redondeo en unidad comercial (ej. "1.67 CAJA")
        double manualTolerance = Math.max(0.001, 0.0001 * factorToUse);

        // The tolerance is at least 0.001 base units, or 0.0001 per unit of factor. With factor 6
        // and 10 pending shown as 1.6667, 1.6667 × 6 = 10.0002 is accepted; 2 boxes (12) is
        // rejected with the pending amount in both units.
        if (baseQtyToAdd > pendingBase + manualTolerance) {
            Sound.notification();
            double pendingInUnit = pendingBase / factorToUse;
            ShowDialog.Alert("Cantidad Excedida",
                    "La cantidad ingresada (" + formatQty(qty) + " " + unitToUse + ") excede el pendiente (" +
                    formatQty(pendingInUnit) + " " + unitToUse + " / " + formatQty(pendingBase) + " UND).", true);
            return;
        }

        // Ajustar al pendiente exacto para no exceder por redondeo
        double effectiveBaseToSend = Math.min(baseQtyToAdd, pendingBase);

        // baseUnitsToAdd holds the per-unit factor, not the total; the clamped total is passed
        // separately as the amount to commit, so 10.0002 is sent as 10.
        TruckScanMatchResult manualMatch = new TruckScanMatchResult();
        manualMatch.item = activeProduct;
        manualMatch.isPackageUnit = (factorToUse > 1.0);
        manualMatch.baseUnitsToAdd = factorToUse;
        manualMatch.unitId = lastScannedUnitId;
        manualMatch.unitLabel = unitToUse;

        // Commitear directamente la carga manual
        commitTruckLoadScan(activeProduct, manualMatch, effectiveBaseToSend, true, qty, unitToUse);
    }

    /**
     * Needs an open session. The code is resolved locally first, then through server validation;
     * if it is still unmatched, the raw code is sent to the scan endpoint as quantity 1 with zero
     * base quantity and unit id 0.
     */
    private void processScan() {
        if (currentSession == null) {
            Toast.makeText(this, "Debe inicializar la carga con una rampa y placa válidas.", Toast.LENGTH_SHORT).show();
            return;
        }

        // No null check is needed on etBarcode, because initViews wires processScan only through a
        // non-null barcode field or the scan button.
        String barcode = etBarcode.getText() != null ? etBarcode.getText().toString().trim() : "";
        if (barcode.isEmpty()) {
            Toast.makeText(this, "Escanee o ingrese un código de barras.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The manual-quantity setting is read once per scan and passed down, so every branch of
        // one scan uses the same mode.
        boolean manualQuantityMode = (Setting.read() != null && Setting.read().SetQuantityOnClick);

        // Escaneo unificado robusto (SKU, ProductBarcode, Caja)
        TruckScanMatchResult match = resolveBarcodeScan(barcode);
        // Any local match, including a completed item found by the last lookup, goes straight to
        // handleMatchedTruckScan without a server call.
        if (match.item != null) {
            handleMatchedTruckScan(barcode, match, manualQuantityMode);
            return;
        }

        // Verificar en el servidor si tenemos TaskHeaderId
        if (currentSession.TaskHeaderId > 0) {
            // Server validation needs a positive TaskHeaderId; without one the raw code is sent to
            // the scan endpoint directly.
            Repository.showProgressDialog("Validando...", "Consultando código en el sistema...");
            V5TaskApi.ValidateProduct(currentSession.TaskHeaderId, barcode,
                    () -> {
                        Repository.hideProgressDialog();
                        // The validated detail is read from the static V5TaskApi.validatedDetail,
                        // not from a callback argument.
                        V5TaskDetail validated = V5TaskApi.validatedDetail;

                        if (validated != null && validated.ProductReference != null) {
                            // The reference from the server goes through the local lookups to find
                            // the matching line in localItems.
                            TruckLoadItemSummary serverItem = resolveLocalItemByScan(validated.ProductReference);
                            if (serverItem != null) {
                                TruckScanMatchResult onlineMatch = new TruckScanMatchResult();
                                onlineMatch.item = serverItem;

                                double itemReduce = (serverItem.ItemReduce > 0) ? serverItem.ItemReduce : 1.0;
                                // Scanning the item's own reference counts as one base unit
                                // whatever the server reports about packaging.
                                boolean isDirectSku = barcode.trim().equalsIgnoreCase(serverItem.ProductReference.trim());
                                double packageFactor;
                                // Factor priority when the code is not the reference itself: the
                                // server's ScannedEmpaque if positive, otherwise the Unit table
                                // and ItemReduce rules of resolveUnitFactor.
                                if (isDirectSku) {
                                    // El propio SKU/código padre escaneado -> 1 Unidad base
                                    packageFactor = 1.0;
                                } else if (validated.ScannedEmpaque > 0) {
                                    packageFactor = validated.ScannedEmpaque;
                                } else {
                                    // Unit.Factor local -> ItemReduce solo si es caja
                                    packageFactor = resolveUnitFactor(serverItem.ProductReference,
                                            validated.ScannedUnitId, serverItem.IdUnit, itemReduce);
                                }

                                // The package flag and the per-scan base units follow the chosen
                                // factor, as in the local ProductBarcode lookup.
                                onlineMatch.isPackageUnit = (packageFactor > 1.0);
                                onlineMatch.baseUnitsToAdd = packageFactor;
                                // The reference itself always sends unit 1; other codes use the
                                // server's scanned unit id when positive.
                                onlineMatch.unitId = (!isDirectSku && validated.ScannedUnitId > 0) ? validated.ScannedUnitId : 1;
                                // Label priority mirrors the local ProductBarcode path, with the
                                // server's scanned unit name in place of the barcode row's name.
                                if (isDirectSku) {
                                    onlineMatch.unitLabel = "UND";
                                } else if (validated.ScannedUnitName != null && !validated.ScannedUnitName.trim().isEmpty()) {
                                    onlineMatch.unitLabel = validated.ScannedUnitName.trim();
                                } else if (serverItem.IdUnit > 0 && validated.ScannedUnitId == serverItem.IdUnit && serverItem.ItemUnit != null && !serverItem.ItemUnit.trim().isEmpty()) {
                                    onlineMatch.unitLabel = serverItem.ItemUnit.trim();
                                } else {
                                    onlineMatch.unitLabel = onlineMatch.isPackageUnit ? "CAJA" : "UND";
                                }

                                handleMatchedTruckScan(barcode, onlineMatch, manualQuantityMode);
                                return;
                            }
                        }
                        // A validated reference with no local line, or no usable validated detail,
                        // falls back to sending the raw code.
                        executeScanRequest(barcode, 1.0, 0.0, 0, null);
                    },
                    () -> {
                        // On a validation error the raw code is still sent, and executeScanRequest
                        // opens its own progress dialog.
                        Repository.hideProgressDialog();
                        executeScanRequest(barcode, 1.0, 0.0, 0, null);
                    }
            );
            return;
        }

        executeScanRequest(barcode, 1.0, 0.0, 0, null);
    }

    /**
     * A null item sends the raw code to the server, and a completed one is only reported.
     * Otherwise the match's unit is remembered first, then the scan is handled as verification
     * or load.
     */
    private void handleMatchedTruckScan(String rawBarcode, TruckScanMatchResult match, boolean manualQuantityMode) {
        TruckLoadItemSummary item = match.item;
        if (item == null) {
            executeScanRequest(rawBarcode, 1.0, 0.0, 0, null);
            return;
        }

        // A completed item is reported before the unit memory below changes, so the next manual
        // entry keeps the unit of the product being loaded.
        if (item.IsComplete || item.ProcessedBaseQuantity >= item.ExpectedBaseQuantity) {
            // The barcode field is cleared before the alert, so the next scan starts empty.
            etBarcode.setText("");
            ShowDialog.Alert("Producto Completado", "✓ El producto '" + item.ProductName + "' (" + item.ProductReference + ") ya completó el 100% de su carga para este camión.", true, () -> forceFocusBarcode());
            return;
        }

        // Guardar memoria del código para los siguientes +1 o carga manual
        lastScannedFactor = (match.baseUnitsToAdd > 0) ? match.baseUnitsToAdd : 1.0;
        lastScannedUnitId = (match.unitId > 0) ? match.unitId : 1;
        lastScannedUnitLabel = (match.unitLabel != null && !match.unitLabel.trim().isEmpty()) ? match.unitLabel.trim() : "UND";
        // The raw code is saved along with the unit data.
        lastScannedBarcode = rawBarcode;

        // Si ya hay un producto activo previamente seleccionado y verificado, respetar la verificación sin duplicar popup 
        if (currentProductVerified && activeProduct != null && activeProduct.ProductReference.equalsIgnoreCase(item.ProductReference)) {
            // Reaching here means a repeat scan of the product already verified, so it loads stock
            // instead of verifying again.
            double pendingBase = Math.max(0, item.ExpectedBaseQuantity - item.ProcessedBaseQuantity);

            // A scan worth more than the balance is stopped here. A 12-unit box scanned with 5
            // base units pending is offered a confirmation to load only the 5; a non-package scan,
            // such as 1 UND with 0.5 pending, is rejected.
            if (match.baseUnitsToAdd > pendingBase + 0.0001) {
                // Empaque mayor al saldo: ofrecer cargar solo el resto pendiente
                if (match.isPackageUnit && pendingBase > 0.0001 && pendingBase < match.baseUnitsToAdd - 0.0001) {
                    // The pending amount is stated in the item's package size, falling back to the
                    // scanned factor: 5 pending with ItemReduce 12 reads as 0.4167 boxes.
                    double itemReduce = item.ItemReduce > 0 ? item.ItemReduce : match.baseUnitsToAdd;
                    double pendingComm = itemReduce > 0 ? (pendingBase / itemReduce) : pendingBase;
                    String unitLower = match.unitLabel != null ? match.unitLabel.trim().toLowerCase() : "caja";
                    String pendingBaseStr = formatQty(pendingBase);
                    String dlgTitle = "Carga " + formatQty(pendingComm) + " " + unitLower + " = " + pendingBaseStr + " Unidades.";
                    String pkgMsg = "El código de barra leído corresponde a la " + unitLower + ", ¿me confirmas que estás tomando las " + pendingBaseStr + " unidades que corresponden?";

                    // The field is cleared and the dialog cannot be cancelled by touching outside
                    // it, so the operator must accept or refuse the partial load.
                    etBarcode.setText("");
                    Sound.notification();
                    new AlertDialog.Builder(this)
                            .setTitle(dlgTitle)
                            .setMessage(pkgMsg)
                            .setCancelable(false)
                            .setPositiveButton("Sí, aplicar", (dialog, which) -> {
                                // Commits exactly the remaining balance. Because this is less than
                                // the package factor, commitTruckLoadScan reports it in base
                                // units, as in "+5 UND".
                                commitTruckLoadScan(item, match, pendingBase, false, 0, "");
                            })
                            .setNegativeButton("Cancelar", (dialog, which) -> forceFocusBarcode())
                            .show();
                    return;
                }

                // The rejection message states the balance in base UND for packaged items and in
                // the item's own unit otherwise.
                double itemReduce = item.ItemReduce > 0 ? item.ItemReduce : 1.0;
                String itemUnit = (item.ItemUnit != null && !item.ItemUnit.trim().isEmpty()) ? item.ItemUnit.trim() : "UND";
                // For a 12-unit item with 5 pending this reads "5 UND"; for a unit item it uses
                // the item's unit label.
                String pendingStr = (itemReduce > 1.0) ? formatQty(pendingBase) + " UND" : formatQty(pendingBase) + " " + itemUnit;
                String msg = "La cantidad escaneada (" + (match.isPackageUnit ? "1 " + match.unitLabel + " [" + formatQty(match.baseUnitsToAdd) + " UND]" : "1 UND") + ") excede el saldo restante (" + pendingStr + ").";
                etBarcode.setText("");
                ShowDialog.Alert("Cantidad Excedida", msg, true, () -> forceFocusBarcode());
                return;
            }

            // Commitear la unidad escaneada
            commitTruckLoadScan(item, match, match.baseUnitsToAdd, false, 0, "");
            // A scan within the balance commits its full package worth, for example 12 base units
            // for a 12-unit box with 20 pending.
            return;
        }

        // Primer escaneo del producto activo: verificar y auto-posicionar para ingreso físico.
        Sound.notification();
        // The first scan of a product, or of any product other than the verified one, only
        // verifies it: nothing loads, and it replaces any previous active product.
        activeProduct = item;
        currentProductVerified = true;
        etBarcode.setText("");

        // refreshUI redraws the card, so the badge now shows the product as verified.
        refreshUI();

        // In manual mode the pending balance is pre-filled in the scanned unit; otherwise the
        // quantity section hides and each later scan adds one scanned unit.
        if (manualQuantityMode) {
            // Mostrar la caja para ingreso manual inmediato y mantener el foco en el escáner para seguir cargando +1
            showManualQuantityForActiveProduct(item);
            Toast.makeText(this, "✓ Producto verificado (" + item.ProductReference + " - " + lastScannedUnitLabel + "). Confirme cantidad o siga escaneando.", Toast.LENGTH_LONG).show();
        } else {
            // Comportamiento clásico click-on-click
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            Toast.makeText(this, "✓ Producto verificado (" + item.ProductReference + "). Escanee las unidades a cargar.", Toast.LENGTH_SHORT).show();
        }
        forceFocusBarcode();
    }

    // Evaluación y commit directo sin diálogos intermedios molestos
    private void commitTruckLoadScan(TruckLoadItemSummary item, TruckScanMatchResult match, double baseToAdd, boolean isManual, double manualQty, String manualUnit) {
        // Converts a base-unit amount into what the scan endpoint receives: a quantity in the
        // item's package units, the base quantity, a unit id, and a feedback message with the
        // projected progress.
        double itemReduce = item.ItemReduce > 0 ? item.ItemReduce : 1.0;
        double pendingBase = Math.max(0, item.ExpectedBaseQuantity - item.ProcessedBaseQuantity);

        // Ajustar a pendiente para evitar excesos y el salto negativo por redondeo en confirmaciones completas
        double effectiveBase = Math.min(baseToAdd, pendingBase);
        // With nothing pending the clamp gives 0, so the requested amount is sent as is.
        if (effectiveBase <= 0) effectiveBase = baseToAdd; // fallback de seguridad

        // Conversión inversa para comunicar el Comm Qty Escaneado (ej: 6 Unid / 6 = 1 Caja)
        double commQtyToSend = itemReduce > 0 ? effectiveBase / itemReduce : effectiveBase;
        // The quantity sent is expressed in the item's ItemReduce, not in the scanned unit: 6 base
        // units of a 12-unit item send 0.5, and 12 send 1. The unit id falls back to the
        // remembered one.
        int unitIdToSend = (match != null && match.unitId > 0) ? match.unitId : lastScannedUnitId;

        // Construir feedback limpio, legible y sin desbordes
        double projectedProcBase = Math.min(item.ExpectedBaseQuantity, item.ProcessedBaseQuantity + effectiveBase);
        // The projected progress is capped at the expected quantity, so the feedback never shows
        // more loaded than expected.
        String itemUnit = (item.ItemUnit != null && !item.ItemUnit.trim().isEmpty()) ? item.ItemUnit.trim() : "UND";
        // Same layout as the card ratio but without the base-unit suffix; packages below one full
        // package show base UND.
        String progressAfter = (itemReduce > 1.0)
                ? (item.ExpectedBaseQuantity < itemReduce - 0.0001
                      ? formatQty(projectedProcBase) + " / " + formatQty(item.ExpectedBaseQuantity) + " UND"
                      : formatHumanQty(projectedProcBase, itemUnit, itemReduce) + " / " + formatHumanQty(item.ExpectedBaseQuantity, itemUnit, itemReduce))
                : formatQty(projectedProcBase) + " / " + formatQty(item.ExpectedBaseQuantity) + " " + itemUnit;
        String feedbackMsg;
        // Manual loads name the typed quantity and unit. A full package gets the short "+1 CAJA
        // (12 UND)" form only when it is worth more than one base unit and the loaded amount
        // equals the package factor, so a clamped partial box gets the generic base-unit message.
        if (isManual) {
            feedbackMsg = "✓ Agregado +" + formatQty(manualQty) + " " + manualUnit + " manual (" + progressAfter + ")";
        } else if (match != null && effectiveBase > 1.0 && Math.abs(effectiveBase - match.baseUnitsToAdd) < 0.0001) {
            feedbackMsg = "✓ +1 " + match.unitLabel + " (" + formatQty(effectiveBase) + " UND)";
        } else {
            feedbackMsg = "✓ +" + formatQty(effectiveBase) + " UND (" + progressAfter + ")";
        }

        // The item's reference is sent instead of the scanned barcode, so the server receives the
        // product this screen resolved whichever code was read.
        executeScanRequest(item.ProductReference, commQtyToSend, effectiveBase, unitIdToSend, feedbackMsg);
    }

    /**
     * Sends one load for the session's wave, consolidated waves and plate, then syncs local state
     * from the server totals. It reads currentSession and user without checks, and every caller
     * here runs only after currentSession was checked.
     */
    private void executeScanRequest(String barcodeOrRef, double scannedQty, double baseQtyToSend, int scannedUnitId, String customFeedbackMsg) {
        Repository.showProgressDialog("Validando...", "Registrando bulto en camión...");
        V5TaskApi.ScanTruckLoadItem(
                currentSession.WaveId,
                currentSession.ConsolidatedWaveIds,
                currentSession.TruckPlate,
                barcodeOrRef,
                scannedQty,
                baseQtyToSend,
                scannedUnitId,
                user.UserId,
                new V5TaskApi.TruckLoadScanCallback() {
                    @Override
                    public void onSuccess(TruckLoadScanResult result) {
                        Repository.hideProgressDialog();
                        Sound.notification();
                        // A null result shows an error only: the local items and the barcode text
                        // stay as they were, and no refresh runs.
                        if (result == null) {
                            ShowDialog.Error("Alerta de Escaneo", "Respuesta nula del servidor.");
                            return;
                        }

                        // Sincronizar ítem en localItems
                        TruckLoadItemSummary matchedItem = null;
                        // Server totals overwrite the first local line with the same reference,
                        // compared without regard to case. The unit fields change only when the
                        // result carries a positive or non-empty value.
                        for (TruckLoadItemSummary it : localItems) {
                            if (it.ProductReference.equalsIgnoreCase(result.ProductReference)) {
                                it.ProcessedBaseQuantity = result.ItemTotalProcessed;
                                it.ExpectedBaseQuantity = result.ItemTotalExpected > 0 ? result.ItemTotalExpected : it.ExpectedBaseQuantity;
                                if (result.IdUnit > 0) it.IdUnit = result.IdUnit;
                                if (result.ItemUnit != null && !result.ItemUnit.isEmpty()) it.ItemUnit = result.ItemUnit;
                                if (result.ItemReduce > 0) it.ItemReduce = result.ItemReduce;

                                // Propagar ProcessedQuantity comercial para la barra de progreso
                                double factor = it.ItemReduce > 0 ? it.ItemReduce : 1.0;
                                // The commercial processed quantity is rounded to two decimals: 30
                                // base units at 24 per package gives 1.25, and 10 at 6 gives 1.67.
                                it.ProcessedQuantity = Math.round((it.ProcessedBaseQuantity / factor) * 100.0) / 100.0;
                                it.IsComplete = result.IsItemComplete;
                                matchedItem = it;
                                break;
                            }
                        }

                        // A reference missing from localItems is added as a new line built from
                        // the result, so it counts toward progress and pending items from then on.
                        if (matchedItem == null) {
                            matchedItem = new TruckLoadItemSummary();
                            matchedItem.ProductReference = result.ProductReference;
                            matchedItem.ProductName = result.ProductName;
                            matchedItem.IdUnit = result.IdUnit > 0 ? result.IdUnit : 1;
                            matchedItem.ItemUnit = (result.ItemUnit != null && !result.ItemUnit.isEmpty()) ? result.ItemUnit : "UND";
                            matchedItem.ItemReduce = result.ItemReduce > 0 ? result.ItemReduce : 1.0;
                            matchedItem.ExpectedBaseQuantity = result.ItemTotalExpected;
                            matchedItem.ProcessedBaseQuantity = result.ItemTotalProcessed;

                            // Propagar comerciales
                            matchedItem.ExpectedQuantity = Math.round((result.ItemTotalExpected / matchedItem.ItemReduce) * 100.0) / 100.0;
                            matchedItem.ProcessedQuantity = Math.round((result.ItemTotalProcessed / matchedItem.ItemReduce) * 100.0) / 100.0;
                            matchedItem.IsComplete = result.IsItemComplete;
                            localItems.add(matchedItem);
                        }

                        // Mostrar retroalimentación exitosa rápida y clara (Toast flotante para evitar pausas)
                        if (customFeedbackMsg != null && !customFeedbackMsg.isEmpty()) {
                            Toast.makeText(V5TruckLoadActivity.this, customFeedbackMsg, Toast.LENGTH_SHORT).show();
                        }

                        // Completing the item clears the active product and the verification, so
                        // the next product must be scanned once before it loads.
                        if (result.IsItemComplete) {
                            Toast.makeText(V5TruckLoadActivity.this, "✓ " + result.ProductName + " COMPLETADO", Toast.LENGTH_SHORT).show();
                            activeProduct = null;
                            currentProductVerified = false;
                            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
                        } else {
                            activeProduct = matchedItem;
                            // In manual mode the item stays verified and its remaining balance is
                            // pre-filled again, so after a partial entry the rest is ready to
                            // apply.
                            if (Setting.read() != null && Setting.read().SetQuantityOnClick) {
                                currentProductVerified = true;
                                showManualQuantityForActiveProduct(matchedItem);
                            }
                        }

                        // The field is cleared and focused before refreshUI, which may go on to
                        // start automatic completion.
                        etBarcode.setText("");
                        forceFocusBarcode();
                        // refreshUI runs last, so it sees the updated totals; if this load cleared
                        // the last pending item, completion starts from there.
                        refreshUI();
                    }

                    @Override
                    public void onError(String message) {
                        Repository.hideProgressDialog();
                        // On error the local counts stay unchanged and no refresh runs; only the
                        // barcode field is reset.
                        ShowDialog.Error("Alerta de Escaneo", message);
                        etBarcode.setText("");
                        forceFocusBarcode();
                    }
                }
        );
    }

    // =========================================================================
    // FINALIZAR CARGA
    // =========================================================================

    private void confirmCompleteLoad() {
        // Reached only through btnCompleteLoad, which is enabled only after a failed completion.
        if (currentSession == null) return;

        new MaterialAlertDialogBuilder(this)
                .setTitle("🚛 Finalizar Carga a Camión")
                .setMessage("¿Está seguro de finalizar formalmente la carga del camión " + currentSession.TruckPlate + "?\n\nSe transferirá el inventario de la rampa al camión y se autorizarán los pedidos para facturación.")
                .setPositiveButton("FINALIZAR", (dialog, which) -> executeCompleteLoad(false))
                .setNegativeButton("CANCELAR", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Completes the load with the session's wave and consolidated wave ids. An automatic run
     * leaves for the dashboard after 800 ms without asking, while a manual run waits for the
     * operator to acknowledge the server's message.
     */
    private void executeCompleteLoad(boolean isAutomatic) {
        if (currentSession == null || user == null) return;

        Repository.showProgressDialog("Finalizando...", "Asentando carga al camión y autorizando facturación...");
        V5TaskApi.CompleteTruckLoading(
                currentSession.WaveId,
                currentSession.ConsolidatedWaveIds,
                user.UserId,
                new V5TaskApi.TruckLoadCompleteCallback() {
                    @Override
                    public void onSuccess(String message) {
                        Repository.hideProgressDialog();
                        Sound.notification();
                        
                        if (isAutomatic) {
                            // Mostrar un toast breve de confirmación
                            Toast.makeText(V5TruckLoadActivity.this, "🎉 ¡Carga completa! Inventario transferido al camión y pedidos autorizados a facturar.", Toast.LENGTH_LONG).show();
                            
                            // Redirección sin botones manuales tras una breve pausa (800ms)
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                // The delayed task checks isFinishing and isDestroyed, so it does
                                // not navigate from a screen that is already closing.
                                if (!isFinishing() && !isDestroyed()) {
                                    openDashboardActivity(true);
                                    finish();
                                }
                            }, 800);
                        } else {
                            new MaterialAlertDialogBuilder(V5TruckLoadActivity.this)
                                    .setTitle("🎉 Carga Exitosa")
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton("ACEPTAR", (dialog, which) -> {
                                        dialog.dismiss();
                                        openDashboardActivity(true);
                                        finish();
                                    })
                                    .show();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Repository.hideProgressDialog();
                        isCompletingAutomatically = false; // Resetear candado para permitir reintento manual si hubo error
                        // The button is the only way back to completion from this screen, so it is
                        // enabled and relabeled as a retry.
                        if (btnCompleteLoad != null) {
                            btnCompleteLoad.setEnabled(true);
                            btnCompleteLoad.setText("REINTENTAR FINALIZAR CARGA");
                        }
                        ShowDialog.Error("Error al finalizar carga", message);
                    }
                }
        );
    }

    // =========================================================================
    // OTROS LISTENERS Y CICLO DE VIDA
    // =========================================================================

    @Override
    public void onBackPressed() {
        // The system back action goes through the same confirmation as the close button.
        confirmExit();
    }

    /**
     * With a session open, the operator must confirm before leaving; the message says loading
     * resumes by scanning the ramp and plate again. Unlike the completion paths, this does not
     * call finish().
     */
    private void confirmExit() {
        if (currentSession != null) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Pausar / Salir de Carga")
                    .setMessage("¿Desea salir de la pantalla de carga del camión " + currentSession.TruckPlate + "?\n\nPuede volver a ingresar y reanudar la carga escaneando nuevamente la rampa y la placa.")
                    .setPositiveButton("SALIR", (dialog, which) -> {
                        openDashboardActivity(true);
                    })
                    .setNegativeButton("CONTINUAR CARGANDO", (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            openDashboardActivity(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Nothing is released here; the delayed navigation tasks check isFinishing and isDestroyed
        // themselves.
        super.onDestroy();
    }
}
