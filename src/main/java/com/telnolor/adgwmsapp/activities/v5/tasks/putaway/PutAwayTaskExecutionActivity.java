/*
 * Drives one put-away item through three gated steps: resolving a scanned destination location,
 * scanning the product one unit at a time (with an optional manual count), and confirming the
 * movement. Item context arrives in intent extras. V5TaskApi calls are asynchronous and return
 * their results through static fields that are read inside the success callbacks.
 * resolvedLocationId, locationReady and currentProcessedQuantity are the shared state that
 * updateValidationUI turns into the confirm button's enabled state. After a successful confirm,
 * the task's details are fetched again and the activity restarts itself on the first non-completed
 * detail, or closes when none remain.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.putaway;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayLocation;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.List;

/**
 * PutAwayTaskExecutionActivity — Pantalla de ejecución de un ítem de una tarea de
 * ubicación: valida la ubicación destino, el producto y la cantidad, y registra el
 * movimiento antes de pasar al siguiente ítem pendiente.
 */
public class PutAwayTaskExecutionActivity extends BaseActivity {

    private TextView tvToolbarTitle, tvProgressLabel;
    private TextView tvProductSku, tvProductName;
    private TextView tvRecommendedLocation, tvLocationDescription;
    private TextView tvValidatedQuantity, tvRouteInstructions;
    private TextView tvAisle, tvShelf, tvLevel, tvPosition;
    private View     layoutInstructions;

    /**
     * Scanner input fields and the sections they drive; the product section is made visible only
     * after a location resolves.
     */
    private EditText         etLocationCode, etProductRef, etQuantity;
    private LinearLayout     sectionProductValidation, sectionQuantity;
    private LinearProgressIndicator progressBar;
    private Button           btnConfirm;

    /**
     * Item context copied from intent extras in onCreate; if there are no extras at all, these
     * keep Java defaults (0 or null), not the fallbacks given to getInt/getString.
     */
    private int    taskId, detailId, currentItem, totalItems;
    private String taskType, companyCode, warehouseCode, productReference, productName;
    private double expectedQuantity;
    private int    originLocationId, recommendedLocationId;
    private String recommendedLocationName;

    /**
     * Per-item progress: resolvedLocationId and locationReady are set only by a successful
     * resolveLocation, and currentProcessedQuantity only by validateProduct or
     * applyManualQuantity.
     */
    private int    resolvedLocationId      = 0;
    private double currentProcessedQuantity = 0;
    private boolean locationReady          = false;
    private int    userId;

    // Anti-doble-disparo: evita que un mismo escaneo de producto se procese
    // a la vez desde el TextWatcher y desde el OnKeyListener.
    private boolean scannerHandled = false;

