/*
 * Drives the pickup stage of one transfer dispatch task detail: the operator first validates an
 * origin location against the server, then scans the product reference, then records quantities
 * either one unit per further scan or through a quantity dialog, each sent to the server as a
 * PICKUP execution. The flags locationReady and productValidated gate the later steps, so the
 * location must be confirmed before the product and the product before any quantity.
 * currentPickedQuantity holds local progress and overrides the server's total for this detail when
 * progress is computed. Once the detail reaches its expected quantity, the task details are
 * fetched again and either this screen is relaunched for the next unfinished detail or the
 * placement screen is opened.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.transfer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Sound;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.List;

/**
 * Each instance handles one task detail; moving to the next detail starts a fresh instance from
 * intent extras and finishes this one, so per-item flags start from their initial values for every
 * item.
 */
public class TransferDispatchPickupActivity extends BaseActivity {

    /**
     * Filled from intent extras in onCreate; when there are no extras at all, the ints stay 0 and
     * the strings stay null rather than taking the defaults given there.
     */
    private int taskId, detailId, userId;
    private int totalItems, currentItem;
    private String companyCode, warehouseCode;
    private String originWarehouseCode, destinationWarehouseCode, costCenterCode;

    private String productReference, productName, originLocationName, originLocationDescription;
    /**
     * alreadyPicked is the PICKUP total that the launching screen computed for this detail, and it
     * seeds currentPickedQuantity.
     */
    private double expectedQuantity, alreadyPicked;
    /**
     * The suggested location only decides which label is shown; the pickup itself is recorded
     * against resolvedOriginLocationId.
     */
    private int originLocationId = 0;

    /**
     * Running total for this detail, increased only after the server accepts a pickup.
     */
    private double currentPickedQuantity = 0;

    private boolean locationReady = false;
    /**
     * Shared by both input fields: a scan ending in a newline can reach both the editor-action
     * listener and the text watcher, and this flag stops a second handling within 300 ms.
     */
    private boolean scannerHandled = false;
    /**
     * The first matching product scan only validates; each later matching scan records one unit.
     */
    private boolean productValidated = false;
    /**
     * Id the server returned for the scanned location code, sent with every pickup; it stays 0
     * until a location is validated.
     */
    private int resolvedOriginLocationId = 0;

    private TextView tvToolbarTitle, tvToolbarSubtitle, tvProgressLabel;
    private TextView tvProductSku, tvProductName, tvOriginLocationName, tvOriginLocationDescription;
    private TextView tvPreviewProductInfo, tvPreviewQtyRequired;
    private TextView tvTaskProgressTitle;
    private LinearProgressIndicator pbTaskGlobalProgress;

    private EditText etOriginLocationCode, etProductRef;
    private LinearLayout sectionProductValidation;
    private Button btnConfirm, btnValidateLocation, btnScanProduct;
    private LinearProgressIndicator progressBar;

    /**
     * Requests focus on the product field twice, once on the next pass of the message queue and
     * again after 100 ms, each time placing the cursor at the end, so focus still lands there if
     * another view takes it between the two runs.
     */
    private void forceFocusProduct() {
        if (etProductRef != null) {
            etProductRef.post(() -> {
                etProductRef.requestFocus();
                if (etProductRef.getText() != null) {
                    etProductRef.setSelection(etProductRef.getText().length());
                }
            });
            etProductRef.postDelayed(() -> {
                etProductRef.requestFocus();
                if (etProductRef.getText() != null) {
                    etProductRef.setSelection(etProductRef.getText().length());
                }
            }, 100);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_dispatch_pickup);

        // Missing extras leave every field at its Java default, so currentItem and totalItems
        // would then show as 0 rather than 1.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            taskId = extras.getInt("taskId", 0);
            detailId = extras.getInt("detailId", 0);
            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            // Falls back to warehouseCode, so it must be read after the line above.
            originWarehouseCode = extras.getString("originWarehouseCode", warehouseCode);
            destinationWarehouseCode = extras.getString("destinationWarehouseCode", "");
            costCenterCode = extras.getString("costCenterCode", "");
            userId = extras.getInt("userId", 0);
            productReference = extras.getString("productReference", "");
            productName = extras.getString("productName", "");
            expectedQuantity = extras.getDouble("expectedQuantity", 0);
            alreadyPicked = extras.getDouble("alreadyPicked", 0);
            originLocationId = extras.getInt("originLocationId", 0);
            originLocationName = extras.getString("originLocationName", "");
            originLocationDescription = extras.getString("originLocationDescription", "");
            currentItem = extras.getInt("currentItem", 1);
            totalItems = extras.getInt("totalItems", 1);
        }

