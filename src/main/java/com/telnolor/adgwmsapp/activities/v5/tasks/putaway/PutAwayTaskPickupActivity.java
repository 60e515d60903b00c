/*
 * Runs the dock pickup phase of a put-away task: the operator confirms the receiving location,
 * then scans product barcodes, pallet QR codes or typed quantities until each task detail reaches
 * its expected base quantity. onCreate reads item data from the Intent, and loadTaskState fetches
 * settings and details, rebuilding pickedQuantitiesMap from PICKUP executions. Each accepted scan
 * updates local totals first, then sendPickupExecution posts a PICKUP step and rolls the totals
 * back on error. When the active item is complete and no post is outstanding, processPickupConfirm
 * reloads details and reopens this screen for the next item or opens PutAwayTaskPlacementActivity.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.putaway;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import com.telnolor.adgwmsapp.utils.dialog.TaskLockDialogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * =============================================
 * PutAwayTaskPickupActivity - Fase 1: Escaneo en Muelle (Pickup)
 * =============================================
 *
 * Flujo:
 * 1. Escanear la Ubicación Receptora (o iniciar sin QR de origen, según configuración)
 * 2. Escanear el código del producto físico o el QR del palet
 * 3. Ingresar cantidad (si SetQuantityOnClick = true) o seguir escaneando unidades
 * 4. Continuar a Fase 2: Acomodo
 *
 * Fetch Order (en onCreate):
 *   1. GetTaskSettings()   → obtiene PutawayDockAutoConfirm y PutawayStartWithoutQr
 *   2. GetDetails()        → carga detalles + executions existentes
 */
public class PutAwayTaskPickupActivity extends BaseActivity {

    // =============================================
    // PRODUCT SCAN DISPATCHER HELPERS (SCANNER BARCODE MATCH)
    // =============================================
    private static class ScanMatchResult {
        /**
         * Defaults describe a non-match. resolveBarcodeScan overwrites all five fields only when
         * it finds a match, so callers check isMatch before trusting the quantities.
         */
        boolean isMatch = false;
        boolean isPackageUnit = false;
        /**
         * baseUnitsToAdd counts base units (UND) and commercialUnitsToAdd is the same amount in
         * the detail's own unit. For a package of 12, a package scan gives 12 and 1.0, while a
         * single-unit scan gives 1 and about 0.0833.
         */
        double baseUnitsToAdd = 0;
        double commercialUnitsToAdd = 0;
        String unitLabel = "UND";
    }

    /**
     * Requests focus twice: once as soon as the view's queue runs, and again 100 ms later so focus
     * is restored if a dialog dismissal or text update in between took it. The caret goes to the
     * end of any text. Before bindViews has run, etProductRef is null and the call does nothing.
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
     * The commercial quantity is truncated to an int by the cast. When the unit packs more than
     * one base unit, the base count is appended, taken from baseQty if positive, else qty times
     * reduce, rounded. Example: qty 5, unit BOX, reduce 12, baseQty 0 gives "5 BOX (60 UND)", and
     * qty 2.5 would show as "2 BOX (30 UND)".
     */
    private String formatRequiredDisplay(double qty, String unit, double reduce, double baseQty) {
        String u = (unit != null && !unit.isEmpty()) ? unit : "UND";
        if (reduce > 1) {
            int base = (int) Math.round(baseQty > 0 ? baseQty : qty * reduce);
            return (int) qty + " " + u + " (" + base + " UND)";
        }
        return (int) qty + " " + u;
    }

    /**
     * Same rule as formatRequiredDisplay, applied to both sides of the fraction. Example: current
     * 2, total 5, unit BOX, reduce 12, currentBase 24, totalBase 60 gives "2 / 5 BOX (24 / 60
     * UND)". A zero currentBase falls back to current times reduce, which is also 0 when nothing
     * is picked.
     */
    private String formatProgressDisplay(double current, double total, String unit, double reduce, double currentBase, double totalBase) {
        String u = (unit != null && !unit.isEmpty()) ? unit : "UND";
        if (reduce > 1) {
            int curBase = (int) Math.round(currentBase > 0 ? currentBase : current * reduce);
            int totBase = (int) Math.round(totalBase > 0 ? totalBase : total * reduce);
            return (int) current + " / " + (int) total + " " + u + " (" + curBase + " / " + totBase + " UND)";
        }
        return (int) current + " / " + (int) total + " " + u;
    }