    /**
     * Read once at creation from the stored Setting; a missing Setting leaves manual quantity
     * editing off.
     */
    private boolean allowManualQuantity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putaway_task_execution);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            taskId                   = b.getInt("taskId", 0);
            detailId                 = b.getInt("detailId", 0);
            taskType                 = b.getString("taskType", "PUTAWAY");
            companyCode              = b.getString("companyCode", "");
            warehouseCode            = b.getString("warehouseCode", "");
            userId                   = b.getInt("userId", 0);
            productReference         = b.getString("productReference", "");
            productName              = b.getString("productName", "");
            expectedQuantity         = b.getDouble("expectedQuantity", 0);
            originLocationId         = b.getInt("originLocationId", 0);
            recommendedLocationId    = b.getInt("recommendedLocationId", 0);
            // "SIN DEFINIR" is treated as "no name" later, in both loadLocationInfo and its
            // callback.
            recommendedLocationName  = b.getString("recommendedLocationName", "SIN DEFINIR");
            // currentItem is 1-based; loadNextPending passes completedCount + 1.
            currentItem              = b.getInt("currentItem", 1);
            totalItems               = b.getInt("totalItems", 1);
        }

        Setting setting = Setting.read();
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;

        // Views must be bound before populateData and setupListeners use them; loadLocationInfo
        // runs last because its callback writes to those views.
        bindViews();
        populateData();
        setupListeners();
        loadLocationInfo();

        // Scanning the location is the first step, so input starts there.
        etLocationCode.requestFocus();
    }

    private void bindViews() {
        tvToolbarTitle           = findViewById(R.id.tvToolbarTitle);
        tvProgressLabel          = findViewById(R.id.tvProgressLabel);
        tvProductSku             = findViewById(R.id.tvProductSku);
        tvProductName            = findViewById(R.id.tvProductName);
        tvRecommendedLocation    = findViewById(R.id.tvRecommendedLocation);
        tvLocationDescription    = findViewById(R.id.tvLocationDescription);
        tvValidatedQuantity      = findViewById(R.id.tvValidatedQuantity);
        tvRouteInstructions      = findViewById(R.id.tvRouteInstructions);
        tvAisle                  = findViewById(R.id.tvAisle);
        tvShelf                  = findViewById(R.id.tvShelf);
        tvLevel                  = findViewById(R.id.tvLevel);
        tvPosition               = findViewById(R.id.tvPosition);
        layoutInstructions       = findViewById(R.id.layoutInstructions);

        etLocationCode           = findViewById(R.id.etLocationCode);
        etProductRef             = findViewById(R.id.etProductRef);
        etQuantity               = findViewById(R.id.etQuantity);
        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        sectionQuantity          = findViewById(R.id.sectionQuantity);
        progressBar              = findViewById(R.id.progressBar);
        btnConfirm               = findViewById(R.id.btnConfirm);

        // Closing leaves without processing anything for this item.
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    private void populateData() {
        tvToolbarTitle.setText("Tarea #" + taskId);
        tvProductSku.setText("REF: " + productReference +
                " · " + (int) expectedQuantity + " UN");
        tvProductName.setText(productName);
        tvRecommendedLocation.setText(recommendedLocationName);
        // The label counts the items finished before this one, so the first item shows "0 / N".
        tvProgressLabel.setText((currentItem - 1) + " / " + totalItems + " ítems");

        // Progress uses the same count, e.g. currentItem 3 of 8 gives (2 * 100.0 / 8) = 25; the
        // guard avoids dividing by zero when totalItems is 0.
        int progress = totalItems > 0 ? (int) ((currentItem - 1) * 100.0 / totalItems) : 0;
        progressBar.setProgress(progress);

        // On entry locationReady is false, so this leaves the confirm button disabled and dimmed.
        updateValidationUI();
    }

    private void loadLocationInfo() {
        // Se busca por el código de la ubicación recomendada; si no hay, por su ID.
        String locationToScan = null;
        // "SIN DEFINIR" is the fallback onCreate uses, so it counts as no name and the recommended
        // ID is sent as text instead.
        if (recommendedLocationName != null && !recommendedLocationName.isEmpty()
                && !"SIN DEFINIR".equalsIgnoreCase(recommendedLocationName)) {
            locationToScan = recommendedLocationName;
        } else if (recommendedLocationId > 0) {
            locationToScan = String.valueOf(recommendedLocationId);
        }
        // With nothing to look up, the description and aisle/shelf/level/position fields keep
        // their layout contents.
        if (locationToScan == null) return;

        // Only fills display fields and never sets resolvedLocationId or locationReady, so the
        // operator must still scan a location; null is passed as the failure callback.
        V5TaskApi.ScanLocation(companyCode, warehouseCode, locationToScan,
            () -> {
                V5PutAwayLocation loc = V5TaskApi.scannedLocation;
                if (loc == null) return;
                tvLocationDescription.setText(loc.Description);
                if (loc.Instructions != null && !loc.Instructions.isEmpty()) {
                    tvRouteInstructions.setText(loc.Instructions);
                    layoutInstructions.setVisibility(View.VISIBLE);
                } else {
                    layoutInstructions.setVisibility(View.GONE);
                }
                // A missing segment shows as a dash, e.g. AisleCode null displays "P: -".
                tvAisle.setText("P: " + (loc.AisleCode != null ? loc.AisleCode : "-"));
                tvShelf.setText("E: " + (loc.ShelfCode != null ? loc.ShelfCode : "-"));
                tvLevel.setText("N: " + (loc.LevelCode != null ? loc.LevelCode : "-"));
                tvPosition.setText("pos: " + (loc.PositionCode != null ? loc.PositionCode : "-"));
                // Mostrar el código de la ubicación recomendada si no vino un nombre válido
                if (recommendedLocationName == null || recommendedLocationName.isEmpty()
                        || "SIN DEFINIR".equalsIgnoreCase(recommendedLocationName)) {
                    tvRecommendedLocation.setText(loc.Code);
                }
            },
            null
        );
    }

    private void setupListeners() {
        // Escaneo de ubicación: se dispara con el \n del escáner o con el botón btnSim
        etLocationCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A hardware scanner ends its input with a newline; resolveLocation replaces the
                // field text on both success and failure, which removes that newline.
                if (s.toString().contains("\n")) {
                    resolveLocation(s.toString().replace("\n", "").trim());
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        findViewById(R.id.btnSim).setOnClickListener(v ->
                resolveLocation(etLocationCode.getText().toString().trim()));

        // Escaneo de producto: el TextWatcher detecta el \n que envía el escáner.
        // scannerHandled impide que el OnKeyListener dispare una segunda validación.
        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The setText below re-enters this watcher synchronously; the flag makes that
                // nested call return at once instead of validating twice.
                if (scannerHandled) return;
                if (s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    // Writes back the code without the newline, so the field no longer contains
                    // one after this pass.
                    etProductRef.setText(clean);
                    if (!clean.isEmpty()) {
                        validateProduct(clean);
                    }
                    // Reset right after the request is issued, not when it completes, because
                    // validateProduct is asynchronous.
                    scannerHandled = false;
                }
            }
        });
        // Tecla "Enter".
        etProductRef.setOnKeyListener((v, keyCode, event) -> {
            if (scannerHandled) return false;
            // Returning true consumes the Enter event, so the EditText does not also handle it.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                validateProduct(etProductRef.getText().toString().trim());
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Aplicar cantidad manual
        findViewById(R.id.btnApplyQuantity).setOnClickListener(v -> applyManualQuantity());

        // Confirmar ítem
        btnConfirm.setOnClickListener(v -> processMovement());
    }

    private void resolveLocation(String code) {
        // An empty code is ignored silently, without a dialog.
        if (code.isEmpty()) return;
        Repository.showProgressDialog("Validando...", "Buscando ubicación.");
        V5TaskApi.ScanLocation(companyCode, warehouseCode, code,
            () -> {
                Repository.hideProgressDialog();
                V5PutAwayLocation loc = V5TaskApi.scannedLocation;
                // A null result from ScanLocation is treated as an unknown location; the field is
                // cleared for a rescan.
                if (loc == null) {
                    etLocationCode.setText("");
                    ShowDialog.Alert("Ubicación No Encontrada",
                        "La ubicación '" + code + "' no existe o es inválida.", true, () -> etLocationCode.requestFocus());
                    return;
                }
                // These two fields are what let updateValidationUI enable the confirm button,
                // together with a positive quantity.
                resolvedLocationId      = loc.Id;
                locationReady           = true;
                // Replaces the scanned text with the location's own code, and the scanned location
                // replaces the recommended one on screen.
                etLocationCode.setText(loc.Code);
                tvRecommendedLocation.setText(loc.Code);
                tvLocationDescription.setText(loc.Description);
                sectionProductValidation.setVisibility(View.VISIBLE);
                etProductRef.requestFocus();
                updateValidationUI();
            },
            () -> {
                // On a network error locationReady is not reset, so a location resolved earlier
                // stays in effect.
                Repository.hideProgressDialog();
                etLocationCode.setText("");
                ShowDialog.Alert("Error de Red",
                    "Error de red al validar la ubicación.", true, () -> etLocationCode.requestFocus());
            }
        );
    }

    private void validateProduct(String scannedCode) {
        // Empty input, e.g. Enter on a blank field, makes no request.
        if (scannedCode.isEmpty()) return;
        // Cerrar el teclado software antes de validar.
        hideKeyboard();
        Repository.showProgressDialog(getString(R.string.please_wait), "Validando producto...");
        V5TaskApi.ValidateProduct(taskId, scannedCode,
            () -> {
                Repository.hideProgressDialog();
                // Clearing fires the product watcher, which finds no newline and does nothing.
                etProductRef.setText("");  // resetear para el siguiente escaneo
                V5TaskDetail validated = V5TaskApi.validatedDetail;
                if (validated == null) {
                    ShowDialog.Alert("Producto No Encontrado",
                        "El código escaneado '" + scannedCode + "' no corresponde a ningún producto.",
                        true, () -> etProductRef.requestFocus());
                    return;
                }
                // The scanned code is resolved to a task detail, which must match this item's
                // reference ignoring case, e.g. "abc-1" matches "ABC-1".
                if (!productReference.equalsIgnoreCase(validated.ProductReference)) {
                    String msg = "Se esperaba: " + productReference +
                            "\nCódigo leído: " + validated.ProductReference;
                    ShowDialog.Alert("¡Producto Incorrecto!", msg, true, () -> etProductRef.requestFocus());
                    return;
                }
                // Each scan counts one unit, so with 3 expected and 3 already counted, 3 + 1 > 3
                // raises the alert and the count stays at 3.
                if (currentProcessedQuantity + 1 > expectedQuantity) {
                    ShowDialog.Alert("Cantidad Excedida",
                        "La cantidad excederá lo esperado (" + (int) expectedQuantity + ").", true, () -> etProductRef.requestFocus());
                    return;
                }
                currentProcessedQuantity++;
                updateValidationUI();
                // Si se permite cantidad manual, mostrar el editor para ajustar
                if (allowManualQuantity) {
                    sectionQuantity.setVisibility(View.VISIBLE);
                    etQuantity.setText(String.valueOf((int) currentProcessedQuantity));
                    // Foco de vuelta al escáner para el siguiente producto.
                    etProductRef.requestFocus();
                }
            },
            () -> {
                Repository.hideProgressDialog();
                etProductRef.setText("");
                ShowDialog.Alert("Error de Red",
                    "Error de red al validar el producto.", true, () -> etProductRef.requestFocus());
            }
        );
    }

    private void applyManualQuantity() {
        try {
            // Empty or non-numeric text makes parseDouble throw, which the catch below reports as
            // an invalid quantity.
            double qty = Double.parseDouble(etQuantity.getText().toString().trim());
            // E.g. with 10 expected, typing 12 shows the toast and leaves the count unchanged.
            if (qty > expectedQuantity) {
                Toast.makeText(this, "La cantidad no puede superar lo esperado.", Toast.LENGTH_SHORT).show();
                return;
            }
            // Replaces the scanned count rather than adding to it; later scans keep incrementing
            // from this value.
            currentProcessedQuantity = qty;
            updateValidationUI();
            hideKeyboard();
        } catch (Exception e) {
            Toast.makeText(this, "Cantidad inválida.", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateValidationUI() {
        tvValidatedQuantity.setText("Validados: " +
            (int) currentProcessedQuantity + " / " + (int) expectedQuantity);

        // Confirm needs both a resolved destination and at least one counted unit.
        boolean enabled = locationReady && currentProcessedQuantity > 0;
        btnConfirm.setEnabled(enabled);
        btnConfirm.setAlpha(enabled ? 1f : 0.5f);

        // Color de texto de progreso
        if (currentProcessedQuantity == expectedQuantity) {
            tvValidatedQuantity.setTextColor(getResources().getColor(R.color.putaway_success, getTheme()));
        } else {
            tvValidatedQuantity.setTextColor(getResources().getColor(R.color.putaway_pending, getTheme()));
        }
    }

    private void processMovement() {
        Repository.showProgressDialog("Procesando...", "Registrando movimiento de inventario.");
        User user = User.readUser();
        // Falls back to the numeric user ID as text when no stored user is found.
        String userAlias = user != null ? user.Nickname : String.valueOf(userId);

        // Sends the destination the operator actually scanned (resolvedLocationId), not the
        // recommended one, together with the origin taken from the extras.
        V5TaskApi.ProcessDetail(detailId, taskId, productReference, currentProcessedQuantity,
            originLocationId, resolvedLocationId, "", "", companyCode, warehouseCode,
            userAlias, userId,
            () -> {
                Repository.hideProgressDialog();
                Toast.makeText(this, "¡Ítem procesado con éxito!", Toast.LENGTH_SHORT).show();
                loadNextPending();
            },
            () -> Repository.hideProgressDialog()
        );
    }

    private void loadNextPending() {
        Repository.showProgressDialog("Siguiente...", "Buscando siguiente ítem pendiente.");
        V5TaskApi.GetDetails(taskId,
            () -> {
                Repository.hideProgressDialog();
                List<V5TaskDetail> details = V5TaskApi.taskDetails;
                V5TaskDetail next = null;
                // completedCount counts details whose status is "COMPLETADO" (ignoring case); next
                // is the first other detail in list order.
                int completedCount = 0;
                if (details != null) {
                    for (V5TaskDetail d : details) {
                        if ("COMPLETADO".equalsIgnoreCase(d.Status)) {
                            completedCount++;
                        } else if (next == null) {
                            next = d;
                        }
                    }
                }
                // Also reached when the detail list is null, which likewise closes the screen.
                if (next == null) {
                    Toast.makeText(this, "¡Has completado todos los ítems de esta tarea!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // Restarts this same activity with the next item's data, then finishes the current
                // one so only one instance remains.
                Intent i = new Intent(this, PutAwayTaskExecutionActivity.class);
                i.putExtra("taskId", taskId);
                i.putExtra("detailId", next.Id);
                i.putExtra("taskType", taskType);
                i.putExtra("companyCode", companyCode);
                i.putExtra("warehouseCode", warehouseCode);
                i.putExtra("userId", userId);
                i.putExtra("productReference", next.ProductReference);
                i.putExtra("productName", next.ProductName);
                i.putExtra("expectedQuantity", next.ExpectedQuantity);
                i.putExtra("originLocationId", next.OriginLocationExpectedId);
                i.putExtra("recommendedLocationId", next.RecommendedDestinationLocationId);
                i.putExtra("recommendedLocationName", next.RecommendedDestinationLocationName);
                // E.g. 5 details with 2 completed give currentItem 3 and totalItems 5, shown as "2
                // / 5 ítems".
                i.putExtra("currentItem", completedCount + 1);
                i.putExtra("totalItems", details.size());
                startActivity(i);
                finish();
            },
            () -> { Repository.hideProgressDialog(); finish(); }
        );
    }

}