        // Seeds local progress so a detail that was partly picked earlier continues from its
        // recorded total.
        currentPickedQuantity = alreadyPicked;

        // Task settings are requested only when both codes are non-empty; null callbacks mean
        // nothing here waits for the result.
        if (companyCode != null && !companyCode.isEmpty() && warehouseCode != null && !warehouseCode.isEmpty()) {
            V5TaskApi.GetTaskSettings(companyCode, warehouseCode, null, null);
        }

        // Views must be bound before populateData and setupListeners touch them.
        bindViews();
        populateData();
        setupListeners();

        // populateData leaves locationReady false in both of its branches, so on a fresh start
        // focus goes to the location field.
        if (locationReady) {
            etProductRef.requestFocus();
        } else {
            etOriginLocationCode.requestFocus();
        }
    }

    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvProductName = findViewById(R.id.tvProductName);
        tvOriginLocationName = findViewById(R.id.tvRecommendedLocation);
        tvOriginLocationDescription = findViewById(R.id.tvLocationDescription);
        tvPreviewProductInfo = findViewById(R.id.tvPreviewProductInfo);
        tvPreviewQtyRequired = findViewById(R.id.tvPreviewQtyRequired);

        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);

        etOriginLocationCode = findViewById(R.id.etLocationCode);
        etProductRef = findViewById(R.id.etProductRef);
        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        progressBar = findViewById(R.id.progressBar);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnValidateLocation = findViewById(R.id.btnValidateLocation);
        btnScanProduct = findViewById(R.id.btnScanProduct);

        // Closing only finishes the screen; pickups already sent stay recorded on the server.
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
    }

    private void populateData() {
        if (tvToolbarTitle != null) tvToolbarTitle.setText("Despacho Transf. #" + taskId);
        if (tvToolbarSubtitle != null) {
            tvToolbarSubtitle.setText("Recolección: " + currentItem + "/" + totalItems);
        }

        if (tvProductSku != null) {
            tvProductSku.setText(productReference);
            // Grey marks the reference as not yet verified; handleProductScan turns it green on a
            // match.
            tvProductSku.setTextColor(Color.parseColor("#64748B"));
        }
        if (tvProductName != null) tvProductName.setText(productName);

        if (tvPreviewProductInfo != null) tvPreviewProductInfo.setText("📦 " + productReference + " - " + productName);
        // The int cast truncates, so an expected quantity of 2.5 shows as 2.
        if (tvPreviewQtyRequired != null) tvPreviewQtyRequired.setText("Requerido: " + (int) expectedQuantity + " unidades");

        // The assigned location is shown only when it has a positive id and a non-empty name;
        // otherwise a placeholder asks for any valid origin location. In both cases the operator
        // still has to scan and validate a location.
        if (originLocationId > 0 && originLocationName != null && !originLocationName.isEmpty()) {
            if (tvOriginLocationName != null) tvOriginLocationName.setText(originLocationName);
            if (tvOriginLocationDescription != null) tvOriginLocationDescription.setText(originLocationDescription);
            locationReady = false;
        } else {
            if (tvOriginLocationName != null) tvOriginLocationName.setText("UBICACIÓN LIBRE / NO ASIGNADA");
            if (tvOriginLocationDescription != null) tvOriginLocationDescription.setText("Escanee una ubicación de origen válida con existencia");
            locationReady = false;
        }

        updateItemProgress();
        updateGlobalTaskProgress();
    }

    /**
     * Sums expected quantities over the cached task details and picked quantities from their
     * PICKUP executions; for the current detail it takes the larger of the server sum and
     * currentPickedQuantity, because the cached list may predate the latest pickups. Example:
     * details expecting 10 and 5, the current one with executions summing 4 but a local total of
     * 6, the other fully picked with 5, gives 11 / 15 and 73%. Leaves the views unchanged when the
     * list is null or empty.
     */
    private void updateGlobalTaskProgress() {
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) return;

        double totalExpectedSum = 0;
        double totalPickedSum = 0;

        for (V5TaskDetail d : details) {
            totalExpectedSum += d.ExpectedQuantity;
            double p = 0;
            if (d.Executions != null) {
                for (V5TaskExecution ex : d.Executions) {
                    if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                        p += ex.ProcessedQuantity;
                    }
                }
            }
            
            if (d.Id == detailId) {
                p = Math.max(p, currentPickedQuantity);
            }
            totalPickedSum += p;
        }

        // Truncated to an int and clamped at 100 when executions add up to more than expected.
        int percent = totalExpectedSum > 0 ? (int) ((totalPickedSum / totalExpectedSum) * 100) : 0;
        if (percent > 100) percent = 100;

        if (tvTaskProgressTitle != null) {
            tvTaskProgressTitle.setText("📊 Progreso: " + (int) totalPickedSum + " / " + (int) totalExpectedSum + " (" + percent + "%)");
        }
        if (pbTaskGlobalProgress != null) {
            pbTaskGlobalProgress.setProgress(percent);
        }
    }

    private void setupListeners() {
        if (etOriginLocationCode != null) {
            etOriginLocationCode.setOnEditorActionListener((v, actionId, event) -> {
                // Accepts Done or Search IME actions or a hardware Enter key-down, and returns
                // true so the field consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN)) {

                    if (!scannerHandled) {
                        scannerHandled = true;
                        handleLocationScan();
                        etOriginLocationCode.postDelayed(() -> scannerHandled = false, 300);
                    }
                    return true;
                }
                return false;
            });

            etOriginLocationCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Handles scanners that type a trailing newline as text: newlines are stripped
                    // and the field is rewritten before the scan is handled. The setText call
                    // triggers this watcher again, but the cleaned text has no newline, so it does
                    // not repeat.
                    if (s != null && s.toString().contains("\n")) {
                        String clean = s.toString().replace("\n", "").trim();
                        etOriginLocationCode.setText(clean);
                        if (!scannerHandled) {
                            scannerHandled = true;
                            handleLocationScan();
                            etOriginLocationCode.postDelayed(() -> scannerHandled = false, 300);
                        }
                    }
                }
            });
        }

        if (btnValidateLocation != null) {
            // The button calls the handler directly, without the scannerHandled guard.
            btnValidateLocation.setOnClickListener(v -> handleLocationScan());
        }

        if (etProductRef != null) {
            etProductRef.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN)) {

                    if (!scannerHandled) {
                        scannerHandled = true;
                        handleProductScan();
                        etProductRef.postDelayed(() -> scannerHandled = false, 300);
                    }
                    return true;
                }
                return false;
            });

            etProductRef.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Same newline handling as for the location field, routed to the product
                    // handler.
                    if (s != null && s.toString().contains("\n")) {
                        String clean = s.toString().replace("\n", "").trim();
                        etProductRef.setText(clean);
                        if (!scannerHandled) {
                            scannerHandled = true;
                            handleProductScan();
                            etProductRef.postDelayed(() -> scannerHandled = false, 300);
                        }
                    }
                }
            });
        }

        if (btnScanProduct != null) {
            btnScanProduct.setOnClickListener(v -> handleProductScan());
        }

        if (btnConfirm != null) {
            // Opens the quantity dialog, subject to the same location and product checks.
            btnConfirm.setOnClickListener(v -> handleManualPickupConfirmation());
        }
    }

    /**
     * Sends the trimmed code to the server behind a progress dialog and reads the result from
     * V5TaskApi.scannedLocation in the success callback. A found location locks the field and
     * button so the location cannot change for this item, reveals the product section and moves
     * focus to it.
     */
    private void handleLocationScan() {
        String scannedCode = etOriginLocationCode.getText().toString().trim();
        if (scannedCode.isEmpty()) {
            Toast.makeText(this, "Por favor ingrese o escanee el código de ubicación", Toast.LENGTH_SHORT).show();
            return;
        }

        Repository.showProgressDialog("Validando ubicación...", "Consultando catálogo de ubicaciones.");
        
        V5TaskApi.ScanLocation(companyCode, warehouseCode, scannedCode,
                () -> {
                    Repository.hideProgressDialog();
                    
                    // A null result or an id of 0 counts as not found: the field is cleared and,
                    // once the alert is dismissed, focus returns to it.
                    if (V5TaskApi.scannedLocation != null && V5TaskApi.scannedLocation.Id > 0) {
                        resolvedOriginLocationId = V5TaskApi.scannedLocation.Id;
                        locationReady = true;

                        etOriginLocationCode.setEnabled(false);
                        btnValidateLocation.setEnabled(false);
                        btnValidateLocation.setText("✓ Validada");

                        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
                        if (tvToolbarSubtitle != null) tvToolbarSubtitle.setText("Ubicación confirmada: " + V5TaskApi.scannedLocation.Code);

                        forceFocusProduct();
                        Toast.makeText(this, "Ubicación validada. Proceda a escanear el producto.", Toast.LENGTH_SHORT).show();
                    } else {
                        locationReady = false;
                        etOriginLocationCode.setText("");
                        
                        ShowDialog.Alert("Ubicación No Encontrada", 
                            "La ubicación '" + scannedCode + "' no existe en este almacén.", 
                            true, 
                            () -> { etOriginLocationCode.requestFocus(); });
                    }
                },
                () -> {
                    // A network failure resets in the same way as a location that was not found.
                    Repository.hideProgressDialog();
                    locationReady = false;
                    etOriginLocationCode.setText("");
                    
                    ShowDialog.Alert("Error de Red", 
                        "Error al validar la ubicación.", 
                        true, 
                        () -> { etOriginLocationCode.requestFocus(); });
                }
        );
    }

    /**
     * Refuses to run until a location is validated. The reference match ignores case, so scanning
     * "abc-1" matches "ABC-1".
     */
    private void handleProductScan() {
        if (!locationReady) {
            Toast.makeText(this, "Debe validar primero la ubicación de origen", Toast.LENGTH_SHORT).show();
            etOriginLocationCode.requestFocus();
            return;
        }
        String scannedProduct = etProductRef.getText().toString().trim();
        if (scannedProduct.isEmpty()) {
            Toast.makeText(this, "Escanee el código de barras o referencia del producto", Toast.LENGTH_SHORT).show();
            return;
        }

        if (scannedProduct.equalsIgnoreCase(productReference)) {
            // Only the first match runs this block, which marks the product verified without
            // recording any quantity.
            if (!productValidated) {
                productValidated = true;
                Sound.notification();
                
                if (tvProductSku != null) {
                    tvProductSku.setText(productReference + " ✓ Verificado");
                    tvProductSku.setTextColor(Color.parseColor("#16A34A")); // Green check
                }

                // Determine if manual quantity entry is allowed in Settings
                Setting setting = Setting.read();
                // A missing setting counts as manual entry not allowed.
                boolean allowManual = (setting != null && setting.SetQuantityOnClick);

                if (allowManual) {
                    Toast.makeText(this, "✓ Producto verificado (" + productReference + "). Confirme cantidad o siga escaneando.", Toast.LENGTH_LONG).show();
                    // productValidated is already true here, so the dialog's own product check
                    // passes.
                    handleManualPickupConfirmation();
                } else {
                    Toast.makeText(this, "✓ Producto verificado (" + productReference + "). Escanee las unidades a recoger.", Toast.LENGTH_SHORT).show();
                }
                
                // The field is cleared so the next scan starts empty.
                etProductRef.setText("");
                forceFocusProduct();
                return;
            }

            // Each further matching scan records exactly one unit; processSingleItemPickup rejects
            // it if nothing remains.
            processSingleItemPickup(1.0);
        } else {
            // A mismatch clears the field but leaves productValidated unchanged.
            etProductRef.setText("");
            ShowDialog.Alert("Producto Incorrecto",
                "El producto escaneado (" + scannedProduct + ") no coincide con el solicitado (" + productReference + ").",
                true, () -> { forceFocusProduct(); });
        }
    }

    /**
     * Checks location, then product, then remaining quantity before opening a numeric dialog
     * prefilled with the truncated remaining amount. Example: expected 10 and picked 3 gives a
     * prefill of 7.
     */
    private void handleManualPickupConfirmation() {
        if (!locationReady) {
            Toast.makeText(this, "Debe validar primero la ubicación de origen", Toast.LENGTH_SHORT).show();
            etOriginLocationCode.requestFocus();
            return;
        }

        if (!productValidated) {
            Toast.makeText(this, "Escanee y valide primero el producto físico a recoger.", Toast.LENGTH_SHORT).show();
            forceFocusProduct();
            return;
        }

        double remaining = expectedQuantity - currentPickedQuantity;
        if (remaining <= 0) {
            Toast.makeText(this, "Ya ha completado la cantidad de este ítem", Toast.LENGTH_SHORT).show();
            return;
        }

        EditText input = new EditText(this);
        // Decimal input is allowed, so 2.5 is accepted even though the hint and prefill are whole
        // numbers.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint("Cantidad (Pendiente: " + (int) remaining + ")");
        input.setText(String.valueOf((int) remaining));
        input.setSelectAllOnFocus(true);

        new AlertDialog.Builder(this)
            .setTitle("Confirmar Cantidad a Recoger")
            .setMessage("Ingrese la cantidad retirada de la ubicación:")
            .setView(input)
            .setPositiveButton("Confirmar", (dialog, which) -> {
                String s = input.getText().toString().trim();
                try {
                    // The entered value is checked against the remaining amount captured when the
                    // dialog opened; a rejected value closes the dialog with only a toast, so the
                    // operator has to open it again.
                    double qty = Double.parseDouble(s);
                    if (qty <= 0) {
                        Toast.makeText(this, "La cantidad debe ser mayor a 0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (qty > remaining) {
                        Toast.makeText(this, "No puede recoger más de la cantidad pendiente (" + (int) remaining + ")", Toast.LENGTH_LONG).show();
                        return;
                    }
                    processSingleItemPickup(qty);
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Cantidad inválida", Toast.LENGTH_SHORT).show();
                }
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Checks the quantity again against the current remaining amount. Example: expected 5 and
     * picked 5 leaves 0, so a one-unit scan is refused before any request is sent.
     */
    private void processSingleItemPickup(double qty) {
        double remaining = expectedQuantity - currentPickedQuantity;
        if (qty > remaining) {
            Toast.makeText(this, "La cantidad ingresada supera el requerimiento pendiente.", Toast.LENGTH_LONG).show();
            return;
        }

        Repository.showProgressDialog("Registrando recogida...", "Actualizando avance en almacén.");
        
        User user = User.readUser();
        // Uses the stored user's nickname, or the numeric userId as text when the user or nickname
        // is null.
        String userAlias = user != null && user.Nickname != null ? user.Nickname : String.valueOf(userId);

        V5TaskApi.ProcessDetail(detailId, taskId, productReference, qty, resolvedOriginLocationId, 0, "", "", "PICKUP",
                companyCode, warehouseCode, userAlias, userId,
                () -> {
                    Repository.hideProgressDialog();
                    // Local progress advances only on success, so a failed call leaves the totals
                    // as they were and the operator can retry.
                    currentPickedQuantity += qty;
                    updateItemProgress();
                    updateGlobalTaskProgress();
                    etProductRef.setText("");
                    
                    Toast.makeText(this, "Recogido: " + (int) currentPickedQuantity + " / " + (int) expectedQuantity, Toast.LENGTH_SHORT).show();

                    // Once the detail is complete, validation is reset and the flow moves to the
                    // next detail or to placement.
                    if (currentPickedQuantity >= expectedQuantity) {
                        productValidated = false; // Reset for the next product
                        advanceToNextItemOrPlacement();
                    } else {
                        forceFocusProduct();
                    }
                },
                () -> {
                    Repository.hideProgressDialog();
                    Toast.makeText(this, "Error al registrar la recogida en el servidor", Toast.LENGTH_SHORT).show();
                    forceFocusProduct();
                }
        );
    }

    /**
     * Item percent is truncated and is 0 when nothing is expected; for example 1 of 3 shows 33.
     */
    private void updateItemProgress() {
        if (tvProgressLabel != null)
            tvProgressLabel.setText((int) currentPickedQuantity + " / " + (int) expectedQuantity);
        int percent = expectedQuantity > 0 ? (int) ((currentPickedQuantity / expectedQuantity) * 100) : 0;
        if (progressBar != null) progressBar.setProgress(percent);
    }

    /**
     * Fetches the task details again, counts the completed ones and takes the first unfinished one
     * in list order, using the larger of server and local totals for the current detail. Example:
     * four details where the first two are complete, the current third has just completed and the
     * fourth is open gives completed 3, so the fourth is opened as item 4 of 4.
     */
    private void advanceToNextItemOrPlacement() {
        Repository.showProgressDialog("Verificando siguiente ítem...", "Consultando lista de recolección.");
        V5TaskApi.GetDetails(taskId, () -> {
            Repository.hideProgressDialog();
            // The same static list that updateGlobalTaskProgress reads, now read after GetDetails
            // has succeeded.
            List<V5TaskDetail> details = V5TaskApi.taskDetails;
            
            V5TaskDetail nextPickup = null;
            double nextPicked = 0;
            int completed = 0;

            if (details != null) {
                for (V5TaskDetail d : details) {
                    double picked = 0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                picked += ex.ProcessedQuantity;
                            }
                        }
                    }
                    
                    // Align fresh details with local tracked current quantity
                    if (d.Id == detailId) {
                        picked = Math.max(picked, currentPickedQuantity);
                    }

                    if (picked >= d.ExpectedQuantity) {
                        completed++;
                    } else {
                        if (nextPickup == null) {
                            nextPickup = d;
                            nextPicked = picked;
                        }
                    }
                }
            }

            if (nextPickup != null) {
                // Relaunches this screen for the next detail; alreadyPicked carries the total
                // computed above so the new instance resumes from it.
                Intent intent = new Intent(this, TransferDispatchPickupActivity.class);
                intent.putExtra("taskId", taskId);
                intent.putExtra("detailId", nextPickup.Id);
                intent.putExtra("companyCode", companyCode);
                intent.putExtra("warehouseCode", warehouseCode);
                intent.putExtra("originWarehouseCode", originWarehouseCode);
                intent.putExtra("destinationWarehouseCode", destinationWarehouseCode);
                intent.putExtra("costCenterCode", costCenterCode);
                intent.putExtra("userId", userId);
                intent.putExtra("productReference", nextPickup.ProductReference);
                intent.putExtra("productName", nextPickup.ProductName);
                intent.putExtra("alreadyPicked", nextPicked);
                intent.putExtra("expectedQuantity", nextPickup.ExpectedQuantity);
                intent.putExtra("originLocationId", nextPickup.OriginLocationExpectedId);
                intent.putExtra("originLocationName", nextPickup.OriginLocationExpectedName);
                intent.putExtra("originLocationDescription", nextPickup.OriginLocationExpectedDescription);
                // The item number is the completed count plus one, not the next detail's position
                // in the list.
                intent.putExtra("currentItem", completed + 1);
                intent.putExtra("totalItems", details != null ? details.size() : 1);
                
                startActivity(intent);
                // Finishing keeps the completed item out of the back stack.
                finish();
            } else {
                // All items from racks collected! Transition to pre-despacho placement screen
                Toast.makeText(this, "¡Recolección en Racks completada! Dirigiéndose a Pre-despacho...", Toast.LENGTH_SHORT).show();
                // Placement receives only task-level extras; no detail id or product data is
                // passed.
                Intent intent = new Intent(this, TransferDispatchPlacementActivity.class);
                intent.putExtra("taskId", taskId);
                intent.putExtra("companyCode", companyCode);
                intent.putExtra("warehouseCode", warehouseCode);
                intent.putExtra("originWarehouseCode", originWarehouseCode);
                intent.putExtra("destinationWarehouseCode", destinationWarehouseCode);
                intent.putExtra("costCenterCode", costCenterCode);
                intent.putExtra("userId", userId);
                startActivity(intent);
                finish();
            }
        }, () -> {
            // If the details cannot be fetched again, the screen closes without moving on to
            // another item.
            Repository.hideProgressDialog();
            finish();
        });
    }
}
