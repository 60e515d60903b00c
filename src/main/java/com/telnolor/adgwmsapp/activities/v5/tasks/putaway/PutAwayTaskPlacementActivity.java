/*
 * Runs the placement step of a put-away task. It loads the task details, picks the first detail
 * whose PLACEMENT executions do not yet cover its expected base quantity, and has the operator
 * scan a destination location and then the product or pallet. Each accepted scan or manual
 * quantity is sent at once as a PLACEMENT execution. The local counters move forward first and are
 * rolled back if the request fails. Quantities are kept in base units through the detail's
 * ItemReduce factor. When a detail is full and a location is set, processPlacement reloads the
 * details to move to the next one, and the screen closes when none remain.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.putaway;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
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

import com.activeandroid.query.Select;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.models.ProductBarcode;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayLocation;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.PalletQrHelper;
import com.telnolor.adgwmsapp.utils.Sound;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.List;

public class PutAwayTaskPlacementActivity extends BaseActivity {


    private TextView tvToolbarTitle;
    private TextView tvToolbarSubtitle;
    private TextView tvTaskProgressTitle;
    private LinearProgressIndicator pbTaskGlobalProgress;
    private TextView tvProgressLabel;
    private TextView tvProductName;
    private TextView tvProductSku;
    private TextView tvRecommendedLocation;
    private TextView tvLocationDescription;
    private TextView tvValidatedQuantity;
    private TextView tvPreviewProductInfo;
    private TextView tvPreviewQtyRequired;
    private TextView tvUnitBadge;
    private TextView tvLocationBadge;

    private View layoutProductPreview;
    private View layoutLocationInputRow;
    private View layoutPalletBanner;
    private TextView tvPalletLpnBadge;
    private TextView tvPalletLotInfo;

    private TextView tvRouteInstructions;
    private TextView tvAisle;
    private TextView tvShelf;
    private TextView tvLevel;
    private TextView tvPosition;
    private View layoutInstructions;
    private View cardLocation;

    private EditText etLocationCode;
    private EditText etProductRef;
    private EditText etQuantity;

    private LinearLayout sectionProductValidation;
    private LinearLayout sectionQuantity;

    private LinearProgressIndicator progressBar;
    private Button btnConfirm;
    private Button btnApplyQuantity;

    // Execution variables
    private int taskId;
    private String companyCode;
    private String warehouseCode;
    private int userId;

    /**
     * Copied from Setting.SetQuantityOnClick in onCreate, and read again after each product
     * validation and placement response. It decides whether the manual quantity section can be
     * shown.
     */
    private boolean allowManualQuantity = false;

    // Parsed active task instructions details
    private V5TaskDetail currentDetail;
    private String productReference;
    private String productName;
    private double expectedQuantity;
    /**
     * Sent as the origin of every PLACEMENT execution for the current detail.
     */
    private int originLocationId;
    private int recommendedLocationId;
    private String recommendedLocationName;
    /**
     * Id of the location the operator scanned and accepted. Zero means none yet, and
     * sendPlacementExecution then falls back to recommendedLocationId.
     */
    private int resolvedLocationId = 0;

    private String idUnit = "";
    private String itemUnit = "UND";
    /**
     * Base units per commercial unit. It is forced to 1.0 when the detail gives zero or less, so
     * the divisions by it below never divide by zero.
     */
    private double itemReduce = 1.0;
    /**
     * The required amount in base units. It is the detail's ExpectedBaseQuantity when that is
     * positive, and otherwise ExpectedQuantity times itemReduce.
     */
    private double expectedBaseQuantity = 0.0;
    private double processedBaseQuantity = 0.0;

    // Form state variables
    private double currentPlacedQuantity = 0.0;
    private double currentPlacedBaseQuantity = 0.0;
    /**
     * Set only by applyResolvedLocation. It gates manual quantity entry, the confirm button and
     * the auto-advance.
     */
    private boolean locationReady = false;
    /**
     * The first matching scan only sets this flag and counts nothing. Only later scans add units.
     */
    private boolean productValidated = false;
    /**
     * Shared by both scan fields. It stops the setText call inside a text watcher, and the key
     * listener, from handling the same scan twice.
     */
    private boolean scannerHandled = false;
    /**
     * Makes sure updateValidationUI schedules at most one automatic processPlacement per detail.
     */
    private boolean autoAdvanceHandled = false;
    /**
     * True while a scan or placement request is in flight. validateProduct ignores new input while
     * it is set, and updateValidationUI holds back the auto-advance.
     */
    private boolean isProcessingScan = false;

    /**
     * The result of matching a scanned code against the current detail. It gives the amounts to
     * add in base units and in commercial units, and whether the scan counted as one whole
     * package.
     */
    private static class ScanMatchResult {
        boolean isMatch = false;
        boolean isPackageUnit = false;
        double baseUnitsToAdd = 0.0;
        double commercialUnitsToAdd = 0.0;
        String unitLabel = "UND";
    }

    /**
     * Puts focus and the caret at the end of the product field twice, once right away and again
     * after 100 ms. That way focus still ends up here if another view or a closing dialog takes it
     * in between.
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

    /**
     * Formats a required amount. With reduce 12, qty 2, unit BOX and baseQty 0, base becomes
     * round(2*12)=24 and the text is "2 BOX (24 UND)". With reduce 1 it is just "2 UND". The (int)
     * casts truncate, so 1.5 is shown as 1.
     */
    private String formatRequiredDisplay(double qty, String unit, double reduce, double baseQty) {
        String u = (unit == null || unit.isEmpty()) ? "UND" : unit;
        if (reduce > 1) {
            int base = (int) Math.round(baseQty > 0 ? baseQty : (qty * reduce));
            return ((int) qty) + " " + u + " (" + base + " UND)";
        }
        return ((int) qty) + " " + u;
    }

    /**
     * Same format as formatRequiredDisplay but for a pair. With current 1, total 2, reduce 12 and
     * bases 12 and 24, the text is "1 / 2 BOX (12 / 24 UND)". A base of zero falls back to the
     * commercial value times reduce.
     */
    private String formatProgressDisplay(double current, double total, String unit, double reduce, double currentBase, double totalBase) {
        String u = (unit == null || unit.isEmpty()) ? "UND" : unit;
        if (reduce > 1) {
            int curBase = (int) Math.round(currentBase > 0 ? currentBase : (current * reduce));
            int totBase = (int) Math.round(totalBase > 0 ? totalBase : (total * reduce));
            return ((int) current) + " / " + ((int) total) + " " + u + " (" + curBase + " / " + totBase + " UND)";
        }
        return ((int) current) + " / " + ((int) total) + " " + u;
    }

    /**
     * Checks the scan in three steps: first against the detail's reference, then against the local
     * ProductBarcode table, then against the Product table's own barcode. The first hit returns.
     * Database errors are swallowed, so a failed lookup just moves on to the next step and ends as
     * no match.
     */
    private ScanMatchResult resolveBarcodeScan(String scannedCode, V5TaskDetail detail) {
        ScanMatchResult res = new ScanMatchResult();
        if (scannedCode == null || scannedCode.trim().isEmpty() || detail == null || detail.ProductReference == null) {
            return res;
        }
        String cleanScan = scannedCode.trim();
        String ref = detail.ProductReference.trim();
        double reduce = detail.ItemReduce > 0 ? detail.ItemReduce : 1.0;
        String unit = (detail.ItemUnit != null && !detail.ItemUnit.isEmpty()) ? detail.ItemUnit : "UND";
        int targetUnitId = detail.IdUnit;

        // Scanning the reference itself counts as one commercial unit. With reduce 12 that is one
        // package of 12 base units.
        if (cleanScan.equalsIgnoreCase(ref)) {
            res.isMatch = true;
            res.isPackageUnit = reduce > 1;
            res.baseUnitsToAdd = reduce;
            res.commercialUnitsToAdd = 1.0;
            res.unitLabel = reduce > 1 ? unit : "UND";
            return res;
        }

        try {
            List<ProductBarcode> pbList = new Select()
                    .from(ProductBarcode.class)
                    .where("barcode = ?", cleanScan)
                    .execute();
            if (pbList == null || pbList.isEmpty()) {
                // When no row has this exact barcode, all rows for the reference are loaded. The
                // loop below compares trimmed and ignoring case, so it can still match rows the
                // exact query missed.
                pbList = new Select()
                        .from(ProductBarcode.class)
                        .where("reference = ?", ref)
                        .execute();
            }

            if (pbList != null && !pbList.isEmpty()) {
                for (ProductBarcode pb : pbList) {
                    if (pb.Barcode != null && pb.Barcode.trim().equalsIgnoreCase(cleanScan)) {
                        // A row with a null Reference is accepted for any reference.
                        if (pb.Reference == null || pb.Reference.trim().equalsIgnoreCase(ref)) {
                            res.isMatch = true;
                            // A barcode whose UnitId equals the detail's IdUnit counts as a whole
                            // package. With reduce 12 it adds 12 base units and 1 commercial unit.
                            // Any other matching barcode adds 1 base unit and 1/12 of a commercial
                            // unit.
                            if (targetUnitId > 0 && pb.UnitId == targetUnitId && reduce > 1) {
                                res.isPackageUnit = true;
                                res.baseUnitsToAdd = reduce;
                                res.commercialUnitsToAdd = 1.0;
                                res.unitLabel = unit;
                            } else {
                                res.isPackageUnit = false;
                                res.baseUnitsToAdd = 1.0;
                                res.commercialUnitsToAdd = reduce > 1 ? (1.0 / reduce) : 1.0;
                                res.unitLabel = (pb.UnitName != null && !pb.UnitName.isEmpty()) ? pb.UnitName : "UND";
                            }
                            return res;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        try {
            Product p = new Select()
                    .from(Product.class)
                    .where("barcode = ?", cleanScan)
                    .executeSingle();
            // The product's own barcode matched. With reduce above 1, it counts as a whole package
            // only when there is no separate non-blank barcode stored for the detail's unit. If
            // such a barcode exists, the product barcode counts as a single base unit.
            if (p != null && p.Reference != null && p.Reference.trim().equalsIgnoreCase(ref)) {
                res.isMatch = true;
                if (reduce > 1) {
                    boolean hasSpecificBoxBarcode = false;
                    try {
                        ProductBarcode boxPb = new Select()
                                .from(ProductBarcode.class)
                                .where("reference = ? AND unit_id = ?", ref, targetUnitId)
                                .executeSingle();
                        if (boxPb != null && boxPb.Barcode != null && !boxPb.Barcode.trim().isEmpty()) {
                            hasSpecificBoxBarcode = true;
                        }
                    } catch (Exception ignored) {}

                    if (hasSpecificBoxBarcode) {
                        res.isPackageUnit = false;
                        res.baseUnitsToAdd = 1.0;
                        res.commercialUnitsToAdd = 1.0 / reduce;
                        res.unitLabel = "UND";
                    } else {
                        res.isPackageUnit = true;
                        res.baseUnitsToAdd = reduce;
                        res.commercialUnitsToAdd = 1.0;
                        res.unitLabel = unit;
                    }
                } else {
                    res.isPackageUnit = false;
                    res.baseUnitsToAdd = 1.0;
                    res.commercialUnitsToAdd = 1.0;
                    res.unitLabel = "UND";
                }
                return res;
            }
        } catch (Exception ignored) {}

        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putaway_task_placement);

        // The task id, company, warehouse and user come from the launching intent. Without extras
        // they stay 0 and null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            taskId = extras.getInt("taskId", 0);
            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            userId = extras.getInt("userId", 0);
        }

        Setting setting = Setting.read();
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;

        if (companyCode != null && !companyCode.isEmpty() && warehouseCode != null && !warehouseCode.isEmpty()) {
            // Fired with no callbacks. Nothing on this screen waits for it.
            V5TaskApi.GetTaskSettings(companyCode, warehouseCode, null, null);
        }

        // The order matters. bindViews reads allowManualQuantity, which was set above.
        // setupListeners needs the bound views. loadTaskPlacementState fills them in.
        bindViews();
        setupListeners();
        loadTaskPlacementState();
    }

    private void bindViews() {
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);

        tvTaskProgressTitle = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress = findViewById(R.id.pbTaskGlobalProgress);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);

        tvProductName = findViewById(R.id.tvProductName);
        tvProductSku = findViewById(R.id.tvProductSku);
        tvRecommendedLocation = findViewById(R.id.tvRecommendedLocation);
        tvLocationDescription = findViewById(R.id.tvLocationDescription);
        tvValidatedQuantity = findViewById(R.id.tvValidatedQuantity);

        tvPreviewProductInfo = findViewById(R.id.tvPreviewProductInfo);
        tvPreviewQtyRequired = findViewById(R.id.tvPreviewQtyRequired);
        tvUnitBadge = findViewById(R.id.tvUnitBadge);
        tvLocationBadge = findViewById(R.id.tvLocationBadge);

        layoutProductPreview = findViewById(R.id.layoutProductPreview);
        layoutLocationInputRow = findViewById(R.id.layoutLocationInputRow);
        layoutPalletBanner = findViewById(R.id.layoutPalletBanner);
        tvPalletLpnBadge = findViewById(R.id.tvPalletLpnBadge);
        tvPalletLotInfo = findViewById(R.id.tvPalletLotInfo);

        tvRouteInstructions = findViewById(R.id.tvRouteInstructions);
        tvAisle = findViewById(R.id.tvAisle);
        tvShelf = findViewById(R.id.tvShelf);
        tvLevel = findViewById(R.id.tvLevel);
        tvPosition = findViewById(R.id.tvPosition);
        layoutInstructions = findViewById(R.id.layoutInstructions);
        cardLocation = findViewById(R.id.cardLocation);

        etLocationCode = findViewById(R.id.etLocationCode);
        etProductRef = findViewById(R.id.etProductRef);
        etQuantity = findViewById(R.id.etQuantity);

        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        sectionQuantity = findViewById(R.id.sectionQuantity);

        progressBar = findViewById(R.id.progressBar);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnApplyQuantity = findViewById(R.id.btnApplyQuantity);

        if (allowManualQuantity && sectionQuantity != null) {
            sectionQuantity.setVisibility(View.VISIBLE);
        }

        View btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> finish());
    }

    /**
     * Fetches the details again on every call, so counts always restart from server data. If the
     * fetch fails, the screen closes.
     */
    private void loadTaskPlacementState() {
        autoAdvanceHandled = false;
        Repository.showProgressDialog("Cargando...", "Obteniendo siguiente parada de acomodo.");
        V5TaskApi.GetDetails(taskId, () -> {
            Repository.hideProgressDialog();
            // The success callback reads the shared static list V5TaskApi.taskDetails rather than
            // a value passed to it.
            List<V5TaskDetail> details = V5TaskApi.taskDetails;
            V5TaskDetail nextToPlace = null;
            int completedCount = 0;

            if (details != null) {
                // A detail is complete when its PLACEMENT executions, times reduce, reach the
                // expected base within 0.0001. For example, two executions of 1 with reduce 12
                // reach an expected 24. The first detail in list order that falls short becomes
                // the next one to place.
                for (V5TaskDetail d : details) {
                    double reduce = d.ItemReduce > 0 ? d.ItemReduce : 1.0;
                    double placedBase = 0.0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            if ("PLACEMENT".equalsIgnoreCase(ex.StepType)) {
                                placedBase += (ex.ProcessedQuantity * reduce);
                            }
                        }
                    }
                    double expBase = d.ExpectedBaseQuantity > 0 ? d.ExpectedBaseQuantity : (d.ExpectedQuantity * reduce);
                    if (placedBase >= expBase - 0.0001) {
                        completedCount++;
                    } else if (nextToPlace == null) {
                        nextToPlace = d;
                    }
                }
            }

            // With no detail short, every detail is placed, so the activity shows a toast and
            // finishes.
            if (nextToPlace == null) {
                Toast.makeText(this, "¡Felicitaciones! Has completado el 100% del Acomodo de la tarea.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            currentDetail = nextToPlace;
            productReference = currentDetail.ProductReference;
            productName = currentDetail.ProductName;
            expectedQuantity = currentDetail.ExpectedQuantity;
            originLocationId = currentDetail.OriginLocationExpectedId;
            recommendedLocationId = currentDetail.RecommendedDestinationLocationId;
            recommendedLocationName = currentDetail.RecommendedDestinationLocationName;

            idUnit = String.valueOf(currentDetail.IdUnit);
            itemUnit = (currentDetail.ItemUnit != null && !currentDetail.ItemUnit.isEmpty()) ? currentDetail.ItemUnit : "UND";
            itemReduce = currentDetail.ItemReduce > 0 ? currentDetail.ItemReduce : 1.0;
            expectedBaseQuantity = currentDetail.ExpectedBaseQuantity > 0 ? currentDetail.ExpectedBaseQuantity : (expectedQuantity * itemReduce);
            // Clears all form state left from the previous detail before showing the new one.
            resolvedLocationId = 0;
            locationReady = false;
            autoAdvanceHandled = false;
            productValidated = false;
            currentPlacedBaseQuantity = 0.0;
            currentPlacedQuantity = 0.0;

            if (etLocationCode != null) etLocationCode.setText("");
            if (etProductRef != null) etProductRef.setText("");
            if (layoutProductPreview != null) layoutProductPreview.setVisibility(View.VISIBLE);
            if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.VISIBLE);
            if (cardLocation != null) {
                // Restores the full 16 dp padding on the location card, turned into pixels with
                // the screen density. applyResolvedLocation shrinks it to 11 dp.
                int padPx = Math.round(16 * getResources().getDisplayMetrics().density);
                cardLocation.setPadding(padPx, padPx, padPx, padPx);
            }
            if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.GONE);
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);

            // Starts the local counters from the executions already saved, so a partly placed
            // detail goes on from where it stopped.
            if (currentDetail.Executions != null) {
                for (V5TaskExecution ex : currentDetail.Executions) {
                    if ("PLACEMENT".equalsIgnoreCase(ex.StepType)) {
                        currentPlacedBaseQuantity += (ex.ProcessedQuantity * itemReduce);
                    }
                }
            }
            currentPlacedQuantity = currentPlacedBaseQuantity / itemReduce;

            int totalCount = details.size();
            // The position is the number of completed details plus one, not the list index. With
            // three details where the first and third are done, it shows 2 of 3.
            int currentItem = completedCount + 1;

            tvToolbarTitle.setText("📦 FASE 2: Acomodo");
            boolean isPallet = PalletQrHelper.isPalletDetail(currentDetail);
            if (tvToolbarSubtitle != null) {
                tvToolbarSubtitle.setText(isPallet ? ("Tarea #" + taskId + ": Palet " + currentItem + " de " + totalCount) : ("Tarea #" + taskId + ": " + currentItem + " de " + totalCount));
            }
            if (tvProductName != null) tvProductName.setText(productName);
            if (tvProductSku != null) {
                tvProductSku.setText(productReference);
                tvProductSku.setTextColor(Color.parseColor("#64748B"));
            }
            if (tvPreviewProductInfo != null) {
                tvPreviewProductInfo.setText(isPallet ? ("🏷️ " + currentDetail.LpnCode + "\n" + productReference + " · " + productName) : productName);
            }
            if (tvPreviewQtyRequired != null) {
                tvPreviewQtyRequired.setText((isPallet ? "A ubicar: " : "A colocar: ") + formatRequiredDisplay(expectedQuantity, itemUnit, itemReduce, expectedBaseQuantity));
            }

            bindPalletBanner(currentDetail);

            if (tvUnitBadge != null) {
                if (itemReduce > 1.0) {
                    tvUnitBadge.setVisibility(View.VISIBLE);
                    tvUnitBadge.setText(itemUnit);
                } else {
                    tvUnitBadge.setVisibility(View.GONE);
                }
            }
            if (tvLocationBadge != null) {
                tvLocationBadge.setText("⭐ Sugerida");
                tvLocationBadge.setTextColor(Color.parseColor("#3B82F6"));
            }

            tvRecommendedLocation.setText((recommendedLocationName != null && !recommendedLocationName.isEmpty()) ? recommendedLocationName : "SIN DEFINIR");

            // Phase 2: apply the phase color to the location, progress bar and confirm button
            int phase2Color = getResources().getColor(R.color.putaway_phase2_primary, getTheme());
            tvRecommendedLocation.setTextColor(phase2Color);
            if (progressBar != null) {
                progressBar.setIndicatorColor(phase2Color);
            }
            if (btnConfirm != null) {
                btnConfirm.setBackgroundTintList(ColorStateList.valueOf(phase2Color));
            }
            if (cardLocation != null) {
                cardLocation.setBackgroundResource(R.drawable.putaway_location_phase2_bg);
            }

            // This sets the text first and then resolves the location details in the background.
            // updateValidationUI comes last so it sees the counters that were just reset.
            loadLocationInfo();
            updateOverallTaskProgress();
            etLocationCode.requestFocus();
            updateValidationUI();

        }, () -> {
            Repository.hideProgressDialog();
            finish();
        });
    }

    /**
     * Task-wide progress in base units. It is computed only from the executions in
     * V5TaskApi.taskDetails, not from this form's local counters. The percent is truncated and
     * capped at 100. For example, 30 of 40 gives 75%.
     */
    private void updateOverallTaskProgress() {
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) return;
        double totalExpectedSum = 0.0;
        double totalPlacedSum = 0.0;
        for (V5TaskDetail d : details) {
            double expBase = d.ExpectedBaseQuantity > 0 ? d.ExpectedBaseQuantity : (d.ExpectedQuantity * (d.ItemReduce > 0 ? d.ItemReduce : 1.0));
            totalExpectedSum += expBase;
            double placedBase = 0.0;
            double reduce = d.ItemReduce > 0 ? d.ItemReduce : 1.0;
            if (d.Executions != null) {
                for (V5TaskExecution ex : d.Executions) {
                    if ("PLACEMENT".equalsIgnoreCase(ex.StepType)) {
                        placedBase += (ex.ProcessedQuantity * reduce);
                    }
                }
            }
            totalPlacedSum += placedBase;
        }
        int percent = totalExpectedSum > 0 ? (int) ((totalPlacedSum / totalExpectedSum) * 100) : 0;
        if (percent > 100) percent = 100;
        if (tvTaskProgressTitle != null) {
            tvTaskProgressTitle.setText("📊 Progreso: " + (int)totalPlacedSum + " / " + (int)totalExpectedSum + " UND (" + percent + "%)");
        }
        if (pbTaskGlobalProgress != null) {
            pbTaskGlobalProgress.setMax(100);
            pbTaskGlobalProgress.setProgress(percent);
        }
    }

    /**
     * Builds a spoken-style direction from whichever aisle, shelf, level and position codes are
     * present, skipping empty ones. A null location gives a generic prompt to scan the
     * destination.
     */
    private String FormatLocationDescription(V5PutAwayLocation loc) {
        if (loc == null) return "Escanee la ubicación destino recomendada.";
        StringBuilder sb = new StringBuilder();
        sb.append("🗣️ Dirígete ");
        boolean hasPasillo = loc.AisleCode != null && !loc.AisleCode.isEmpty();
        boolean hasEstante = loc.ShelfCode != null && !loc.ShelfCode.isEmpty();
        boolean hasNivel = loc.LevelCode != null && !loc.LevelCode.isEmpty();
        boolean hasPosicion = loc.PositionCode != null && !loc.PositionCode.isEmpty();
        if (hasPasillo) sb.append("al pasillo ").append(loc.AisleCode);
        if (hasEstante) {
            if (hasPasillo) sb.append(", busca el estante ");
            else sb.append("al estante ");
            sb.append(loc.ShelfCode);
        }
        if (hasNivel) sb.append(" en el nivel ").append(loc.LevelCode);
        if (hasPosicion) sb.append(", posición ").append(loc.PositionCode);
        sb.append(".");
        return sb.toString();
    }

    /**
     * Looks up the suggested location for its aisle, shelf, level and position labels. It queries
     * by name when a real name exists, otherwise by the id as text, and otherwise does nothing. No
     * error callback is passed, so a failed lookup leaves the labels unchanged.
     */
    private void loadLocationInfo() {
        String query = null;
        if (recommendedLocationName != null && !recommendedLocationName.isEmpty() && !"SIN DEFINIR".equalsIgnoreCase(recommendedLocationName)) {
            query = recommendedLocationName;
        } else if (recommendedLocationId > 0) {
            query = String.valueOf(recommendedLocationId);
        }
        if (query == null) return;
        V5TaskApi.ScanLocation(companyCode, warehouseCode, query, () -> {
            V5PutAwayLocation loc = V5TaskApi.scannedLocation;
            if (loc != null) {
                String desc = FormatLocationDescription(loc);
                if (tvLocationDescription != null) tvLocationDescription.setText(desc);
                if (tvAisle != null) tvAisle.setText("P: " + (loc.AisleCode != null ? loc.AisleCode : "-"));
                if (tvShelf != null) tvShelf.setText("E: " + (loc.ShelfCode != null ? loc.ShelfCode : "-"));
                if (tvLevel != null) tvLevel.setText("N: " + (loc.LevelCode != null ? loc.LevelCode : "-"));
                if (tvPosition != null) tvPosition.setText("pos: " + (loc.PositionCode != null ? loc.PositionCode : "-"));
                // Shows the looked-up code in place of the placeholder only when no real
                // recommended name was given.
                if (recommendedLocationName == null || recommendedLocationName.isEmpty() || "SIN DEFINIR".equalsIgnoreCase(recommendedLocationName)) {
                    tvRecommendedLocation.setText(loc.Code);
                }
            }
        }, null);
    }

    private void setupListeners() {
        etLocationCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Handles scanners that end the text with a newline. The setText below fires this
                // watcher again, and the scannerHandled flag stops that second call from resolving
                // the code twice.
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etLocationCode.setText(clean);
                    if (!clean.isEmpty()) resolveDestinationLocation(clean);
                    scannerHandled = false;
                }
            }
        });
        // Enter on a hardware key also resolves the location. The flag keeps it from running while
        // a watcher is already handling a scan.
        etLocationCode.setOnKeyListener((v, keyCode, event) -> {
            if (!scannerHandled && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                resolveDestinationLocation(etLocationCode.getText().toString().trim());
                scannerHandled = false;
                return true;
            }
            return false;
        });
        etLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            // IME_ACTION_UNSPECIFIED is accepted too, so keyboards that send no specific action
            // still submit the code.
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                resolveDestinationLocation(etLocationCode.getText().toString().trim());
                return true;
            }
            return false;
        });

        Button btnValidateLocation = findViewById(R.id.btnValidateLocation);
        if (btnValidateLocation != null) {
            btnValidateLocation.setOnClickListener(v -> resolveDestinationLocation(etLocationCode.getText().toString().trim()));
        }

        // Same three input paths as the location field, all leading to validateProduct, which also
        // refuses new input while isProcessingScan is set.
        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etProductRef.setText(clean);
                    if (!clean.isEmpty()) validateProduct(clean);
                    scannerHandled = false;
                }
            }
        });
        etProductRef.setOnKeyListener((v, keyCode, event) -> {
            if (!scannerHandled && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                validateProduct(etProductRef.getText().toString().trim());
                scannerHandled = false;
                return true;
            }
            return false;
        });
        etProductRef.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                validateProduct(etProductRef.getText().toString().trim());
                return true;
            }
            return false;
        });

        Button btnScanProduct = findViewById(R.id.btnScanProduct);
        if (btnScanProduct != null) {
            btnScanProduct.setOnClickListener(v -> validateProduct(etProductRef.getText().toString().trim()));
        }

        if (btnConfirm != null) {
            btnConfirm.setText("CONFIRMAR Y GUARDAR");
            // processPlacement sends nothing itself. Units are already sent scan by scan, so the
            // button only resets the form and loads the next detail. updateValidationUI enables it
            // only once a location is set and something has been placed.
            btnConfirm.setOnClickListener(v -> processPlacement());
        }

        if (btnApplyQuantity != null) {
            btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        }

        if (etQuantity != null) {
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Resolves a scanned location through the API. Empty input is ignored. A location that is not
     * found, or a network error, clears the field and puts focus back on it after the alert.
     */
    private void resolveDestinationLocation(String code) {
        if (code.isEmpty()) return;
        Repository.showProgressDialog("Validando...", "Verificando Ubicación Destino.");
        V5TaskApi.ScanLocation(companyCode, warehouseCode, code, () -> {
            Repository.hideProgressDialog();
            V5PutAwayLocation loc = V5TaskApi.scannedLocation;
            if (loc != null) {
                boolean isRecommended = false;
                // Compares by code, ignoring case and spaces, when a real recommended name exists.
                // Otherwise it compares by id.
                if (recommendedLocationName != null && !recommendedLocationName.isEmpty() && !"SIN DEFINIR".equalsIgnoreCase(recommendedLocationName)) {
                    isRecommended = loc.Code != null && loc.Code.trim().equalsIgnoreCase(recommendedLocationName.trim());
                } else if (recommendedLocationId > 0) {
                    isRecommended = loc.Id == recommendedLocationId;
                }

                // The confirmation dialog appears only when a real recommended name exists and
                // differs from the scan. In every other case the scanned location is applied
                // directly, with the suggested badge. The dialog cannot be cancelled, so the
                // operator must choose one of the two buttons.
                if (!isRecommended && recommendedLocationName != null && !recommendedLocationName.isEmpty() && !"SIN DEFINIR".equalsIgnoreCase(recommendedLocationName)) {
                    new AlertDialog.Builder(this)
                            .setTitle("¿Ubicar en otra estantería?")
                            .setMessage("Ubicación recomendada: " + recommendedLocationName + "\nUbicación escaneada: " + loc.Code + "\n\n¿Desea colocar el producto en esta estantería alternativa?")
                            .setPositiveButton("Confirmar Reubicación", (dialog, which) -> applyResolvedLocation(loc, false))
                            .setNegativeButton("Reintentar Sugerida", (dialog, which) -> {
                                if (etLocationCode != null) {
                                    etLocationCode.setText("");
                                    etLocationCode.requestFocus();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    applyResolvedLocation(loc, true);
                }
            } else {
                if (etLocationCode != null) etLocationCode.setText("");
                ShowDialog.Alert("Ubicación No Encontrada", "La ubicación '" + code + "' no existe o es inválida.", true, () -> {
                    if (etLocationCode != null) etLocationCode.requestFocus();
                });
            }
        }, () -> {
            Repository.hideProgressDialog();
            if (etLocationCode != null) etLocationCode.setText("");
            ShowDialog.Alert("Error de Red", "Error de red al validar la ubicación.", true, () -> {
                if (etLocationCode != null) etLocationCode.requestFocus();
            });
        });
    }

    /**
     * Locks in the destination. It stores the id used by sendPlacementExecution, sets
     * locationReady, hides the preview and the location input to make room, and shows the product
     * validation section.
     */
    private void applyResolvedLocation(V5PutAwayLocation loc, boolean isRecommended) {
        resolvedLocationId = loc.Id;
        locationReady = true;
        if (etLocationCode != null) etLocationCode.setText(loc.Code);
        if (tvRecommendedLocation != null) tvRecommendedLocation.setText(loc.Code);
        if (tvLocationDescription != null) tvLocationDescription.setText(loc.Description);

        if (tvLocationBadge != null) {
            if (isRecommended) {
                tvLocationBadge.setText("⭐ Sugerida");
                tvLocationBadge.setTextColor(Color.parseColor("#3B82F6"));
            } else {
                tvLocationBadge.setText("🔄 Alternativa (" + loc.Code + ")");
                tvLocationBadge.setTextColor(Color.parseColor("#D97706"));
            }
        }

        if (layoutProductPreview != null) layoutProductPreview.setVisibility(View.GONE);
        // The location card padding drops to 11 dp once the input row is hidden.
        if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.GONE);
        if (cardLocation != null) {
            int padPx = Math.round(11 * getResources().getDisplayMetrics().density);
            cardLocation.setPadding(padPx, padPx, padPx, padPx);
        }

        if (sectionProductValidation != null) {
            sectionProductValidation.setVisibility(View.VISIBLE);
        }

        bindPalletBanner(currentDetail);
        forceFocusProduct();
        updateValidationUI();
    }

    /**
     * For pallet details it shows the LPN banner, changes the product field hint to a pallet QR
     * prompt and hides manual quantity, because a pallet is placed whole.
     */
    private void bindPalletBanner(V5TaskDetail detail) {
        if (PalletQrHelper.isPalletDetail(detail)) {
            if (layoutPalletBanner != null) layoutPalletBanner.setVisibility(View.VISIBLE);
            if (tvPalletLpnBadge != null) tvPalletLpnBadge.setText("🏷️ PALET: " + detail.LpnCode + " ✓ Destino listo");
            if (tvPalletLotInfo != null) tvPalletLotInfo.setText(PalletQrHelper.formatPalletLotInfo(detail));
            if (etProductRef != null) etProductRef.setHint("📷 Escanear QR del Palet...");
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
        } else {
            if (layoutPalletBanner != null) layoutPalletBanner.setVisibility(View.GONE);
            if (etProductRef != null) etProductRef.setHint("📦 Leer Producto...");
        }
    }

    /**
     * Entry point for product or pallet scans. isProcessingScan is set here and cleared on every
     * early exit or in a callback, so only one scan is handled at a time.
     */
    private void validateProduct(String code) {
        if (code.isEmpty() || isProcessingScan) return;
        isProcessingScan = true;

        if (PalletQrHelper.isPalletDetail(currentDetail)) {
            String scannedLpn = PalletQrHelper.extractLpn(code);
            // The LPN taken from the QR must equal the detail's LpnCode, ignoring case. A mismatch
            // clears the field and alerts.
            if (!scannedLpn.equalsIgnoreCase(currentDetail.LpnCode.trim())) {
                isProcessingScan = false;
                if (etProductRef != null) etProductRef.setText("");
                ShowDialog.Alert("¡Palet Incorrecto!", "Se esperaba el palet: " + currentDetail.LpnCode + "\nCódigo leído: " + scannedLpn, true, this::forceFocusProduct);
                return;
            }
            if (etProductRef != null) etProductRef.setText("");
            // If nothing is left to place, the scan is ignored apart from a UI refresh.
            double remainingBase = Math.max(0.0, expectedBaseQuantity - currentPlacedBaseQuantity);
            if (remainingBase <= 0.0001) {
                isProcessingScan = false;
                updateValidationUI();
                return;
            }
            productValidated = true;
            // A correct pallet places everything left in one request. With expected base 24, 12
            // already placed and reduce 12, the counters jump to 24 and 12/12 = 1.0 commercial
            // unit is sent. If the request fails, sendPlacementExecution subtracts those 12 again.
            currentPlacedBaseQuantity = expectedBaseQuantity;
            currentPlacedQuantity = expectedQuantity;
            if (tvProductSku != null) {
                tvProductSku.setText(productReference + " ✓ Palet LPN Verificado");
                tvProductSku.setTextColor(Color.parseColor("#16A34A"));
            }
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            Sound.notification();
            updateOverallTaskProgress();
            sendPlacementExecution(remainingBase / (itemReduce > 0 ? itemReduce : 1.0));
            return;
        }

        // A local match needs no network. Only unknown codes go to the server.
        ScanMatchResult res = resolveBarcodeScan(code, currentDetail);
        if (res != null && res.isMatch) {
            applyPlacementProductSuccess(res);
            return;
        }

        Repository.showProgressDialog(getString(R.string.please_wait), "Validando producto...");
        V5TaskApi.ValidateProduct(taskId, code, () -> {
            Repository.hideProgressDialog();
            if (etProductRef != null) etProductRef.setText("");
            V5TaskDetail validated = V5TaskApi.validatedDetail;
            if (validated == null) {
                isProcessingScan = false;
                ShowDialog.Alert("Producto No Encontrado", "El código leído '" + code + "' no corresponde a ningún producto.", true, () -> forceFocusProduct());
                return;
            }
            // The server only confirms which product the code belongs to. The amounts are then
            // worked out locally again. If that local check still finds no match, its amounts are
            // zero and applyPlacementProductSuccess falls back to one full package.
            if (productReference != null && productReference.equalsIgnoreCase(validated.ProductReference)) {
                ScanMatchResult apiRes = resolveBarcodeScan(code, currentDetail);
                applyPlacementProductSuccess(apiRes);
            } else {
                isProcessingScan = false;
                String msg = "Se esperaba: " + productReference + "\nCódigo leído: " + (validated.ProductReference != null ? validated.ProductReference : code);
                ShowDialog.Alert("¡Producto Incorrecto!", msg, true, () -> forceFocusProduct());
            }
        }, () -> {
            isProcessingScan = false;
            Repository.hideProgressDialog();
            if (etProductRef != null) etProductRef.setText("");
            ShowDialog.Alert("Error de Red", "Error de red al validar el producto.", true, () -> forceFocusProduct());
        });
    }

    /**
     * The first successful scan for a detail only marks the product as validated and counts
     * nothing. Each later scan adds its units, checked against the expected base, and is sent at
     * once.
     */
    private void applyPlacementProductSuccess(ScanMatchResult scanRes) {
        if (etProductRef != null) etProductRef.setText("");
        if (!productValidated) {
            productValidated = true;
            Sound.notification();
            if (tvProductSku != null) {
                tvProductSku.setText(productReference + " ✓ Verificado");
                tvProductSku.setTextColor(Color.parseColor("#16A34A"));
            }

            Setting setting = Setting.read();
            allowManualQuantity = setting != null && setting.SetQuantityOnClick;
            if (allowManualQuantity) {
                if (sectionQuantity != null) {
                    sectionQuantity.setVisibility(View.VISIBLE);
                    // Fills the field with the pending amount in commercial units. 1.5 is shown as
                    // "1.5" and 2.0 as "2".
                    double pendingBase = Math.max(0.0, expectedBaseQuantity - currentPlacedBaseQuantity);
                    double pendingComm = pendingBase / itemReduce;
                    String pendingStr = (pendingComm == (long) pendingComm) ? String.valueOf((long) pendingComm) : String.valueOf(pendingComm);
                    if (etQuantity != null) {
                        etQuantity.setText(pendingStr);
                        etQuantity.selectAll();
                        etQuantity.setHint("Cantidad (" + itemUnit + ")");
                    }
                }
                Toast.makeText(this, "✓ Producto verificado (" + productReference + "). Confirme cantidad o siga escaneando.", Toast.LENGTH_LONG).show();
            } else {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
                Toast.makeText(this, "✓ Producto verificado (" + productReference + "). Escanee las unidades a colocar.", Toast.LENGTH_SHORT).show();
            }
            forceFocusProduct();
            // No request is made on this branch, so the scan flag is cleared here. On the other
            // branch it stays set until sendPlacementExecution answers.
            isProcessingScan = false;
        } else {
            // A zero or missing base amount falls back to itemReduce, which is one whole package.
            double baseUnitsToAdd = (scanRes != null && scanRes.baseUnitsToAdd > 0) ? scanRes.baseUnitsToAdd : (itemReduce > 0 ? itemReduce : 1.0);
            // Rejects a scan that would go over the expected base by more than 0.0001. For
            // example, with 20 of 24 placed, a 12-unit package is refused.
            if ((currentPlacedBaseQuantity + baseUnitsToAdd) > expectedBaseQuantity + 0.0001) {
                isProcessingScan = false;
                String msg = "La lectura excede la cantidad requerida (" + formatRequiredDisplay(expectedQuantity, itemUnit, itemReduce, expectedBaseQuantity) + ").";
                if (etProductRef != null) etProductRef.setText("");
                ShowDialog.Alert("Cantidad Excedida", msg, true, () -> forceFocusProduct());
                return;
            }
            // Counters are advanced before the request is sent. The failure callback of
            // sendPlacementExecution rolls them back.
            currentPlacedBaseQuantity += baseUnitsToAdd;
            currentPlacedQuantity = currentPlacedBaseQuantity / itemReduce;
            if (etProductRef != null) etProductRef.setText("");
            forceFocusProduct();
            updateOverallTaskProgress();
            // Sent in commercial units. One loose unit with reduce 12 sends about 0.0833.
            double commUnitsToAdd = (scanRes != null && scanRes.commercialUnitsToAdd > 0) ? scanRes.commercialUnitsToAdd : (baseUnitsToAdd / itemReduce);
            sendPlacementExecution(commUnitsToAdd);
        }
    }

    /**
     * Sends one PLACEMENT execution of the given commercial quantity for the current detail. The
     * destination is the scanned location when there is one, otherwise the recommended one. The
     * user alias falls back to the user id as text, and a missing lot or expiry is sent as an
     * empty string.
     */
    private void sendPlacementExecution(double quantity) {
        User user = User.readUser();
        String userAlias = user != null ? user.Nickname : String.valueOf(userId);
        int finalDestLocId = resolvedLocationId > 0 ? resolvedLocationId : recommendedLocationId;
        String lot = (currentDetail != null && currentDetail.LotCode != null) ? currentDetail.LotCode : "";
        String exp = (currentDetail != null && currentDetail.ExpiryDate != null) ? currentDetail.ExpiryDate : "";
        V5TaskApi.ProcessDetail(currentDetail.Id, taskId, productReference, quantity, originLocationId, finalDestLocId, lot, exp, "", "PLACEMENT", companyCode, warehouseCode, userAlias, userId, () -> {
            // Clearing the flag before updateValidationUI lets a now-full detail schedule its
            // auto-advance.
            isProcessingScan = false;
            updateValidationUI();
            Setting setting = Setting.read();
            allowManualQuantity = setting != null && setting.SetQuantityOnClick;
            // For non-pallet details that are still short, the manual section is shown again,
            // filled with the new pending amount.
            if (!PalletQrHelper.isPalletDetail(currentDetail) && allowManualQuantity && currentPlacedBaseQuantity < (expectedBaseQuantity - 0.0001)) {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.VISIBLE);
                double pendingBase = Math.max(0.0, expectedBaseQuantity - currentPlacedBaseQuantity);
                double pendingComm = pendingBase / itemReduce;
                String pendingStr = (pendingComm == (long) pendingComm) ? String.valueOf((long) pendingComm) : String.valueOf(pendingComm);
                if (etQuantity != null) {
                    etQuantity.setText(pendingStr);
                    etQuantity.selectAll();
                }
            } else if (currentPlacedBaseQuantity >= (expectedBaseQuantity - 0.0001)) {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            }
            forceFocusProduct();
        }, () -> {
            isProcessingScan = false;
            // Undoes the optimistic increase by quantity times itemReduce, never going below zero.
            // Here quantity is in commercial units, the same as what was sent.
            currentPlacedBaseQuantity = Math.max(0.0, currentPlacedBaseQuantity - (quantity * itemReduce));
            currentPlacedQuantity = currentPlacedBaseQuantity / itemReduce;
            updateValidationUI();
            forceFocusProduct();
        });
    }

    /**
     * Adds a typed commercial quantity. A location and a validated product must come first. Empty,
     * non-numeric, zero or negative input is refused with a toast, and so is an amount beyond what
     * is pending.
     */
    private void applyManualQuantity() {
        if (!locationReady) {
            Toast.makeText(this, "Por favor verifique primero la Ubicación de Destino.", Toast.LENGTH_LONG).show();
            if (etLocationCode != null) etLocationCode.requestFocus();
            return;
        }
        if (!productValidated || currentDetail == null) {
            Toast.makeText(this, "Escanee y valide primero el producto físico a colocar.", Toast.LENGTH_SHORT).show();
            forceFocusProduct();
            return;
        }
        String qStr = etQuantity != null ? etQuantity.getText().toString().trim() : "";
        if (qStr.isEmpty()) {
            Toast.makeText(this, "Digite la cantidad a ubicar.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            double qty = Double.parseDouble(qStr);
            if (qty <= 0) {
                Toast.makeText(this, "La cantidad debe ser mayor a cero.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The typed amount is in commercial units. With 2 and reduce 12 it adds 24 base units.
            // With 12 already placed out of 24, this is refused as over the pending 12.
            double baseQtyToAdd = qty * itemReduce;
            if ((currentPlacedBaseQuantity + baseQtyToAdd) > (expectedBaseQuantity + 0.0001)) {
                Sound.notification();
                double pendingBase = Math.max(0.0, expectedBaseQuantity - currentPlacedBaseQuantity);
                double pendingComm = pendingBase / itemReduce;
                Toast.makeText(this, "La cantidad ingresada (" + (int)qty + " " + itemUnit + ") excede el pendiente (" + formatRequiredDisplay(pendingComm, itemUnit, itemReduce, pendingBase) + ").", Toast.LENGTH_LONG).show();
                return;
            }
            currentPlacedBaseQuantity += baseQtyToAdd;
            currentPlacedQuantity = currentPlacedBaseQuantity / itemReduce;
            Sound.notification();
            updateOverallTaskProgress();
            // This runs before the request is sent. While the request is pending the auto-advance
            // is not scheduled; the success callback schedules it.
            isProcessingScan = true;
            updateValidationUI();
            // Fills the field with what is left, or hides the section once nothing is pending.
            double pendingBase = Math.max(0.0, expectedBaseQuantity - currentPlacedBaseQuantity);
            if (pendingBase > 0.0001 && allowManualQuantity) {
                double pendingComm = pendingBase / itemReduce;
                String pendingStr = (pendingComm == (long) pendingComm) ? String.valueOf((long) pendingComm) : String.valueOf(pendingComm);
                if (etQuantity != null) {
                    etQuantity.setText(pendingStr);
                    etQuantity.selectAll();
                }
            } else {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
                if (etQuantity != null) etQuantity.setText("");
            }
            sendPlacementExecution(qty);
            forceFocusProduct();
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Cantidad no válida.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the detail's progress labels and bar from the local counters. It enables the
     * confirm button only when a location is set and something is placed, and may schedule the
     * auto-advance.
     */
    private void updateValidationUI() {
        if (tvValidatedQuantity != null) tvValidatedQuantity.setText("Acomodados: " + formatProgressDisplay(currentPlacedQuantity, expectedQuantity, itemUnit, itemReduce, currentPlacedBaseQuantity, expectedBaseQuantity));
        if (tvProgressLabel != null) tvProgressLabel.setText(formatProgressDisplay(currentPlacedQuantity, expectedQuantity, itemUnit, itemReduce, currentPlacedBaseQuantity, expectedBaseQuantity));
        // Integer percent of base units, truncated. For example, 12 of 24 gives 50.
        int progress = expectedBaseQuantity > 0 ? (int) ((currentPlacedBaseQuantity * 100) / expectedBaseQuantity) : 0;
        if (progressBar != null) progressBar.setProgress(progress);
        boolean ready = locationReady && (currentPlacedBaseQuantity > 0);
        if (btnConfirm != null) {
            btnConfirm.setEnabled(ready);
            btnConfirm.setAlpha(ready ? 1.0f : 0.5f);
        }
        if (currentPlacedBaseQuantity >= (expectedBaseQuantity - 0.0001)) {
            if (tvValidatedQuantity != null) tvValidatedQuantity.setTextColor(getResources().getColor(R.color.putaway_success, getTheme()));
            // Completion advances on its own only once a location is set and no placement request
            // is pending. autoAdvanceHandled keeps it to a single scheduled advance per detail;
            // loadTaskPlacementState clears it.
            if (locationReady && !autoAdvanceHandled && !isProcessingScan) {
                autoAdvanceHandled = true;
                Toast.makeText(this, "¡Acomodo completado! Guardando y avanzando automáticamente...", Toast.LENGTH_SHORT).show();
                // processPlacement runs 350 ms later on the main looper, after the completion
                // toast appears.
                new Handler(Looper.getMainLooper()).postDelayed(this::processPlacement, 350);
            }
        } else {
            if (tvValidatedQuantity != null) tvValidatedQuantity.setTextColor(getResources().getColor(R.color.putaway_pending, getTheme()));
        }
    }

    /**
     * Resets the location and counters, then reloads. loadTaskPlacementState picks the next
     * unfinished detail from fresh server data, or finishes the activity when all are done.
     */
    private void processPlacement() {
        Toast.makeText(this, "¡Producto acomodado exitosamente!", Toast.LENGTH_SHORT).show();
        currentPlacedBaseQuantity = 0.0;
        currentPlacedQuantity = 0.0;
        resolvedLocationId = 0;
        locationReady = false;
        loadTaskPlacementState();
    }
}