    /**
     * Decides whether the scanned code belongs to detail d and how much one scan is worth. It
     * tries three sources in order: the product reference itself, ProductBarcode rows, then the
     * Product table's barcode column. A null or blank scan, a null detail or a detail without a
     * reference returns the default non-match. Exceptions from the local queries in the second and
     * third steps are swallowed, so a failing query just moves on to the next source.
     */
    private ScanMatchResult resolveBarcodeScan(String scannedCode, V5TaskDetail d) {
        ScanMatchResult res = new ScanMatchResult();
        if (scannedCode == null || scannedCode.trim().isEmpty() || d == null || d.ProductReference == null) return res;
        String cleanScan = scannedCode.trim();
        String ref = d.ProductReference.trim();
        // An ItemReduce of zero or less is treated as 1, so the divisions below stay finite and a
        // loose item counts one per scan.
        double reduce = d.ItemReduce > 0 ? d.ItemReduce : 1.0;
        String unit = d.ItemUnit != null && !d.ItemUnit.isEmpty() ? d.ItemUnit : "UND";
        int targetUnitId = d.IdUnit;

        // 1. Exact match with the product reference
        if (cleanScan.equalsIgnoreCase(ref)) {
            // Scanning the reference itself counts as one whole commercial unit. With reduce 12 it
            // adds 12 base units and 1 package labelled with the detail's unit; with reduce 1 it
            // adds 1 and 1 labelled UND.
            res.isMatch = true;
            res.isPackageUnit = reduce > 1;
            res.baseUnitsToAdd = reduce;
            res.commercialUnitsToAdd = 1.0;
            res.unitLabel = reduce > 1 ? unit : "UND";
            return res;
        }

        // 2. Search in the ProductBarcode table
        try {
            // The first query looks up rows by barcode. If none come back, every barcode stored
            // for the reference is loaded instead, and the loop re-compares each one trimmed and
            // case-insensitively against the scan. A row stored with different case or padding can
            // therefore still match.
            List<ProductBarcode> pbList = new Select().from(ProductBarcode.class).where("barcode = ?", cleanScan).execute();
            if (pbList == null || pbList.isEmpty()) {
                pbList = new Select().from(ProductBarcode.class).where("reference = ?", ref).execute();
            }
            if (pbList != null && !pbList.isEmpty()) {
                for (ProductBarcode pb : pbList) {
                    if (pb.Barcode != null && pb.Barcode.trim().equalsIgnoreCase(cleanScan)) {
                        // A barcode row with no reference is accepted for any detail; otherwise
                        // its reference must equal the detail's reference.
                        if (pb.Reference == null || pb.Reference.trim().equalsIgnoreCase(ref)) {
                            res.isMatch = true;
                            // The scan counts as a full package only when the barcode's UnitId
                            // equals the detail's IdUnit and the unit packs more than one base
                            // unit. Otherwise it is a single base unit worth 1/reduce commercial
                            // units, labelled with the row's UnitName. Example with reduce 6: a
                            // package barcode adds 6 base and 1 commercial; any other barcode adds
                            // 1 base and about 0.1667 commercial.
                            if (targetUnitId > 0 && pb.UnitId == targetUnitId && reduce > 1) {
                                res.isPackageUnit = true;
                                res.baseUnitsToAdd = reduce;
                                res.commercialUnitsToAdd = 1.0;
                                res.unitLabel = unit;
                            } else {
                                res.isPackageUnit = false;
                                res.baseUnitsToAdd = 1;
                                res.commercialUnitsToAdd = (reduce > 1) ? (1.0 / reduce) : 1.0;
                                res.unitLabel = (pb.UnitName != null && !pb.UnitName.isEmpty()) ? pb.UnitName : "UND";
                            }
                            return res;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // 3. Fallback to Product table barcode matches
        try {
            // Last resort: the product master's own barcode column. executeSingle yields one row
            // or null, and the row's reference must still equal the detail's reference.
            Product p = new Select().from(Product.class).where("barcode = ?", cleanScan).executeSingle();
            if (p != null && p.Reference != null && p.Reference.trim().equalsIgnoreCase(ref)) {
                res.isMatch = true;
                if (reduce > 1) {
                    boolean hasSpecificBoxBarcode = false;
                    try {
                        // For a packed item, the code checks whether the package unit has its own
                        // barcode. If it does, the product barcode is read as a single base unit;
                        // if not, the product barcode stands for the whole package. Example with
                        // reduce 12: with no package barcode each scan adds 12 base units, and
                        // with one each scan adds 1.
                        ProductBarcode boxPb = new Select().from(ProductBarcode.class).where("reference = ? AND unit_id = ?", ref, targetUnitId).executeSingle();
                        if (boxPb != null && boxPb.Barcode != null && !boxPb.Barcode.trim().isEmpty()) {
                            hasSpecificBoxBarcode = true;
                        }
                    } catch (Exception ignored) {}

                    if (hasSpecificBoxBarcode) {
                        res.isPackageUnit = false;
                        res.baseUnitsToAdd = 1;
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
                    res.baseUnitsToAdd = 1;
                    res.commercialUnitsToAdd = 1.0;
                    res.unitLabel = "UND";
                }
                return res;
            }
        } catch (Exception ignored) {}

        // No source matched, so the result keeps isMatch false and zero quantities.
        return res;
    }

    // =============================================
    // TASK DATA (received from Intent)
    // =============================================
    private int taskId;
    /**
     * These come from the Intent. detailId is later overwritten by whichever detail is preloaded
     * or scanned, and it is the id sendPickupExecution posts against.
     */
    private int detailId;
    private String taskType;
    private String companyCode;
    private String warehouseCode;
    private int userId;

    // Current product task data
    private String productReference;
    private String productName;
    /**
     * expectedQuantity is in the detail's commercial unit (itemUnit). expectedBaseQuantity is the
     * same amount times itemReduce, and onCreate derives it when the Intent leaves it at zero.
     */
    private double expectedQuantity;
    private String idUnit = "";
    private String itemUnit = "UND";
    private double itemReduce = 1.0;
    private double expectedBaseQuantity = 0.0;
    private double processedBaseQuantity = 0.0;
    /**
     * Totals for the active detail only. The base value drives every check, and the commercial
     * value is recomputed by dividing by itemReduce after each change.
     */
    private double currentPickedQuantity = 0.0;
    private double currentPickedBaseQuantity = 0.0;

    /**
     * Expected receiving location. After details load it is replaced by the
     * OriginLocationExpectedId of the last detail that carries one.
     */
    private int originLocationId = 0;
    private String originLocationName;
    private boolean locationReady = false; // Whether location has been scanned
    private boolean scannerHandled = false; // Debounce: prevents duplicate triggers from scanner input
    private boolean autoAdvanceHandled = false; // Guard: prevents double processPickupConfirm() call
    private boolean productValidated = false;
    /**
     * sendPickupExecution uses this id when it is positive and falls back to originLocationId
     * otherwise.
     */
    private int resolvedOriginLocationId = 0; // Stored when location is scanned
    /**
     * Detail id mapped to base units picked. It is seeded from server PICKUP executions and then
     * raised locally before each post, so the progress figures include pickups the server has not
     * yet answered.
     */
    private Map<Integer, Double> pickedQuantitiesMap = new HashMap<>();
    private int currentItem;
    private int totalItems;
    /**
     * Active detail. Its lot and expiry go into each execution, and repeat scans are compared
     * against its Id.
     */
    private V5TaskDetail currentScannedDetail = null;
    /**
     * Set from PalletQrHelper.isPalletTask once details load. When true, validateProduct matches
     * LPN codes instead of product barcodes.
     */
    private boolean taskHasPallets = false;
    /**
     * Set when validateProduct accepts a code and cleared when that scan finishes, either right
     * away or in the ProcessDetail callback. While it is set, further codes are ignored.
     */
    private boolean isProcessingScan = false;
    /**
     * updateValidationUI auto-advances only while this is zero, so the next screen never opens
     * ahead of an outstanding post.
     */
    private int pendingPickups = 0; // Pickups counted locally that the server has not answered yet

    // Settings (local Setting.SetQuantityOnClick)
    private boolean allowManualQuantity;

    // =============================================
    // VIEWS
    // =============================================
    private TextView tvToolbarTitle;
    private TextView tvToolbarSubtitle;
    private TextView tvTaskProgressTitle;
    private LinearProgressIndicator pbTaskGlobalProgress;
    /**
     * Shown only in auto-confirm mode. It holds btnStartPutAway and the item and origin summary in
     * place of the scanning card.
     */
    private View layoutAutoConfirmStart;
    private View cardLocation;
    private Button btnStartPutAway;
    private Button btnStartPickup;
    private TextView tvAutoConfirmItemsCount;
    private TextView tvAutoConfirmOriginInfo;
    private TextView tvProgressLabel;
    private TextView tvProductName;
    private TextView tvProductSku;
    private TextView tvOriginLocationName;
    private TextView tvOriginLocationDescription;
    private TextView tvValidatedQuantity;
    private TextView tvRouteInstructions;
    private View layoutInstructions;

    // Split Location & Product Validation views
    private View layoutLocationInputRow;
    private View layoutPalletBanner;
    private TextView tvPalletLpnBadge;
    private TextView tvPalletLotInfo;
    private TextView tvAisle;
    private TextView tvShelf;
    private TextView tvLevel;
    private TextView tvPosition;
    private TextView tvUnitBadge;
    private TextView tvPreviewProductInfo;
    private TextView tvPreviewQtyRequired;
    private View layoutProductPreview;

    private EditText etOriginLocationCode;
    private EditText etProductRef;
    private EditText etQuantity;
    private LinearLayout sectionProductValidation;
    private LinearLayout sectionQuantity;

    /**
     * progressBar tracks the active item; pbTaskGlobalProgress tracks the whole task in base
     * units.
     */
    private LinearProgressIndicator progressBar;
    private Button btnConfirm;
    private Button btnApplyQuantity;

    // =============================================
    // LIFECYCLE
    // =============================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putaway_task_pickup);

        // Extract task data from Intent
        // The task id may arrive under different keys depending on the caller.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The first positive value among taskId, taskHeaderId, putAwayId and id wins. If all
            // are missing, taskId stays 0, which executeAutoConfirmStart rejects.
            taskId          = extras.getInt("taskId", 0);
            if (taskId <= 0) taskId = extras.getInt("taskHeaderId", 0);
            if (taskId <= 0) taskId = extras.getInt("putAwayId", 0);
            if (taskId <= 0) taskId = extras.getInt("id", 0);
            detailId        = extras.getInt("detailId", 0);
            taskType        = extras.getString("taskType", "PUTAWAY");
            companyCode     = extras.getString("companyCode", "");
            warehouseCode   = extras.getString("warehouseCode", "");
            userId          = extras.getInt("userId", 0);
            // When no user id is passed, the stored user's id is used; if no user is stored
            // either, userId stays 0.
            if (userId <= 0) {
                User u = User.readUser();
                if (u != null) userId = u.UserId;
            }
            productReference       = extras.getString("productReference", "");
            productName            = extras.getString("productName", "");
            expectedQuantity       = extras.getDouble("expectedQuantity", 0);
            idUnit                 = extras.getString("idUnit", "");
            itemUnit               = extras.getString("itemUnit", "UND");
            itemReduce             = extras.getDouble("itemReduce", 1.0);
            expectedBaseQuantity   = extras.getDouble("expectedBaseQuantity", 0);
            processedBaseQuantity  = extras.getDouble("processedBaseQuantity", 0);
            originLocationId   = extras.getInt("originLocationId", 0);
            // "REC" is the fallback name for the receiving location, and resolveOriginLocation
            // treats it as a prefix match.
            originLocationName = extras.getString("originLocationName", "REC");
            boolean prevLocValidated = extras.getBoolean("isLocationValidated", false);
            int prevResolvedOriginId = extras.getInt("resolvedOriginLocationId", 0);
            String prevValidatedLocCode = extras.getString("validatedLocationCode", "");
            // A previous instance of this screen, reopened by loadNextPendingPickup, may already
            // have validated the dock. In that case the scan step is skipped: the resolved id
            // comes from the extra or the expected id, and the validated code replaces the
            // location name.
            if (prevLocValidated) {
                locationReady = true;
                resolvedOriginLocationId = prevResolvedOriginId > 0 ? prevResolvedOriginId : originLocationId;
                if (prevValidatedLocCode != null && !prevValidatedLocCode.trim().isEmpty()) {
                    originLocationName = prevValidatedLocCode.trim();
                }
            }
            // Position counters supplied by the caller, defaulting to item 1 of 1;
            // loadNextPendingPickup passes currentItem + 1 and the detail count.
            currentItem        = extras.getInt("currentItem", 1);
            totalItems         = extras.getInt("totalItems", 1);
        }

        // Normalises values that may be missing from the Intent. Example: expectedQuantity 5 and
        // itemReduce 12 with no base quantity give expectedBaseQuantity 60. With no extras at all,
        // everything stays at its field default and the base quantity becomes 0.
        if (itemReduce <= 0) itemReduce = 1.0;
        if (expectedBaseQuantity <= 0) expectedBaseQuantity = expectedQuantity * itemReduce;

        // Load local settings
        Setting setting = Setting.read();
        // The local SetQuantityOnClick flag is read here and read again on every accepted scan, so
        // a changed setting takes effect without reopening the screen.
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;

        // The order matters. setupListeners dereferences etOriginLocationCode and etProductRef
        // without null checks, so views must be bound first, and loadTaskState goes last because
        // its callbacks write into those views.
        bindViews();
        setupListeners();
        loadTaskState();
    }

    private void bindViews() {
        tvToolbarTitle          = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle       = findViewById(R.id.tvToolbarSubtitle);
        tvTaskProgressTitle     = findViewById(R.id.tvTaskProgressTitle);
        pbTaskGlobalProgress    = findViewById(R.id.pbTaskGlobalProgress);
        layoutAutoConfirmStart  = findViewById(R.id.layoutAutoConfirmStart);
        cardLocation            = findViewById(R.id.cardLocation);
        btnStartPutAway         = findViewById(R.id.btnStartPutAway);
        btnStartPickup          = findViewById(R.id.btnStartPickup);
        tvAutoConfirmItemsCount = findViewById(R.id.tvAutoConfirmItemsCount);
        tvAutoConfirmOriginInfo = findViewById(R.id.tvAutoConfirmOriginInfo);
        tvProgressLabel         = findViewById(R.id.tvProgressLabel);
        tvProductName           = findViewById(R.id.tvProductName);
        tvProductSku            = findViewById(R.id.tvProductSku);
        // The origin name is shown in the view with id tvRecommendedLocation, and its description
        // in tvLocationDescription.
        tvOriginLocationName    = findViewById(R.id.tvRecommendedLocation);
        tvOriginLocationDescription = findViewById(R.id.tvLocationDescription);
        tvValidatedQuantity     = findViewById(R.id.tvValidatedQuantity);
        tvRouteInstructions     = findViewById(R.id.tvRouteInstructions);
        layoutInstructions      = findViewById(R.id.layoutInstructions);

        tvUnitBadge             = findViewById(R.id.tvUnitBadge);
        tvPreviewProductInfo    = findViewById(R.id.tvPreviewProductInfo);
        tvPreviewQtyRequired    = findViewById(R.id.tvPreviewQtyRequired);
        layoutProductPreview    = findViewById(R.id.layoutProductPreview);
        layoutLocationInputRow  = findViewById(R.id.layoutLocationInputRow);

        layoutPalletBanner      = findViewById(R.id.layoutPalletBanner);
        tvPalletLpnBadge        = findViewById(R.id.tvPalletLpnBadge);
        tvPalletLotInfo         = findViewById(R.id.tvPalletLotInfo);

        tvAisle                 = findViewById(R.id.tvAisle);
        tvShelf                 = findViewById(R.id.tvShelf);
        tvLevel                 = findViewById(R.id.tvLevel);
        tvPosition              = findViewById(R.id.tvPosition);

        etOriginLocationCode    = findViewById(R.id.etLocationCode);
        etProductRef            = findViewById(R.id.etProductRef);
        etQuantity              = findViewById(R.id.etQuantity);
        sectionProductValidation = findViewById(R.id.sectionProductValidation);
        sectionQuantity         = findViewById(R.id.sectionQuantity);
        progressBar             = findViewById(R.id.progressBar);
        btnConfirm              = findViewById(R.id.btnConfirm);
        btnApplyQuantity        = findViewById(R.id.btnApplyQuantity); // optional

        // Hide optional inputs initially
        if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);

        // The close button and the back key both go through confirmExitIfNeeded.
        findViewById(R.id.btnClose).setOnClickListener(v -> confirmExitIfNeeded());
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the same confirmation instead of finishing straight away.
        confirmExitIfNeeded();
    }

    private void confirmExitIfNeeded() {
        // A confirmation appears only when the active item has something picked locally; otherwise
        // the screen closes at once. The message reuses formatProgressDisplay, for example "Tiene
        // 2 / 5 BOX (24 / 60 UND) registradas".
        if (currentPickedBaseQuantity > 0 || currentPickedQuantity > 0) {
            new AlertDialog.Builder(this)
                    .setTitle("¿Desea salir de la recolección?")
                    .setMessage("Tiene " + formatProgressDisplay(currentPickedQuantity, expectedQuantity, itemUnit, itemReduce, currentPickedBaseQuantity, expectedBaseQuantity) + " registradas. ¿Está seguro de que desea salir?")
                    .setPositiveButton("Salir", (dialog, which) -> finish())
                    .setNegativeButton("Continuar Recolección", null)
                    .show();
        } else {
            finish();
        }
    }

    // =============================================
    // LOAD DATA: GetSettings → GetTaskDetails
    // =============================================
    /**
     * Orchestrates the API fetch order:
     * 1. GetTaskSettings() — reads PutawayDockAutoConfirm / PutawayStartWithoutQr (only if not loaded yet)
     * 2. GetDetails() — loads current task details + executions
     */
    private void loadTaskState() {
        // Settings are cached in the static V5TaskApi.taskSettings and requested only when not yet
        // loaded and both codes are non-empty. Success and error both continue to
        // fetchDetailsAndRender, so after a failed request the settings stay null and both flags
        // read as false.
        if (V5TaskApi.taskSettings == null && companyCode != null && warehouseCode != null
                && !companyCode.isEmpty() && !warehouseCode.isEmpty()) {

            Repository.showProgressDialog("Cargando...",
                    "Obteniendo configuración y estado de tarea.");

            V5TaskApi.GetTaskSettings(companyCode, warehouseCode,
                    this::fetchDetailsAndRender,
                    this::fetchDetailsAndRender // even on settings error, fetch details
            );
            return;
        }

        fetchDetailsAndRender();
    }

    /**
     * GetDetails fills the static V5TaskApi.taskDetails, and everything below reads from that list
     * rather than from the Intent.
     */
    private void fetchDetailsAndRender() {
        Repository.showProgressDialog("Cargando...", "Obteniendo estado de recogida en muelle.");
        
        V5TaskApi.GetDetails(taskId, () -> {
            Repository.hideProgressDialog();

            List<V5TaskDetail> details = V5TaskApi.taskDetails;

            // Populate pickedQuantitiesMap from executions to enable dynamic pickup tracking
            pickedQuantitiesMap.clear();
            // The server-side picked amount per detail is the sum of its PICKUP executions'
            // ProcessedQuantity times ItemReduce. Example: executions of 2 and 1 boxes at reduce
            // 12 give 36 base units. The map is cleared first, so a reload replaces any local
            // figures.
            double totalExpUnits = 0;
            double totalPickedUnits = 0;
            int targetRecId = 0;
            String targetRecName = "REC";
            if (details != null) {
                for (V5TaskDetail d : details) {
                    double reduce = (d.ItemReduce > 0) ? d.ItemReduce : 1.0;
                    double pickedBase = 0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                pickedBase += (ex.ProcessedQuantity * reduce);
                            }
                        }
                    }
                    pickedQuantitiesMap.put(d.Id, pickedBase);
                    totalPickedUnits += pickedBase;
                    totalExpUnits += (d.ExpectedBaseQuantity > 0) ? d.ExpectedBaseQuantity : (d.ExpectedQuantity * reduce);
                    
                    // When several details carry an expected origin, the last one wins. Its name
                    // is taken only when non-empty, so an id can pair with the "REC" default name.
                    if (d.OriginLocationExpectedId > 0) {
                        targetRecId = d.OriginLocationExpectedId;
                        if (d.OriginLocationExpectedName != null && !d.OriginLocationExpectedName.isEmpty()) {
                            targetRecName = d.OriginLocationExpectedName;
                        }
                    }
                }
            }
            
            // targetRecName starts as "REC" and is only ever set to a non-empty name, so
            // originLocationName always ends up as the details' origin name or "REC".
            if (targetRecId > 0) originLocationId = targetRecId;
            if (targetRecName != null && !targetRecName.isEmpty()) originLocationName = targetRecName;

            taskHasPallets = PalletQrHelper.isPalletTask(details);
            tvToolbarTitle.setText("📥 FASE 1: Recogida (Tarea #" + taskId + ")");

            // Read task settings loaded from the API (default false)
            boolean isAutoConfirmActive = V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.PutawayDockAutoConfirm;
            // Both flags read false when the settings are null.
            boolean isStartWithoutQr = V5TaskApi.taskSettings != null && V5TaskApi.taskSettings.PutawayStartWithoutQr;

            // UI setup depending on Auto-Confirm mode (only if NO pallets, since pallet tasks have physical pallets that must be confirmed on dock)
            if (isAutoConfirmActive && !taskHasPallets) {
                // Active Auto-Confirm: show massive initiation button and origin summary
                if (layoutAutoConfirmStart != null) layoutAutoConfirmStart.setVisibility(View.VISIBLE);
                if (cardLocation != null) cardLocation.setVisibility(View.GONE);
                if (btnStartPickup != null) btnStartPickup.setVisibility(View.GONE);
                if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.GONE);
                if (btnConfirm != null) btnConfirm.setVisibility(View.GONE);
                
                // The count is the number of details plus the total expected base units,
                // truncated. Example: three details expecting 24, 60 and 6 base units show "📦
                // Total ítems: 3 (90 unds)".
                if (tvAutoConfirmItemsCount != null) {
                    int count = (details != null) ? details.size() : 0;
                    tvAutoConfirmItemsCount.setText("📦 Total ítems: " + count + " (" + (int)totalExpUnits + " unds)");
                }
                if (tvAutoConfirmOriginInfo != null) {
                    tvAutoConfirmOriginInfo.setText("📍 Origen: " + targetRecName);
                }
                if (tvToolbarSubtitle != null) {
                    tvToolbarSubtitle.setText("Auto-confirmación de recogida activa.");
                }
            } else {
                // Inactive Auto-Confirm: regular origin scanning or start-without-QR screen
                if (layoutAutoConfirmStart != null) layoutAutoConfirmStart.setVisibility(View.GONE);
                if (cardLocation != null) cardLocation.setVisibility(View.VISIBLE);

                // Pre-populate destination area with the resolved receiving location
                if (tvOriginLocationName != null) {
                    tvOriginLocationName.setText(targetRecName);
                }

                // This branch runs when auto-confirm is off or the task has pallets. The inner
                // test is false only for a pallet task with auto-confirm on, so the origin QR row
                // appears unless start-without-QR is set or that pallet case applies.
                if (!isStartWithoutQr && (!taskHasPallets || !isAutoConfirmActive)) {
                    // Origin QR required: show location scanner row
                    if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.VISIBLE);
                    if (btnStartPickup != null) btnStartPickup.setVisibility(View.GONE);
                    if (etOriginLocationCode != null) etOriginLocationCode.setEnabled(true);

                    // The dock counts as validated if this instance inherited validation through
                    // the Intent or the server already holds any PICKUP quantity for the task.
                    if (!locationReady && !(totalPickedUnits > 0)) {
                        // Location not validated yet
                        if (btnConfirm != null) btnConfirm.setVisibility(View.GONE);
                        updateOriginCardCompactState(null);
                        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.GONE);
                        if (etOriginLocationCode != null) etOriginLocationCode.requestFocus();
                    } else {
                        // Location already validated or pickup already started
                        locationReady = true;
                        if (btnConfirm != null) btnConfirm.setVisibility(View.VISIBLE);
                        
                        // originLocationName was just replaced from the details, so this normally
                        // shows the task's receiving location name.
                        String dispLoc = (originLocationName != null && !originLocationName.isEmpty())
                                ? originLocationName : targetRecName;
                        if (tvOriginLocationName != null) {
                            tvOriginLocationName.setText(dispLoc);
                        }
                        if (etOriginLocationCode != null) {
                            etOriginLocationCode.setText(dispLoc);
                        }
                        updateOriginCardCompactState("✓ Muelle confirmado · Escanee abajo");
                        
                        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
                        forceFocusProduct();
                    }
                } else {
                    // Start without origin QR (or pallet task with auto-confirm): hide location scanner row
                    if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.GONE);
                    if (taskHasPallets && tvToolbarSubtitle != null) {
                        tvToolbarSubtitle.setText("PutAway de Palet LPN · Escanear QR");
                    }

                    // Same readiness rule as the QR branch. Until pickup starts, only the start
                    // button is offered.
                    if (!locationReady && !(totalPickedUnits > 0)) {
                        // Pickup not started yet: wait for the start button
                        if (layoutProductPreview != null) layoutProductPreview.setVisibility(View.GONE);
                        if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.GONE);
                        if (tvOriginLocationDescription != null) {
                            tvOriginLocationDescription.setText("Presione Iniciar Recogida para confirmar la ubicación.");
                            tvOriginLocationDescription.setTextColor(getResources().getColor(R.color.putaway_text_secondary, getTheme()));
                        }
                        if (btnStartPickup != null) btnStartPickup.setVisibility(View.VISIBLE);
                        if (btnConfirm != null) btnConfirm.setVisibility(View.GONE);
                        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.GONE);
                    } else {
                        // Pickup already started: take the task's receiving location as confirmed
                        originLocationId = targetRecId > 0 ? targetRecId : originLocationId;
                        originLocationName = targetRecName;
                        resolvedOriginLocationId = originLocationId;
                        locationReady = true;
                        if (btnStartPickup != null) btnStartPickup.setVisibility(View.GONE);
                        if (btnConfirm != null) btnConfirm.setVisibility(View.VISIBLE);
                        updateOriginCardCompactState("✓ Muelle confirmado · Escanee abajo");
                        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
                        forceFocusProduct();
                    }
                }
            }

            // Update overall task progress bars regardless of mode
            updateOverallTaskProgress();

            // Attempt auto-preloading single pending item
            // If auto-confirm is ON, ONLY attempt auto-preload if there are pallets (so user can scan pallet QR)
            if (taskHasPallets || !isAutoConfirmActive) {
                // Preloading is skipped in auto-confirm mode without pallets, because that mode is
                // driven by the bulk start button. Preloading can also leave this screen and open
                // placement when nothing is pending.
                checkSinglePendingProductAutoPreload();
            }

        }, () -> {
            // On failure only a toast appears. The views keep their bindViews state, with the
            // quantity card hidden and the sections as laid out.
            Repository.hideProgressDialog();
            Toast.makeText(this, "Error de red al cargar detalles.", Toast.LENGTH_SHORT).show();
        });
    }

    private void executeAutoConfirmStart() {
        // Returns early when the lock helper reports that the task is blocked; it shows its own
        // dialog in that case.
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, null)) return;

        if (taskId <= 0) {
            ShowDialog.Error("Error al iniciar PutAway", "Identificador de tarea inválido (ID: " + taskId + ").");
            return;
        }

        // Resolve the user id, falling back to the stored user or 1
        final int finalUserId = (userId > 0) ? userId : ((User.readUser() != null && User.readUser().UserId > 0) ? User.readUser().UserId : 1);
        // finalUserId is the Intent's userId if positive, else the stored user's id if positive,
        // else 1; User.readUser may be called up to three times to decide this.
        Repository.showProgressDialog("Iniciando PutAway...", "Confirmando recogida en muelle y preparando Fase 2...");
        // The server confirms the whole dock pickup at once, with an empty string as the second
        // argument. Success skips per-item scanning entirely and opens placement.
        V5TaskApi.AutoConfirmPutawayDock(taskId, "", finalUserId, new V5TaskApi.SimpleTaskCallback() {
            @Override
            public void onSuccess(String message) {
                Repository.hideProgressDialog();
                Sound.notification();
                Toast.makeText(PutAwayTaskPickupActivity.this,
                        (message != null && !message.isEmpty()) ? message : "¡PutAway iniciado exitosamente!",
                        Toast.LENGTH_SHORT).show();

                // Redirect directly to placement activity
                Intent placementIntent = new Intent(PutAwayTaskPickupActivity.this, PutAwayTaskPlacementActivity.class);
                placementIntent.putExtra("taskId", taskId);
                placementIntent.putExtra("companyCode", companyCode);
                placementIntent.putExtra("warehouseCode", warehouseCode);
                placementIntent.putExtra("userId", finalUserId);
                // With CLEAR_TOP, if a placement activity already exists in the task, the
                // activities above it are removed and that instance receives the Intent.
                placementIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(placementIntent);
                finish();
            }

            @Override
            public void onError(String errorMsg) {
                Repository.hideProgressDialog();
                Sound.notification();
                // On error the screen stays as it is, so the operator can retry with the same
                // button.
                ShowDialog.Error("Error al iniciar PutAway", errorMsg);
            }
        });
    }

    /**
     * Sums expected and picked base units over every detail, with picked amounts taken from
     * pickedQuantitiesMap so that unanswered local pickups count. The percentage is truncated and
     * capped at 100. Example: 37 picked of 90 gives 41%. With no details the previous text is left
     * untouched.
     */
    private void updateOverallTaskProgress() {
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) {
            return;
        }

        double totalExpectedSum = 0;
        double totalPickedSum = 0;
        for (V5TaskDetail d : details) {
            double expBase = (d.ExpectedBaseQuantity > 0) ? d.ExpectedBaseQuantity : (d.ExpectedQuantity * (d.ItemReduce > 0 ? d.ItemReduce : 1.0));
            totalExpectedSum += expBase;
            double picked = pickedQuantitiesMap.containsKey(d.Id) ? pickedQuantitiesMap.get(d.Id) : 0.0;
            totalPickedSum += picked;
        }

        int globalPct = (totalExpectedSum > 0) ? (int) ((totalPickedSum / totalExpectedSum) * 100) : 0;
        if (globalPct > 100) globalPct = 100;
        
        if (tvTaskProgressTitle != null) {
            tvTaskProgressTitle.setText("📊 Progreso: " + (int) totalPickedSum + " / " + (int) totalExpectedSum + " UND (" + globalPct + "%)");
        }
        if (pbTaskGlobalProgress != null) {
            pbTaskGlobalProgress.setMax(100);
            pbTaskGlobalProgress.setProgress(globalPct);
        }
    }

    /**
     * Takes the first detail in list order that is still short of its expected base quantity, and
     * counts how many details are short. That detail becomes the active target, and the screen
     * moves to placement when none are short.
     */
    private void checkSinglePendingProductAutoPreload() {
        List<V5TaskDetail> details = V5TaskApi.taskDetails;
        if (details == null || details.isEmpty()) return;

        V5TaskDetail singlePending = null;
        int pendingCount = 0;
        for (V5TaskDetail d : details) {
            double expBase = (d.ExpectedBaseQuantity > 0) ? d.ExpectedBaseQuantity : (d.ExpectedQuantity * (d.ItemReduce > 0 ? d.ItemReduce : 1.0));
            double picked = pickedQuantitiesMap.containsKey(d.Id) ? pickedQuantitiesMap.get(d.Id) : 0.0;
            // The 0.0001 tolerance absorbs rounding from fractional commercial units. Example:
            // 11.99999 picked of 12 is treated as complete, because it is not below 11.9999.
            if (picked < expBase - 0.0001) {
                pendingCount++;
                if (singlePending == null) {
                    singlePending = d;
                }
            }
        }

        if (singlePending != null) {
            // Configure current product fields to target the first pending item
            currentScannedDetail = singlePending;
            // The detail becomes active, but productValidated is left as it was. The first
            // physical scan of the item therefore still goes through the verify path in
            // applyScannedProductSuccess instead of adding units.
            detailId = singlePending.Id;
            productReference = singlePending.ProductReference;
            productName = singlePending.ProductName;
            expectedQuantity = singlePending.ExpectedQuantity;
            idUnit = String.valueOf(singlePending.IdUnit);
            itemUnit = (singlePending.ItemUnit != null && !singlePending.ItemUnit.isEmpty()) ? singlePending.ItemUnit : "UND";
            itemReduce = (singlePending.ItemReduce > 0) ? singlePending.ItemReduce : 1.0;
            expectedBaseQuantity = (singlePending.ExpectedBaseQuantity > 0) ? singlePending.ExpectedBaseQuantity : (expectedQuantity * itemReduce);
            currentPickedBaseQuantity = pickedQuantitiesMap.containsKey(singlePending.Id) ? pickedQuantitiesMap.get(singlePending.Id) : 0.0;
            // The commercial figure is derived from base units. Example: 30 base at reduce 12
            // gives 2.5.
            currentPickedQuantity = currentPickedBaseQuantity / itemReduce;

            // Show target product texts
            if (tvProductName != null) tvProductName.setText(singlePending.ProductName);
            if (tvProductSku != null) {
                tvProductSku.setText(singlePending.ProductReference);
                tvProductSku.setTextColor(Color.parseColor("#64748B"));
            }

            // Update progress metrics for this product
            if (tvProgressLabel != null) {
                tvProgressLabel.setText(formatProgressDisplay(currentPickedQuantity, expectedQuantity, itemUnit, itemReduce, currentPickedBaseQuantity, expectedBaseQuantity));
            }

            // Preview scanning card
            if (tvPreviewProductInfo != null) {
                // For pallet details the preview leads with the LPN code, since pallets are
                // scanned by their QR code rather than by product barcode.
                if (PalletQrHelper.isPalletDetail(singlePending)) {
                    tvPreviewProductInfo.setText("🏷️ " + singlePending.LpnCode + "\n" + singlePending.ProductReference + " · " + singlePending.ProductName);
                } else {
                    tvPreviewProductInfo.setText(singlePending.ProductName);
                }
            }
            if (tvPreviewQtyRequired != null) {
                tvPreviewQtyRequired.setText("A recoger: " + formatRequiredDisplay(expectedQuantity, itemUnit, itemReduce, expectedBaseQuantity));
            }
            bindPalletBanner(singlePending);
            if (tvUnitBadge != null) {
                if (itemReduce > 1) {
                    tvUnitBadge.setVisibility(View.VISIBLE);
                    tvUnitBadge.setText(itemUnit);
                } else {
                    tvUnitBadge.setVisibility(View.GONE);
                }
            }

            // Update Recogida progress bar metrics
            if (progressBar != null) {
                // The percentage is truncated and not capped here.
                int pickedPct = (expectedBaseQuantity > 0) ? (int) (currentPickedBaseQuantity / expectedBaseQuantity * 100.0) : 0;
                progressBar.setProgress(pickedPct);
            }

            // The subtitle names the single remaining item, or its LPN for a pallet, and otherwise
            // shows how many items are still pending.
            if (pendingCount == 1) {
                // Last remaining product to scan
                if (tvToolbarSubtitle != null) {
                    if (PalletQrHelper.isPalletDetail(singlePending)) {
                        tvToolbarSubtitle.setText("PutAway de Palet LPN · " + singlePending.LpnCode);
                    } else {
                        tvToolbarSubtitle.setText("Último producto pendiente: " + singlePending.ProductReference);
                    }
                }

            } else if (pendingCount > 1) {
                if (tvToolbarSubtitle != null) {
                    tvToolbarSubtitle.setText("Escanee cualquiera de los " + pendingCount + " productos pendientes");
                }
            }

        } else if (pendingCount == 0) {
            // All complete! Move to Fase 2: Ubicacion (Placement Fase 2)
            Toast.makeText(this, "¡Fase 1 completada! Iniciando Fase 2: Acomodo en Racks.", Toast.LENGTH_LONG).show();
            // singlePending is null only when pendingCount is 0, so a task with every detail
            // already picked forwards straight to placement. This happens whenever
            // fetchDetailsAndRender or completeStartPickupWithoutQr runs the preload on such a
            // task.
            Intent placementIntent = new Intent(this, PutAwayTaskPlacementActivity.class);
            placementIntent.putExtra("taskId", taskId);
            placementIntent.putExtra("companyCode", companyCode);
            placementIntent.putExtra("warehouseCode", warehouseCode);
            placementIntent.putExtra("userId", userId);
            placementIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(placementIntent);
            finish();
        }
    }

    // =============================================
    // LISTENERS
    // =============================================
    private void setupListeners() {
        if (btnStartPutAway != null) {
            // Exists only in the auto-confirm layout, hence the null check.
            btnStartPutAway.setOnClickListener(v -> executeAutoConfirmStart());
        }

        // Origin Location scan/input (Pre-preview)
        etOriginLocationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Scanners end a read with a newline, so a newline in the text marks a completed
                // scan. setText re-enters this watcher synchronously; the flag, and the newline
                // being gone, stop that inner call from resolving a second time.
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etOriginLocationCode.setText(clean);
                    if (!clean.isEmpty()) {
                        resolveOriginLocation(clean);
                    }
                    scannerHandled = false;
                }
            }
        });
        etOriginLocationCode.setOnKeyListener((v, keyCode, event) -> {
            // Hardware Enter on key down resolves the typed code and consumes the event.
            if (!scannerHandled && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                resolveOriginLocation(etOriginLocationCode.getText().toString().trim());
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Handle keyboard IME actions
        etOriginLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            // IME_ACTION_UNSPECIFIED has the same value as IME_NULL, which is the actionId
            // reported when Enter comes from a hardware key.
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT ||
                    actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                    actionId == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED) {
                resolveOriginLocation(etOriginLocationCode.getText().toString().trim());
                return true;
            }
            return false;
        });

        // Botón validar manual
        Button btnValidateLocation = findViewById(R.id.btnValidateLocation);
        if (btnValidateLocation != null) {
            // Manual validation of whatever is typed; an empty field is ignored inside
            // resolveOriginLocation.
            btnValidateLocation.setOnClickListener(v -> resolveOriginLocation(etOriginLocationCode.getText().toString().trim()));
        }

        // Botón de inicio de recogida en muelle sin QR de origen
        if (btnStartPickup != null) {
            // Shown only in start-without-QR mode, where it confirms the receiving location
            // without a scan.
            btnStartPickup.setOnClickListener(v -> startPickupWithoutOriginQr());
        }

        // Quick scan or input for Product code
        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Same newline handling as the location field, but the cleaned code goes to
                // validateProduct.
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etProductRef.setText(clean);
                    if (!clean.isEmpty()) {
                        validateProduct(clean);
                    }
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

        // Handle keyboard IME actions for product code
        etProductRef.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts SEARCH, DONE and the hardware-Enter value for the product field.
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH ||
                    actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                    actionId == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED) {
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
            // The button text is fixed here and set again on every updateValidationUI call.
            btnConfirm.setText("CONTINUAR A FASE 2: ACOMODO");
            btnConfirm.setOnClickListener(v -> processPickupConfirm());
        }
        if (btnApplyQuantity != null) {
            // The apply button and the quantity field's DONE, GO, unspecified action or Enter
            // key-down all call applyManualQuantity.
            btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        }
        if (etQuantity != null) {
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                        || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED
                        || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * With a known expected location id, the dock is confirmed locally without a network call.
     * Otherwise the location is looked up by name, falling back to "REC", and the id and code
     * returned by the server are used.
     */
    private void startPickupWithoutOriginQr() {
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, null)) return;

        if (originLocationId > 0) {
            String knownLocationName = (originLocationName != null && !originLocationName.isEmpty())
                    ? originLocationName : "REC";
            completeStartPickupWithoutQr(originLocationId, knownLocationName);
            return;
        }

        String locationName = (originLocationName != null && !originLocationName.trim().isEmpty())
                ? originLocationName.trim() : "REC";
        Repository.showProgressDialog("Iniciando recogida...", "Confirmando muelle de recepción.");

        V5TaskApi.ScanLocation(companyCode, warehouseCode, locationName,
                () -> {
                    Repository.hideProgressDialog();
                    V5PutAwayLocation loc = V5TaskApi.scannedLocation;
                    // The lookup succeeds only with a positive id; anything else keeps the start
                    // button showing and raises an alert.
                    if (loc != null && loc.Id > 0) {
                        completeStartPickupWithoutQr(loc.Id, loc.Code);
                    } else {
                        ShowDialog.Alert("Ubicación No Encontrada",
                                "No se encontró la ubicación receptora '" + locationName + "' en este almacén.",
                                true, null);
                    }
                },
                () -> {
                    Repository.hideProgressDialog();
                    ShowDialog.Alert("Error de Red",
                            "No se pudo confirmar la ubicación receptora.",
                            true, null);
                });
    }

    /**
     * Marks the dock as confirmed and resets productValidated, so the next product scan goes
     * through the verify path. The preload it runs can also leave this screen for placement when
     * nothing is pending.
     */
    private void completeStartPickupWithoutQr(int locId, String locCode) {
        originLocationId = locId;
        resolvedOriginLocationId = locId;
        originLocationName = (locCode != null && !locCode.isEmpty()) ? locCode : "REC";
        locationReady = true;
        productValidated = false;

        // Hide setup stuff
        if (layoutLocationInputRow != null) layoutLocationInputRow.setVisibility(View.GONE);
        if (btnStartPickup != null) btnStartPickup.setVisibility(View.GONE);
        if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);

        // Show confirmed state safely
        if (etOriginLocationCode != null) etOriginLocationCode.setText(originLocationName);
        if (tvOriginLocationName != null) tvOriginLocationName.setText(originLocationName);
        updateOriginCardCompactState("✓ Ubicación Receptora Confirmada · Escanee abajo");
        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
        if (btnConfirm != null) btnConfirm.setVisibility(View.VISIBLE);

        // Prefill the first pending product
        checkSinglePendingProductAutoPreload();
        forceFocusProduct();

        // Refreshes the labels and the confirm button for whichever detail the preload made
        // active.
        updateValidationUI();
    }

    // =============================================
    // TWO-STAGE SCAN: STEP 1 — RESOLVE LOCATION
    // =============================================
    private void resolveOriginLocation(String code) {
        // When the task is blocked, the typed code is cleared and the helper's callback returns
        // focus to the location field.
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, () -> {
            if (etOriginLocationCode != null) etOriginLocationCode.requestFocus();
        })) {
            if (etOriginLocationCode != null) etOriginLocationCode.setText("");
            return;
        }

        // Codes that are empty after trimming are ignored, with no dialog.
        if (code.isEmpty()) return;

        Repository.showProgressDialog("Validando...", "Verificando Ubicación Receptora.");
        V5TaskApi.ScanLocation(
                companyCode,
                warehouseCode,
                code,
                () -> {
                    Repository.hideProgressDialog();
                    V5PutAwayLocation loc = V5TaskApi.scannedLocation;
                    if (loc != null) {
                        // Prevent scanning other storage locations (non-receiving origin)
                        boolean isCorrectOrigin = false;
                        // A scanned location is accepted when its id equals the expected id, or
                        // its code equals the expected name ignoring case. When no id is known and
                        // the name is empty or "REC", any code beginning with REC is also
                        // accepted. Example: expected id 0 and name "REC" accept a scanned
                        // "REC-02".
                        if (originLocationId > 0 && loc.Id == originLocationId) {
                            isCorrectOrigin = true;
                        } else if (originLocationName != null && !originLocationName.isEmpty()
                                && loc.Code.equalsIgnoreCase(originLocationName)) {
                            isCorrectOrigin = true;
                        } else if (originLocationId == 0 && (originLocationName == null || originLocationName.isEmpty() || "REC".equalsIgnoreCase(originLocationName))) {
                            if (loc.Code.equalsIgnoreCase("REC") || loc.Code.toUpperCase().startsWith("REC")) {
                                isCorrectOrigin = true;
                            }
                        }

                        // A wrong location undoes any earlier confirmation: readiness and the
                        // resolved id are cleared and the product section is hidden before the
                        // alert appears.
                        if (!isCorrectOrigin) {
                            String expectedStr = (originLocationName != null && !originLocationName.isEmpty()) ? originLocationName : "REC";
                            locationReady = false;
                            resolvedOriginLocationId = 0;
                            if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.GONE);
                            if (etOriginLocationCode != null) etOriginLocationCode.setText("");
                            updateValidationUI();

                            ShowDialog.Alert("¡Ubicación Incorrecta!", 
                                    "La ubicación leída '" + loc.Code + "' no es la ubicación receptora de la tarea. " +
                                    "Debe escanear la Ubicación Receptora de Origen esperada: " + expectedStr, 
                                    true, 
                                    () -> {
                                        if (etOriginLocationCode != null) etOriginLocationCode.requestFocus();
                                    });
                            return;
                        }

                        // The scanned location's own id is stored, not the expected id, and
                        // productValidated is reset so product scans start from verification.
                        resolvedOriginLocationId = loc.Id;
                        locationReady = true;
                        productValidated = false;

                        // Hide quantity input
                        if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);

                        // Show confirmed location state inside location section safely
                        if (etOriginLocationCode != null) etOriginLocationCode.setText(loc.Code);
                        if (tvOriginLocationName != null) tvOriginLocationName.setText(loc.Code);
                        if (tvOriginLocationDescription != null) tvOriginLocationDescription.setText(
                                loc.Description != null && !loc.Description.isEmpty() ? loc.Description : "Ubicación Receptora Confirmada");

                        // Each coordinate shows "-" when the server leaves it null.
                        if (tvAisle != null) tvAisle.setText("P: " + (loc.AisleCode != null ? loc.AisleCode : "-"));
                        if (tvShelf != null) tvShelf.setText("E: " + (loc.ShelfCode != null ? loc.ShelfCode : "-"));
                        if (tvLevel != null) tvLevel.setText("N: " + (loc.LevelCode != null ? loc.LevelCode : "-"));
                        if (tvPosition != null) tvPosition.setText("pos: " + (loc.PositionCode != null ? loc.PositionCode : "-"));

                        // Show product input verification card and complete button
                        updateOriginCardCompactState("✓ Ubicación Receptora Confirmada · Escanee abajo");
                        if (sectionProductValidation != null) sectionProductValidation.setVisibility(View.VISIBLE);
                        if (btnConfirm != null) btnConfirm.setVisibility(View.VISIBLE);

                        // Focus the product reference textbox immediately
                        forceFocusProduct();
                        updateValidationUI();
                    } else {
                        if (etOriginLocationCode != null) etOriginLocationCode.setText("");
                        ShowDialog.Alert("Ubicación No Encontrada",
                                "La ubicación '" + code + "' no existe o es inválida.",
                                true,
                                () -> {
                                    if (etOriginLocationCode != null) etOriginLocationCode.requestFocus();
                                });
                    }
                },
                () -> {
                    Repository.hideProgressDialog();
                    if (etOriginLocationCode != null) etOriginLocationCode.setText("");
                    ShowDialog.Alert("Error de Red",
                            "Error de red al validar la ubicación.",
                            true,
                            () -> {
                                if (etOriginLocationCode != null) etOriginLocationCode.requestFocus();
                            });
                });
    }

    // =============================================
    // TWO-STAGE SCAN: STEP 2 — VALIDATE PRODUCT
    // =============================================
    private void validateProduct(String code) {
        // When the task is blocked, the scanned text is cleared and the helper's callback
        // refocuses the product field.
        if (TaskLockDialogHelper.checkAndShowInsideTaskBlocked(this, taskId, () -> forceFocusProduct())) {
            if (etProductRef != null) etProductRef.setText("");
            return;
        }

        // Codes arriving while another scan is still being handled are dropped silently.
        if (code.isEmpty() || isProcessingScan) return;
        isProcessingScan = true;

        List<V5TaskDetail> details = V5TaskApi.taskDetails;

        // ── CASE 1: PALLET TASK ────────────────────────────────────────────────
        if (taskHasPallets) {
            // The LPN is extracted from the QR payload by PalletQrHelper and compared trimmed and
            // case-insensitively with each pallet detail's LpnCode. A detail still short of its
            // quantity is preferred.
            String scannedLpn = PalletQrHelper.extractLpn(code);
            V5TaskDetail matchedPallet = null;

            if (details != null) {
                for (V5TaskDetail d : details) {
                    if (PalletQrHelper.isPalletDetail(d)
                            && d.LpnCode.trim().equalsIgnoreCase(scannedLpn)) {
                        double expBase = d.ExpectedBaseQuantity > 0 ? d.ExpectedBaseQuantity
                                : d.ExpectedQuantity * (d.ItemReduce > 0 ? d.ItemReduce : 1.0);
                        double alreadyPickedBase = pickedQuantitiesMap.containsKey(d.Id)
                                ? pickedQuantitiesMap.get(d.Id) : 0.0;
                        if (alreadyPickedBase < expBase - 0.0001) {
                            matchedPallet = d;
                            break;
                        }
                        // A fully picked match is kept only as a fallback. Example: if two details
                        // share the LPN and the first is complete, the second is chosen; if both
                        // are complete, the first is kept and applyPalletPickupSuccess just
                        // refreshes the view.
                        if (matchedPallet == null) matchedPallet = d; // keep even if fully picked
                    }
                }
            }

            if (matchedPallet != null) {
                applyPalletPickupSuccess(matchedPallet);
                // isProcessingScan is set to false within applyPalletPickupSuccess or its callback
            } else {
                isProcessingScan = false;
                if (etProductRef != null) etProductRef.setText("");
                // The alert names the active detail's LPN when it is a pallet, or a generic label
                // otherwise.
                String expectedLpn = (currentScannedDetail != null && PalletQrHelper.isPalletDetail(currentScannedDetail))
                        ? currentScannedDetail.LpnCode : "LPN de la tarea";
                ShowDialog.Alert("¡Palet Incorrecto!",
                        "Se esperaba el palet: " + expectedLpn + "\nCódigo leído: " + scannedLpn,
                        true, this::forceFocusProduct);
            }
            // Pallet tasks never fall through to barcode matching.
            return;
        }

        // ── CASE 2: PRODUCT-ONLY TASK ──────────────────────────────────────────
        V5TaskDetail matchedDetail = null;
        // Each detail is tested with resolveBarcodeScan. The first matching detail that is still
        // short wins; otherwise the first matching detail is kept together with its scan result.
        ScanMatchResult bestScanRes = null;
        if (details != null) {
            for (V5TaskDetail d : details) {
                ScanMatchResult res = resolveBarcodeScan(code, d);
                if (res.isMatch) {
                    double expBase = d.ExpectedBaseQuantity > 0 ? d.ExpectedBaseQuantity
                            : d.ExpectedQuantity * (d.ItemReduce > 0 ? d.ItemReduce : 1.0);
                    double alreadyPickedBase = pickedQuantitiesMap.containsKey(d.Id)
                            ? pickedQuantitiesMap.get(d.Id) : 0.0;
                    if (alreadyPickedBase < expBase - 0.0001) {
                        matchedDetail = d;
                        bestScanRes = res;
                        break;
                    }
                    if (matchedDetail == null) {
                        matchedDetail = d;
                        bestScanRes = res;
                    }
                }
            }
        }

        // With no local match, the server resolves the code into V5TaskApi.validatedDetail. That
        // detail is matched against the loaded details by reference only, with the same preference
        // for details still short.
        if (matchedDetail != null && bestScanRes != null && bestScanRes.isMatch) {
            applyScannedProductSuccess(matchedDetail, bestScanRes);
        } else {
            // Unexpected product code — query API for details
            Repository.showProgressDialog(getString(R.string.please_wait), "Validando producto...");
            V5TaskApi.ValidateProduct(
                taskId,
                code,
                () -> {
                    Repository.hideProgressDialog();
                    // The field is cleared in every outcome of the server answer.
                    if (etProductRef != null) etProductRef.setText("");
                    V5TaskDetail validated = V5TaskApi.validatedDetail;
                    if (validated == null) {
                        isProcessingScan = false;
                        ShowDialog.Alert("Producto No Encontrado",
                                "El código leído '" + code + "' no corresponde a ningún producto.",
                                true,
                                () -> forceFocusProduct());
                        return;
                    }

                    // Match the validated product against the task details by reference
                    List<V5TaskDetail> currentList = V5TaskApi.taskDetails;
                    V5TaskDetail apiMatchedDetail = null;
                    if (currentList != null) {
                        for (V5TaskDetail candidate : currentList) {
                            boolean isRefMatch = (validated.ProductReference != null &&
                                    validated.ProductReference.equalsIgnoreCase(candidate.ProductReference));
                            if (isRefMatch) {
                                double expBase = candidate.ExpectedBaseQuantity > 0 ? candidate.ExpectedBaseQuantity
                                        : candidate.ExpectedQuantity * (candidate.ItemReduce > 0 ? candidate.ItemReduce : 1.0);
                                double alreadyPickedBase = pickedQuantitiesMap.containsKey(candidate.Id)
                                        ? pickedQuantitiesMap.get(candidate.Id) : 0.0;
                                if (alreadyPickedBase < expBase - 0.0001) {
                                    apiMatchedDetail = candidate;
                                    break;
                                }
                                if (apiMatchedDetail == null) {
                                    apiMatchedDetail = candidate;
                                }
                            }
                        }
                    }

                    if (apiMatchedDetail == null) {
                        isProcessingScan = false;
                        ShowDialog.Alert("Producto Incorrecto",
                                "El producto leído (" + validated.ProductReference + ") no pertenece a esta tarea de PutAway.",
                                true,
                                () -> forceFocusProduct());
                        return;
                    }

                    // The scan result is recomputed for the chosen detail. If the code still does
                    // not match locally, the result carries zero quantities, and
                    // applyScannedProductSuccess then counts one full commercial unit (ItemReduce
                    // base units).
                    ScanMatchResult apiScanRes = resolveBarcodeScan(code, apiMatchedDetail);
                    applyScannedProductSuccess(apiMatchedDetail, apiScanRes);
                },
                () -> {
                    isProcessingScan = false;
                    Repository.hideProgressDialog();
                    if (etProductRef != null) etProductRef.setText("");
                    ShowDialog.Alert("Error de Red",
                            "Error al validar el producto escaneado.",
                            true,
                            () -> forceFocusProduct());
                });
        }
    }

    /**
     * Handles a matched scan in one of two ways. If this detail is already verified and active,
     * the scan adds units. Otherwise the scan only verifies the detail and makes it active without
     * counting anything. The lock is released at the end of the verify path, or by the
     * ProcessDetail callback when units are posted.
     */
    private void applyScannedProductSuccess(V5TaskDetail matchedDetail, ScanMatchResult scanRes) {
        if (etProductRef != null) etProductRef.setText("");

        double expBase = matchedDetail.ExpectedBaseQuantity > 0 ? matchedDetail.ExpectedBaseQuantity
                : matchedDetail.ExpectedQuantity * (matchedDetail.ItemReduce > 0 ? matchedDetail.ItemReduce : 1.0);
        double alreadyPickedBase = pickedQuantitiesMap.containsKey(matchedDetail.Id)
                ? pickedQuantitiesMap.get(matchedDetail.Id) : 0.0;

        // Falls back to one full commercial unit in base units when the scan result carries no
        // positive amount.
        double baseUnitsToAdd = (scanRes != null && scanRes.baseUnitsToAdd > 0)
                ? scanRes.baseUnitsToAdd
                : (matchedDetail.ItemReduce > 0 ? matchedDetail.ItemReduce : 1.0);

        // A repeat scan of the active, already verified detail counts units; any other scan,
        // including a switch to a different detail, goes to the verify path below.
        if (productValidated && currentScannedDetail != null && currentScannedDetail.Id == matchedDetail.Id) {
            // Over-pick guard. Example: expected 60 with 54 picked; a package scan adding 12
            // reaches 66 and is rejected, while a unit scan adding 1 reaches 55 and is accepted.
            if (alreadyPickedBase + baseUnitsToAdd > expBase + 0.0001) {
                isProcessingScan = false;
                String msg = "La lectura excede la cantidad requerida (" + formatRequiredDisplay(matchedDetail.ExpectedQuantity, matchedDetail.ItemUnit, matchedDetail.ItemReduce, expBase) + ").";
                ShowDialog.Alert("Cantidad Excedida", msg, true, () -> forceFocusProduct());
                return;
            }

            double newPickedBase = alreadyPickedBase + baseUnitsToAdd;
            // The counter goes up before updateValidationUI, so reaching the full quantity here
            // does not auto-advance until the server answers and the callback runs
            // updateValidationUI again.
            pendingPickups++;
            pickedQuantitiesMap.put(matchedDetail.Id, newPickedBase);
            currentPickedBaseQuantity = newPickedBase;
            // itemReduce belongs to the active detail, which has the same Id as the matched detail
            // on this path.
            currentPickedQuantity = newPickedBase / itemReduce;

            Sound.notification();
            updateValidationUI();

            Setting setting = Setting.read();
            allowManualQuantity = setting != null && setting.SetQuantityOnClick;
            // While the item is incomplete and manual entry is enabled, the quantity card is
            // prefilled with the remaining commercial units. Whole numbers drop the decimal, so
            // 4.0 shows as "4" and 2.5 stays "2.5".
            if (allowManualQuantity && currentPickedBaseQuantity < expectedBaseQuantity - 0.0001) {
                if (sectionQuantity != null) {
                    sectionQuantity.setVisibility(View.VISIBLE);
                    double pendingBase = Math.max(0, expectedBaseQuantity - currentPickedBaseQuantity);
                    double pendingComm = pendingBase / itemReduce;
                    String pendingStr = (pendingComm == (long) pendingComm) ? String.valueOf((long) pendingComm) : String.valueOf(pendingComm);
                    if (etQuantity != null) {
                        etQuantity.setText(pendingStr);
                        etQuantity.selectAll();
                        etQuantity.setHint("Restante: " + pendingStr + " " + itemUnit);
                    }
                }
            } else {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            }
            if (etProductRef != null) etProductRef.setText("");
            forceFocusProduct();
            updateOverallTaskProgress();

            // The server receives commercial units. Example: a single-unit scan at reduce 12 sends
            // about 0.0833.
            double commUnitsToAdd = (scanRes != null && scanRes.commercialUnitsToAdd > 0)
                    ? scanRes.commercialUnitsToAdd
                    : (baseUnitsToAdd / itemReduce);
            // Local totals are updated before this call. The error callback releases the scan
            // lock and rolls the local totals back.
            sendPickupExecution(commUnitsToAdd);
            return;
        }

        // Verify path: the matched detail becomes the active target, its current figures are
        // loaded from the map, and nothing is added. The toast tells the operator to scan units or
        // enter a quantity.
        productValidated = true;
        currentScannedDetail = matchedDetail;
        detailId = matchedDetail.Id;
        productReference = matchedDetail.ProductReference;
        productName = matchedDetail.ProductName;
        expectedQuantity = matchedDetail.ExpectedQuantity;
        idUnit = String.valueOf(matchedDetail.IdUnit);
        itemUnit = (matchedDetail.ItemUnit != null && !matchedDetail.ItemUnit.isEmpty()) ? matchedDetail.ItemUnit : "UND";
        itemReduce = (matchedDetail.ItemReduce > 0) ? matchedDetail.ItemReduce : 1.0;
        expectedBaseQuantity = expBase;
        currentPickedBaseQuantity = alreadyPickedBase;
        currentPickedQuantity = alreadyPickedBase / itemReduce;

        Sound.notification();
        if (tvProductName != null) tvProductName.setText(matchedDetail.ProductName);
        if (tvProductSku != null) {
            tvProductSku.setText(matchedDetail.ProductReference + " ✓ Verificado");
            tvProductSku.setTextColor(Color.parseColor("#16A34A"));
        }
        if (tvPreviewProductInfo != null) tvPreviewProductInfo.setText(matchedDetail.ProductName);
        if (tvPreviewQtyRequired != null) tvPreviewQtyRequired.setText("A recoger: " + formatRequiredDisplay(expectedQuantity, itemUnit, itemReduce, expectedBaseQuantity));
        if (tvUnitBadge != null) {
            if (itemReduce > 1) {
                tvUnitBadge.setVisibility(View.VISIBLE);
                tvUnitBadge.setText(itemUnit);
            } else {
                tvUnitBadge.setVisibility(View.GONE);
            }
        }
        updateValidationUI();

        Setting setting = Setting.read();
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;
        // In manual mode the card is prefilled with everything still pending, so confirming it as
        // entered completes the item.
        if (allowManualQuantity) {
            if (sectionQuantity != null) {
                sectionQuantity.setVisibility(View.VISIBLE);
                double pendingBase = Math.max(0, expectedBaseQuantity - currentPickedBaseQuantity);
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
            Toast.makeText(this, "✓ Producto verificado (" + productReference + "). Escanee las unidades a recolectar.", Toast.LENGTH_SHORT).show();
        }
        forceFocusProduct();
        // The verify path makes no network call, so it releases the scan lock itself.
        isProcessingScan = false;
    }

    private void updateOriginCardCompactState(String confirmedMsg) {
        // A null or empty message restores the expanded scanning layout; a message switches to the
        // compact confirmed layout that shows it.
        boolean compact = confirmedMsg != null && !confirmedMsg.isEmpty();

        if (layoutProductPreview != null) {
            layoutProductPreview.setVisibility(compact ? View.GONE : View.VISIBLE);
        }

        if (layoutLocationInputRow != null) {
            layoutLocationInputRow.setVisibility(compact ? View.GONE : View.VISIBLE);
        }

        if (tvOriginLocationDescription != null) {
            tvOriginLocationDescription.setText(compact ? confirmedMsg : "Escanee el código para validar.");
            tvOriginLocationDescription.setTextColor(compact
                    ? Color.parseColor("#16A34A")
                    : getResources().getColor(R.color.putaway_text_secondary, getTheme()));
        }

        if (cardLocation != null) {
            // The padding is 11 dp when compact and 16 dp otherwise, converted to pixels through
            // the display density. Example: density 2.0 gives 22 or 32 px.
            int padPx = Math.round(getResources().getDisplayMetrics().density * (compact ? 11 : 16));
            cardLocation.setPadding(padPx, padPx, padPx, padPx);
        }
    }

    private void bindPalletBanner(V5TaskDetail detail) {
        // Pallet details show the banner with LPN and lot info, change the scan hint to the pallet
        // QR and hide the quantity card, since a pallet is taken whole.
        if (PalletQrHelper.isPalletDetail(detail)) {
            if (layoutPalletBanner != null) layoutPalletBanner.setVisibility(View.VISIBLE);
            if (tvPalletLpnBadge != null) tvPalletLpnBadge.setText("🏷️ PALET REQUERIDO: " + detail.LpnCode);
            if (tvPalletLotInfo != null) tvPalletLotInfo.setText(PalletQrHelper.formatPalletLotInfo(detail));
            if (etProductRef != null) etProductRef.setHint("📷 Escanear QR del Palet...");
            if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
        } else {
            if (layoutPalletBanner != null) layoutPalletBanner.setVisibility(View.GONE);
            if (etProductRef != null) etProductRef.setHint("📦 Leer Producto Recibido...");
        }
    }

    /**
     * One pallet scan picks all of the detail's remaining quantity. If nothing remains, it only
     * refreshes the labels and releases the lock.
     */
    private void applyPalletPickupSuccess(V5TaskDetail matchedPallet) {
        if (etProductRef != null) etProductRef.setText("");
        
        double reduce = (matchedPallet.ItemReduce > 0) ? matchedPallet.ItemReduce : 1.0;
        double expBase = (matchedPallet.ExpectedBaseQuantity > 0)
                ? matchedPallet.ExpectedBaseQuantity : (matchedPallet.ExpectedQuantity * reduce);
        double alreadyPickedBase = pickedQuantitiesMap.containsKey(matchedPallet.Id)
                ? pickedQuantitiesMap.get(matchedPallet.Id) : 0.0;
                
        double remainingBase = Math.max(0, expBase - alreadyPickedBase);
        if (remainingBase <= 0.0001) {
            isProcessingScan = false;
            // Already picked: just refresh the UI
            updateValidationUI();
            return;
        }

        // Pallets: set detail as active, record full required quantity
        productValidated = true;
        currentScannedDetail = matchedPallet;
        detailId = matchedPallet.Id;
        productReference = matchedPallet.ProductReference;
        productName = matchedPallet.ProductName;
        expectedQuantity = matchedPallet.ExpectedQuantity;
        idUnit = String.valueOf(matchedPallet.IdUnit);
        itemUnit = (matchedPallet.ItemUnit != null && !matchedPallet.ItemUnit.isEmpty()) ? matchedPallet.ItemUnit : "UND";
        itemReduce = reduce;
        expectedBaseQuantity = expBase;
        // The map is set to the full expected amount before the post. On error,
        // sendPickupExecution subtracts exactly the remaining amount that was sent, which restores
        // the previous value.
        pickedQuantitiesMap.put(matchedPallet.Id, expBase); // Mark pallet as fully picked immediately in the map
        currentPickedBaseQuantity = expBase;
        currentPickedQuantity = expectedQuantity;

        // Show pallet details
        bindPalletBanner(matchedPallet);

        if (tvProductName != null) tvProductName.setText(productName);
        if (tvProductSku != null) {
            tvProductSku.setText(productReference + " ✓ Palet LPN Verificado");
            tvProductSku.setTextColor(Color.parseColor("#16A34A"));
        }
        if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);

        Sound.notification();
        updateOverallTaskProgress();

        // Pallet quantity is fixed: skip user input and send the remaining quantity directly
        double remainingComm = remainingBase / itemReduce;
        // updateValidationUI is not called on this path, so any auto-advance starts from the
        // ProcessDetail success callback once the counter is back to zero.
        pendingPickups++;
        sendPickupExecution(remainingComm);
    }

    /**
     * detailId and itemReduce are captured at send time, so a failure is rolled back against the
     * detail that was actually sent even if another detail became active in the meantime. The user
     * alias is the stored nickname, or userId as text when no user is stored.
     */
    private void sendPickupExecution(double quantity) {
        User user = User.readUser();
        String userAlias = (user != null ? user.Nickname : String.valueOf(userId));
        final int sentDetailId = detailId;
        final double sentReduce = itemReduce;

        // Lot and expiry come from the active detail and are empty strings when it has none.
        String lot    = (currentScannedDetail != null && currentScannedDetail.LotCode != null)
                        ? currentScannedDetail.LotCode : "";
        String expiry = (currentScannedDetail != null && currentScannedDetail.ExpiryDate != null)
                        ? currentScannedDetail.ExpiryDate : "";

        // The origin is the scanned location id when known, otherwise the expected id. The step
        // type "PICKUP" is the same one fetchDetailsAndRender and loadNextPendingPickup sum up.
        V5TaskApi.ProcessDetail(
            detailId,
            taskId,
            productReference,
            quantity,
            (resolvedOriginLocationId > 0 ? resolvedOriginLocationId : originLocationId),
            0,
            lot,
            expiry,
            "",
            "PICKUP",
            companyCode,
            warehouseCode,
            userAlias,
            userId,
            () -> {
                // Success keeps the local totals as they are. The updateValidationUI call can now
                // trigger auto-advance if this was the last outstanding post.
                isProcessingScan = false;
                pendingPickups--;
                updateValidationUI();
                forceFocusProduct();
            },
            () -> {
                isProcessingScan = false;
                pendingPickups--;
                // Rollback in base units. Example: 1/12 sent at reduce 12 removes 1 base unit from
                // the map, clamped at 0. The active totals change only if the failed detail is
                // still the active one.
                double sentBase = quantity * sentReduce;
                double prevBase = pickedQuantitiesMap.containsKey(sentDetailId) ? pickedQuantitiesMap.get(sentDetailId) : 0.0;
                pickedQuantitiesMap.put(sentDetailId, Math.max(0, prevBase - sentBase));
                if (detailId == sentDetailId) {
                    currentPickedBaseQuantity = Math.max(0, currentPickedBaseQuantity - sentBase);
                    currentPickedQuantity = currentPickedBaseQuantity / itemReduce;
                    updateValidationUI();
                }
                updateOverallTaskProgress();
                forceFocusProduct();
            }
        );
    }

    // =============================================
    // MANUAL QUANTITY (SetQuantityOnClick = true)
    // =============================================
    private void applyManualQuantity() {
        // Checks run in order: the dock must be confirmed, then a product must have been verified
        // by scan, then a positive number must be entered.
        if (!locationReady) {
            Toast.makeText(this, "Por favor verifique primero la Ubicación Receptora.", Toast.LENGTH_LONG).show();
            if (etOriginLocationCode != null) etOriginLocationCode.requestFocus();
            return;
        }

        if (!productValidated || currentScannedDetail == null) {
            ShowDialog.Alert("Producto Requerido",
                    "Debe escanear el código de barras del producto físico al menos una vez para validarlo.",
                    true, () -> forceFocusProduct());
            return;
        }

        String qStr = etQuantity != null ? etQuantity.getText().toString().trim() : "";
        if (qStr.isEmpty()) {
            Toast.makeText(this, "Digite la cantidad a recolectar.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // parseDouble does not accept a comma decimal such as "12,5", so that input reaches
            // the "Cantidad no válida" toast.
            double qty = Double.parseDouble(qStr);

            if (qty <= 0) {
                Toast.makeText(this, "La cantidad debe ser mayor a cero.", Toast.LENGTH_SHORT).show();
                return;
            }

            // The entry is in commercial units. Example: 2 at reduce 12 adds 24 base units.
            double baseQtyToAdd = qty * itemReduce;

            // Client-side quantity protection
            if (currentPickedBaseQuantity + baseQtyToAdd > expectedBaseQuantity + 0.0001) {
                Sound.notification();
                double pendingBase = Math.max(0, expectedBaseQuantity - currentPickedBaseQuantity);
                double pendingComm = pendingBase / itemReduce;
                Toast.makeText(this,
                        "La cantidad ingresada (" + (int) qty + " " + itemUnit + ") excede el pendiente (" + formatRequiredDisplay(pendingComm, itemUnit, itemReduce, pendingBase) + ").",
                        Toast.LENGTH_LONG).show();
                return;
            }

            currentPickedBaseQuantity += baseQtyToAdd;
            currentPickedQuantity = currentPickedBaseQuantity / itemReduce;
            // The map entry for the active detail is overwritten with the new running total.
            pickedQuantitiesMap.put(detailId, currentPickedBaseQuantity);
            // Incremented before updateValidationUI, so completion waits for the server to answer
            // before advancing.
            pendingPickups++;

            Sound.notification();
            updateOverallTaskProgress();
            updateValidationUI();
            if (etQuantity != null) etQuantity.setText("");

            // Update etQuantity to the remaining value, or hide the card when complete
            if (currentPickedBaseQuantity >= expectedBaseQuantity - 0.0001) {
                if (sectionQuantity != null) sectionQuantity.setVisibility(View.GONE);
            } else {
                double pendingBase = Math.max(0, expectedBaseQuantity - currentPickedBaseQuantity);
                double pendingComm = pendingBase / itemReduce;
                String pendingStr = (pendingComm == (long) pendingComm) ? String.valueOf((long) pendingComm) : String.valueOf(pendingComm);
                if (etQuantity != null) {
                    etQuantity.setText(pendingStr);
                    etQuantity.selectAll();
                    etQuantity.setHint("Restante: " + pendingStr + " " + itemUnit);
                }
            }

            // Register execution in API and return focus
            sendPickupExecution(qty);
            forceFocusProduct();
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Cantidad no válida.", Toast.LENGTH_SHORT).show();
        }
    }

    // =============================================
    // UI UPDATE
    // =============================================
    private void updateValidationUI() {
        // Both labels show the active item's progress with the same formatting.
        if (tvValidatedQuantity != null) {
            tvValidatedQuantity.setText("Recogidos: " + formatProgressDisplay(currentPickedQuantity, expectedQuantity, itemUnit, itemReduce, currentPickedBaseQuantity, expectedBaseQuantity));
        }
        if (tvProgressLabel != null) {
            tvProgressLabel.setText(formatProgressDisplay(currentPickedQuantity, expectedQuantity, itemUnit, itemReduce, currentPickedBaseQuantity, expectedBaseQuantity));
        }
        // The percentage is truncated and not capped.
        int progress = (expectedBaseQuantity > 0) ? (int) (currentPickedBaseQuantity * 100.0 / expectedBaseQuantity) : 0;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }

        // Confirming is allowed once anything has been picked for the active item, so a partial
        // pickup can still move on.
        boolean ready = currentPickedBaseQuantity > 0;
        if (btnConfirm != null) {
            btnConfirm.setEnabled(ready);
            btnConfirm.setAlpha(ready ? 1.0f : 0.5f);
            btnConfirm.setText("CONTINUAR A FASE 2: ACOMODO");
        }

        // AUTO-ADVANCE
        if (currentPickedBaseQuantity >= expectedBaseQuantity - 0.0001) {
            if (tvValidatedQuantity != null) tvValidatedQuantity.setTextColor(getResources().getColor(R.color.putaway_success, getTheme()));
            
            if (!autoAdvanceHandled && pendingPickups == 0) {
                autoAdvanceHandled = true;
                Toast.makeText(this, "¡Recogida completada! Avanzando automáticamente...", Toast.LENGTH_SHORT).show();
                // Short delay so the user sees the final quantity before leaving the page
                new Handler(Looper.getMainLooper()).postDelayed(this::processPickupConfirm, 350);
            }
        } else {
            if (tvValidatedQuantity != null) tvValidatedQuantity.setTextColor(getResources().getColor(R.color.putaway_pending, getTheme()));
        }
    }

    /**
     * Stops a manual confirm and an auto-advance from both starting navigation. Only a failed
     * reload clears it.
     */
    private boolean isNavigatingPickup = false;

    /**
     * Reloads the latest details from the server and reopens this activity for the next
     * pending item, or moves on to Phase 2 when everything is picked.
     */
    private void processPickupConfirm() {
        if (isNavigatingPickup) return;
        isNavigatingPickup = true;
        loadNextPendingPickup();
    }

    /**
     * Picked amounts are recomputed from server PICKUP executions only, not from the local map, so
     * only pickups the server has recorded count toward finding the next item.
     */
    private void loadNextPendingPickup() {
        Repository.showProgressDialog("Verificando...", "Buscando siguiente ítem por recoger.");
        V5TaskApi.GetDetails(taskId, () -> {
            Repository.hideProgressDialog();

            List<V5TaskDetail> details = V5TaskApi.taskDetails;
            V5TaskDetail nextToPick = null;

            if (details != null) {
                for (V5TaskDetail d : details) {
                    double reduce = (d.ItemReduce > 0) ? d.ItemReduce : 1.0;
                    double pickedBase = 0;
                    if (d.Executions != null) {
                        for (V5TaskExecution ex : d.Executions) {
                            if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                pickedBase += (ex.ProcessedQuantity * reduce);
                            }
                        }
                    }
                    double expBase = (d.ExpectedBaseQuantity > 0) ? d.ExpectedBaseQuantity : (d.ExpectedQuantity * reduce);
                    // The first detail in list order that is still short becomes the next item.
                    if (pickedBase < expBase - 0.0001) {
                        if (nextToPick == null) {
                            nextToPick = d;
                        }
                    }
                }
            }

            if (nextToPick != null) {
                // Recreate activity with fresh API data for the next item
                Intent intent = new Intent(this, PutAwayTaskPickupActivity.class);
                // The screen reopens as a fresh instance for the next item. The dock validation
                // and the resolved location are passed along, so the new instance skips the
                // location scan.
                intent.putExtra("taskId", taskId);
                intent.putExtra("detailId", nextToPick.Id);
                intent.putExtra("taskType", taskType);
                intent.putExtra("companyCode", companyCode);
                intent.putExtra("warehouseCode", warehouseCode);
                intent.putExtra("userId", userId);
                intent.putExtra("productReference", nextToPick.ProductReference);
                intent.putExtra("productName", nextToPick.ProductName);
                intent.putExtra("expectedQuantity", nextToPick.ExpectedQuantity);
                intent.putExtra("originLocationId", nextToPick.OriginLocationExpectedId);
                intent.putExtra("originLocationName", nextToPick.OriginLocationExpectedName);
                intent.putExtra("idUnit", String.valueOf(nextToPick.IdUnit));
                intent.putExtra("itemUnit", nextToPick.ItemUnit);
                intent.putExtra("itemReduce", nextToPick.ItemReduce);
                intent.putExtra("expectedBaseQuantity", nextToPick.ExpectedBaseQuantity);
                intent.putExtra("processedBaseQuantity", nextToPick.ProcessedBaseQuantity);
                intent.putExtra("lpnCode", nextToPick.LpnCode);
                // PalletId may be null, in which case 0 is passed.
                intent.putExtra("palletId", nextToPick.PalletId != null ? nextToPick.PalletId.intValue() : 0);
                intent.putExtra("lotCode", nextToPick.LotCode);
                intent.putExtra("expiryDate", nextToPick.ExpiryDate);
                intent.putExtra("currentItem", currentItem + 1);
                intent.putExtra("totalItems", details.size());
                intent.putExtra("isLocationValidated", locationReady);
                intent.putExtra("resolvedOriginLocationId", resolvedOriginLocationId);
                // The text currently in the location field becomes the validated code that the
                // next instance shows.
                intent.putExtra("validatedLocationCode", etOriginLocationCode != null ? etOriginLocationCode.getText().toString() : "");

                startActivity(intent);
                finish();
            } else {
                // All complete! Move to Fase 2: Ubicacion (Placement Fase 2)
                Toast.makeText(this, "¡Fase 1 completada! Todos los productos están recogidos. Iniciando Fase 2: Acomodo en Racks.", Toast.LENGTH_LONG).show();
                // Nothing remains on the server side, so the flow moves to placement with the same
                // task context.
                Intent placementIntent = new Intent(this, PutAwayTaskPlacementActivity.class);
                placementIntent.putExtra("taskId", taskId);
                placementIntent.putExtra("companyCode", companyCode);
                placementIntent.putExtra("warehouseCode", warehouseCode);
                placementIntent.putExtra("userId", userId);
                placementIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(placementIntent);
                finish();
            }
        }, () -> {
            // A failed reload clears the navigation guard and closes this screen.
            isNavigatingPickup = false;
            Repository.hideProgressDialog();
            finish();
        });
    }
}
