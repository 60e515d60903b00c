/*
 * Runs a two-step physical inventory count on a handheld: the operator first confirms a warehouse
 * location with the server, then scans or types products, and each count is sent to the server and
 * echoed back as the location total. Session identifiers come from the launching Intent, with
 * locally stored company, warehouse and user records as fallbacks. currentLocation and
 * currentProduct, together with the active count unit fields, are the shared state behind every
 * screen section. A product search needs a validated location, and a count or default-location
 * change needs both. Each server call goes through V5InventoryPhysicalApi with a success and a
 * failure callback, and the callbacks read the result from that class's static fields.
 */
package com.telnolor.adgwmsapp.activities.v5.inventory;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import androidx.cardview.widget.CardView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5InventoryPhysicalApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryAssignLocationPayload;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryCountPayload;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryLocation;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryProduct;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.Locale;

/**
 * V5InventoryPhysicalActivity.java — Pantalla V5 de Conteo Físico de Bodega (Ubicaciones).
 * Flujo en 2 etapas (Ubicación -> Producto), con auto-suma (+1) al reescanear el mismo artículo
 * y manejo de empaques logísticos y factores de conversión.
 */
public class V5InventoryPhysicalActivity extends BaseActivity {

    // Toolbar / Header
    private TextView tvToolbarTitle;
    /**
     * Header views; the subtitle is filled once in bindViews from the session values resolved
     * before it.
     */
    private TextView tvToolbarSubtitle;
    private ImageButton btnClose;

    // Section 1: Location
    private LinearLayout layoutLocationInputSection;
    /**
     * Location step: the input row and the confirmed row are never shown together, and
     * validateLocationCode and unlockLocation swap them.
     */
    private LinearLayout layoutLocationConfirmedRow;
    private TextView tvConfirmedLocationCode;
    private EditText etLocationCode;
    private ImageButton btnValidateLocation;
    private Button btnChangeLocation;
    private LinearLayout layoutLocationDetail;
    private TextView tvLocationDetail;
    private TextView tvLocationDescription;

    // Section 2: Scan Product
    private CardView cardProductSection;
    /**
     * Product step: the whole card stays hidden until a location is validated, and the detail and
     * quantity panels stay hidden until a product is found.
     */
    private EditText etProductBarcode;
    private ImageButton btnSearchProduct;
    private LinearLayout layoutProductDetail;
    private TextView tvProductName;
    private TextView tvProductReference;
    private TextView tvProductUnit;
    private TextView tvCurrentCountedQty;
    private TextView tvBigCountedQty;
    private TextView tvBaseUnitEquivalence;
    private LinearLayout layoutManualQuantity;
    private EditText etQuantity;
    private TextView tvActiveUnitBadge;
    private TextView tvInputUnitSuffix;
    private LinearLayout layoutActiveUnitNotice;
    private Button btnSumManualQuantity;
    private Button btnSetManualQuantity;
    private View dividerPickingFace;
    private LinearLayout layoutPickingFaceContainer;
    private LinearLayout layoutPickingFaceCurrent;
    private LinearLayout layoutPickingFaceOther;
    private TextView tvPickingFaceOtherCode;
    private Button btnChangePickingFace;
    private Button btnAssignPickingFace;
    private CardView cardLastScanStatus;
    private TextView tvLastScanStatus;

    // Estado de Unidad Activa (Maestro - UI)
    private boolean isSecondaryUnitSelected = true;
    /**
     * Active count unit, together with isSecondaryUnitSelected above it; processProductScan sets
     * it from each found product and toggleActiveUnit flips it, and executeSaveCount copies it
     * into every count payload. A factor of 1.0 with id 0 means the base unit, while a factor
     * above 1.0 means a package holding that many base units, for example a factor of 12 with the
     * scanned package's id.
     */
    private double activeCountUnitFactor = 1.0;
    private String activeCountUnitCode = "UND";
    private int activeCountUnitId = 0; // 0 = unidad base

    // Sesión / Identificadores
    private String companyCode = "";
    /**
     * Session identifiers resolved by extractIntentData; each API call in this class sends
     * companyCode, warehouseCode and inventoryCode, and validation, count and assignment calls
     * also send userId.
     */
    private String warehouseCode = "";
    private String warehouseName = "";
    private String inventoryCode = "";
    /**
     * Read only by saveManualQuantity: a value of 1 lets "set exact quantity" accept zero, and any
     * other value rejects it.
     */
    private int partial = 0;
    private int userId = 0;

    // Estado Actual
    private V5PhysicalInventoryLocation currentLocation = null;
    /**
     * Product most recently returned by a search; processProductScan compares its reference with
     * the next result to tell a re-scan from a new item, and count saves and default-location
     * changes act on it.
     */
    private V5PhysicalInventoryProduct currentProduct = null;
    /**
     * Set only after the server accepts a location; processProductScan and saveManualQuantity
     * refuse to run while it is false.
     */
    private boolean locationValidated = false;
    /**
     * True while a product search, or the count save it chains into, is in flight; the product
     * field's scanner listeners ignore input while it is set, so a second scan cannot start an
     * overlapping request.
     */
    private boolean isProcessingScan = false;

    // Escuchadores Hardware Scanner
    private boolean scannerHandled = false;

    /**
     * Order matters here: bindViews builds the subtitle from the session values extractIntentData
     * resolves, and setupListeners dereferences views that bindViews has just looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_inventory_physical);

        extractIntentData();
        bindViews();
        setupListeners();

        // Auto-focus inicial en ubicación
        etLocationCode.requestFocus();
    }

    /**
     * Extrae los datos recibidos en el Intent, con respaldo en los datos guardados localmente.
     */
    private void extractIntentData() {
        // Reads the Intent extras first and falls back to stored records only for an empty
        // company, an empty warehouse code or a userId of zero or less; inventoryCode and partial
        // have no fallback and stay "" and 0 when missing.
        Bundle extras = getIntent().getExtras();

        // Recibir información dinámica del host (puede estar vacía si no se cargó aún desde memoria persistida)
        String receivedCompany = "";
        String receivedWarehouseCode = "";
        String receivedWarehouseName = "";

        // With no extras at all, every received value keeps its empty or zero default, so each
        // fallback below is tried.
        if (extras != null) {
            receivedCompany = extras.getString("companyCode", "");
            receivedWarehouseCode = extras.getString("warehouseCode", "");
            receivedWarehouseName = extras.getString("warehouseName", "");
            inventoryCode = extras.getString("inventoryCode", "");
            partial = extras.getInt("partial", 0);
            userId = extras.getInt("userId", 0);
        }

        // 1. Resolver Compañía (Fallback a la guardada localmente si llega vacía)
        if (receivedCompany.isEmpty()) {
            // If no company is stored either, companyCode stays "", and the warehouse lookup below
            // then uses only the company-less reads.
            Company activeCompany = Company.read();
            if (activeCompany != null) {
                receivedCompany = activeCompany.CompanyCode;
            }
        }
        companyCode = receivedCompany;

        // 2. Resolver Almacén (Fallback a la guardada localmente si llega vacía)
        if (receivedWarehouseCode.isEmpty()) {
            // Warehouse fallback chain: the active warehouse of the resolved company, or the
            // default warehouse when there is no company; then the company's default; then the
            // global default. For example, with company set and no active warehouse cached,
            // readDefault(companyCode) is tried before readDefault().
            Warehouse whCached;
            if (!companyCode.isEmpty()) {
                whCached = Warehouse.readActive(companyCode);
            } else {
                whCached = Warehouse.readDefault();
            }
            if (whCached == null && !companyCode.isEmpty()) {
                whCached = Warehouse.readDefault(companyCode);
            }
            if (whCached == null) {
                whCached = Warehouse.readDefault();
            }
            if (whCached != null) {
                // A cached record with a null code yields "", and its name is used only when no
                // name arrived in the extras.
                receivedWarehouseCode = whCached.WarehouseCode != null ? whCached.WarehouseCode : "";
                if (receivedWarehouseName.isEmpty() && whCached.Name != null) {
                    receivedWarehouseName = whCached.Name;
                }
            }
        }
        // A warehouse name received in the extras is kept only when a warehouse code also arrived;
        // otherwise the name comes from the cached record when one is found.
        warehouseCode = receivedWarehouseCode;
        warehouseName = receivedWarehouseName;

        // 3. Resolver ID de Usuario (Fallback a la guardada localmente si llega en 0)
        if (userId <= 0) {
            // Only a userId of zero or less is replaced; if no stored user exists, userId stays at
            // that value and is sent as is.
            User savedUser = User.readUser();
            if (savedUser != null) {
                userId = savedUser.UserId;
            }
        }
    }

    /**
     * Vincula elementos de UI por su ID.
     */
    private void bindViews() {
        // Toolbar / Header
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle);
        btnClose = findViewById(R.id.btnClose);

        // The name is preferred over the code, and a missing inventory code shows "---"; with an
        // empty name and code the label shows nothing after "Almacén: ".
        String displayWarehouse = !warehouseName.isEmpty() ? warehouseName : warehouseCode;
        String displayInv = (inventoryCode != null && !inventoryCode.isEmpty()) ? inventoryCode : "---";
        tvToolbarSubtitle.setText("Almacén: " + displayWarehouse + " • Inv: #" + displayInv);

        // Sección 1 Ubicación
        layoutLocationInputSection = findViewById(R.id.layoutLocationInputSection);
        layoutLocationConfirmedRow = findViewById(R.id.layoutLocationConfirmedRow);
        tvConfirmedLocationCode = findViewById(R.id.tvConfirmedLocationCode);
        etLocationCode = findViewById(R.id.etLocationCode);
        btnValidateLocation = findViewById(R.id.btnValidateLocation);
        btnChangeLocation = findViewById(R.id.btnChangeLocation);
        layoutLocationDetail = findViewById(R.id.layoutLocationDetail);
        tvLocationDetail = findViewById(R.id.tvLocationDetail);
        tvLocationDescription = findViewById(R.id.tvLocationDescription);

        // Sección 2 Producto
        cardProductSection = findViewById(R.id.cardProductSection);
        etProductBarcode = findViewById(R.id.etProductBarcode);
        btnSearchProduct = findViewById(R.id.btnSearchProduct);
        layoutProductDetail = findViewById(R.id.layoutProductDetail);
        tvProductName = findViewById(R.id.tvProductName);
        tvProductReference = findViewById(R.id.tvProductReference);
        tvProductUnit = findViewById(R.id.tvProductUnit);
        tvCurrentCountedQty = findViewById(R.id.tvCurrentCountedQty);
        tvBigCountedQty = findViewById(R.id.tvBigCountedQty);
        tvBaseUnitEquivalence = findViewById(R.id.tvBaseUnitEquivalence);
        layoutManualQuantity = findViewById(R.id.layoutManualQuantity);
        etQuantity = findViewById(R.id.etQuantity);
        tvActiveUnitBadge = findViewById(R.id.tvActiveUnitBadge);
        tvInputUnitSuffix = findViewById(R.id.tvInputUnitSuffix);
        layoutActiveUnitNotice = findViewById(R.id.layoutActiveUnitNotice);
        btnSumManualQuantity = findViewById(R.id.btnSumManualQuantity);
        btnSetManualQuantity = findViewById(R.id.btnSetManualQuantity);
        dividerPickingFace = findViewById(R.id.dividerPickingFace);
        layoutPickingFaceContainer = findViewById(R.id.layoutPickingFaceContainer);
        layoutPickingFaceCurrent = findViewById(R.id.layoutPickingFaceCurrent);
        layoutPickingFaceOther = findViewById(R.id.layoutPickingFaceOther);
        tvPickingFaceOtherCode = findViewById(R.id.tvPickingFaceOtherCode);
        btnChangePickingFace = findViewById(R.id.btnChangePickingFace);
        btnAssignPickingFace = findViewById(R.id.btnAssignPickingFace);

        // Inicializar estado oculto
        cardProductSection.setVisibility(View.GONE);

        // Estado Último Escaneo
        cardLastScanStatus = findViewById(R.id.cardLastScanStatus);
        tvLastScanStatus = findViewById(R.id.tvLastScanStatus);
    }

    /**
     * Configura los escuchadores y filtros de teclado inteligente del lector.
     */
    private void setupListeners() {
        // Salir
        btnClose.setOnClickListener(v -> confirmExit());

        // Validar ubicación (Botón OK)
        btnValidateLocation.setOnClickListener(v -> validateLocationCode());

        // Cambiar ubicación (Botón en la fila confirmada)
        btnChangeLocation.setOnClickListener(v -> unlockLocation());

        // Escuchar Enter/Tecla desde Scanner en campo Ubicación
        etLocationCode.setOnKeyListener((v, keyCode, event) -> {
            // A scanner can end a read in three ways, as an Enter key event, as an editor action,
            // or as a newline inside the text, so the same validation is wired to all three.
            // scannerHandled is raised around each call so that a second path firing during the
            // same pass is ignored.
            if (!scannerHandled && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                validateLocationCode();
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Escuchar Salto de línea o finalización desde Scanner en campo Ubicación
        etLocationCode.setOnEditorActionListener((v, actionId, event) -> {
            // IME_ACTION_UNSPECIFIED is accepted as well, and a raw Enter key-down passed with the
            // action is also treated as the end of a read.
            if (!scannerHandled && (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))) {
                scannerHandled = true;
                validateLocationCode();
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Watcher robusto para caracteres de salto de línea en la ubicación
        etLocationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Catches scanners that type the line break into the field. It strips every \n and
                // \r and trims the result, then validates only if something is left; a read
                // holding only line breaks just empties the field.
                if (!scannerHandled && s != null && (s.toString().contains("\n") || s.toString().contains("\r"))) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").replace("\r", "").trim();
                    // setText fires afterTextChanged again; because scannerHandled is still true
                    // at that point, the nested call does nothing instead of validating twice.
                    etLocationCode.setText(clean);
                    if (!clean.isEmpty()) {
                        validateLocationCode();
                    }
                    scannerHandled = false;
                }
            }
        });

        // Búsqueda Manual de Producto
        btnSearchProduct.setOnClickListener(v -> processProductScan(false));

        // Escuchar Enter/Tecla desde Scanner en campo Producto
        etProductBarcode.setOnKeyListener((v, keyCode, event) -> {
            // Product-field listeners pass true so that scanning the same item twice adds one
            // unit, while the search button passes false and only displays the product. They also
            // check isProcessingScan so a read that arrives during a pending search is ignored.
            if (!isProcessingScan && !scannerHandled && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                processProductScan(true); // Escaneo real -> Acumular +1 si ya estaba seleccionado
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Escuchar Salto de línea o finalización desde Scanner en campo Producto
        etProductBarcode.setOnEditorActionListener((v, actionId, event) -> {
            if (!isProcessingScan && !scannerHandled && (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))) {
                scannerHandled = true;
                processProductScan(true); // Escaneo real -> Acumular +1 si ya estaba seleccionado
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Watcher robusto para detectar saltos de línea enviados por el scanner en el campo de producto
        etProductBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Same newline handling as for the location field; the cleaned text replaces the
                // field content before the search reads it back.
                if (!isProcessingScan && !scannerHandled && s != null && (s.toString().contains("\n") || s.toString().contains("\r"))) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").replace("\r", "").trim();
                    etProductBarcode.setText(clean);
                    if (!clean.isEmpty()) {
                        processProductScan(true); // Escaneo real -> Acumular +1 si es el mismo
                    }
                    scannerHandled = false;
                }
            }
        });

        // Escuchadores del panel manual de cantidad
        etQuantity.setOnKeyListener((v, keyCode, event) -> {
            // Pressing Enter in the quantity box always adds to the stored count; only the
            // dedicated button sets an exact value.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                saveManualQuantity(true); // Enter por defecto -> SumToQuantity = true
                return true;
            }
            return false;
        });

        etQuantity.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                saveManualQuantity(true); // Enter por defecto -> SumToQuantity = true
                return true;
            }
            return false;
        });

        // Sum adds the typed amount to the location's stored quantity, and Set replaces it; both
        // use the active count unit.
        btnSumManualQuantity.setOnClickListener(v -> saveManualQuantity(true));
        btnSetManualQuantity.setOnClickListener(v -> saveManualQuantity(false));

        // Selector interactivo de unidad activa en la UI
        if (tvActiveUnitBadge != null) {
            // The badge and the unit suffix both flip the active unit; toggleActiveUnit does
            // nothing unless the current product has a package factor above 1.
            tvActiveUnitBadge.setOnClickListener(v -> toggleActiveUnit());
        }

        // Selector interactivo directo de unidad de ingreso junto a la cantidad
        if (tvInputUnitSuffix != null) {
            tvInputUnitSuffix.setOnClickListener(v -> toggleActiveUnit());
        }

        // Acciones de Picking Face (Ubicación por defecto)
        btnAssignPickingFace.setOnClickListener(v -> confirmAssignOrChangePickingFace(false));
        // Assign is shown when the product has no default location and Change when it has one
        // elsewhere; the flag only selects the dialog wording, and both run the same assignment
        // call.
        btnChangePickingFace.setOnClickListener(v -> confirmAssignOrChangePickingFace(true));
    }

    /**
     * Valida la ubicación introducida/escaneada bloqueándola e inicia el escaneo de artículos.
     */
    private void validateLocationCode() {
        // Checks input locally before any server call: an empty code or a missing inventory code
        // shows an alert and returns without showing the progress dialog.
        String code = etLocationCode.getText().toString().trim();
        if (code.isEmpty()) {
            ShowDialog.Alert("Ubicación", "Por favor ingrese o escanee el código de la ubicación.", true);
            return;
        }

        // A null or blank inventoryCode blocks validation, so no location, and therefore no count,
        // can be taken without it.
        if (inventoryCode == null || inventoryCode.trim().isEmpty()) {
            ShowDialog.Alert("Inventario", "No se detectó un código de inventario activo. Seleccione uno de la lista.", true);
            return;
        }

        Repository.showProgressDialog("Validando ubicación", "Por favor espere...");

        // The success callback only means the call completed; whether the location is accepted
        // depends on IsValid in the result the API leaves in validatedLocation.
        V5InventoryPhysicalApi.ValidateLocation(
                companyCode,
                warehouseCode,
                userId,
                inventoryCode,
                code,
                () -> {
                    Repository.hideProgressDialog();
                    // On acceptance the location is locked in, the product card is opened empty,
                    // and the quantity box is preset to 1 with focus on the product field, ready
                    // for the first scan.
                    V5PhysicalInventoryLocation loc = V5InventoryPhysicalApi.validatedLocation;
                    if (loc != null && loc.IsValid) {
                        currentLocation = loc;
                        locationValidated = true;

                        // Alternar vistas de ubicación (Ocultar Row 1 - Input, Mostrar Row 2 - Confirmado)
                        if (layoutLocationInputSection != null) {
                            layoutLocationInputSection.setVisibility(View.GONE);
                        }
                        if (layoutLocationConfirmedRow != null) {
                            layoutLocationConfirmedRow.setVisibility(View.VISIBLE);
                        }
                        if (tvConfirmedLocationCode != null) {
                            tvConfirmedLocationCode.setText(loc.LocationCode);
                        }

                        // Habilitar Sección de Producto
                        cardProductSection.setVisibility(View.VISIBLE);
                        // Detail, quantity and unit panels stay hidden until processProductScan
                        // finds a product, since they depend on its units.
                        layoutProductDetail.setVisibility(View.GONE);

                        // Ocultar cuadro de cantidad hasta que se busque el primer artículo
                        if (layoutManualQuantity != null) {
                            layoutManualQuantity.setVisibility(View.GONE);
                        }

                        // Ocultar el aviso de unidad activa hasta que se escanee un producto
                        if (layoutActiveUnitNotice != null) {
                            layoutActiveUnitNotice.setVisibility(View.GONE);
                        }
                        if (tvInputUnitSuffix != null) {
                            tvInputUnitSuffix.setVisibility(View.GONE);
                        }

                        etProductBarcode.setText("");
                        // currentProduct is not cleared here, so a scan that matches the item from
                        // before a location change still counts as a re-scan.
                        etQuantity.setText("1");
                        etProductBarcode.requestFocus();
                        Toast.makeText(this, "Ubicación confirmada: " + loc.LocationCode, Toast.LENGTH_SHORT).show();
                    } else {
                        // The server's message is shown when present; otherwise a generic text is
                        // used. The code stays selected so the next scan replaces it.
                        String msg = (loc != null && loc.Message != null) ? loc.Message : "Ubicación inválida o no autorizada.";
                        ShowDialog.Error("Ubicación Inválida", msg);
                        etLocationCode.selectAll();
                        etLocationCode.requestFocus();
                    }
                },
                () -> {
                    // On failure only the dialog is closed and the field reselected; any error
                    // message is left to the API layer, and the location stays unvalidated.
                    Repository.hideProgressDialog();
                    etLocationCode.selectAll();
                    etLocationCode.requestFocus();
                }
        );
    }

    /**
     * Permite desbloquear la ubicación actual para cambiarla.
     */
    private void unlockLocation() {
        // Clears the location and the product together, so the next scan after choosing a new
        // location is always treated as a first scan, never as a +1.
        locationValidated = false;
        currentLocation = null;
        currentProduct = null;

        // Alternar vistas de vuelta (Mostrar Row 1 - Input, Ocultar Row 2 - Confirmado)
        if (layoutLocationConfirmedRow != null) {
            layoutLocationConfirmedRow.setVisibility(View.GONE);
        }
        if (layoutLocationInputSection != null) {
            layoutLocationInputSection.setVisibility(View.VISIBLE);
        }

        etLocationCode.setEnabled(true);
        etLocationCode.setText("");

        // Limpiar y ocultar secciones inferiores
        cardProductSection.setVisibility(View.GONE);
        layoutProductDetail.setVisibility(View.GONE);
        if (layoutManualQuantity != null) {
            layoutManualQuantity.setVisibility(View.GONE);
        }
        etProductBarcode.setText("");
        // The last-count banner refers to the old location, so it is hidden along with the product
        // panels.
        cardLastScanStatus.setVisibility(View.GONE);

        // Ocultar aviso de unidad activa
        if (layoutActiveUnitNotice != null) {
            layoutActiveUnitNotice.setVisibility(View.GONE);
        }
        if (tvInputUnitSuffix != null) {
            tvInputUnitSuffix.setVisibility(View.GONE);
        }

        if (dividerPickingFace != null) {
            dividerPickingFace.setVisibility(View.GONE);
        }
        if (layoutPickingFaceContainer != null) {
            layoutPickingFaceContainer.setVisibility(View.GONE);
        }

        etLocationCode.requestFocus();
    }

    /**
     * Procesa el escaneo / ingreso manual de código de barras / referencia del artículo.
     */
    private void processProductScan(boolean allowPlusOneOnSameProduct) {
        // A product can only be looked up within a validated location, because the search sends
        // currentLocation.LocationId.
        if (!locationValidated || currentLocation == null) {
            ShowDialog.Alert("Ubicación Requerida", "Primero debe escanear y validar una ubicación.", true);
            etLocationCode.requestFocus();
            return;
        }

        String barcodeOrReference = etProductBarcode.getText().toString().trim();
        if (barcodeOrReference.isEmpty()) {
            ShowDialog.Alert("Producto", "Por favor ingrese o escanee el código de barras o referencia.", true);
            return;
        }

        // Raised before the request so the scanner listeners ignore further reads; each exit path
        // of the callbacks below lowers it again, or hands it to executeSaveCount on a re-scan.
        isProcessingScan = true;
        Repository.showProgressDialog("Buscando producto", "Validando artículo...");

        // Searches by the typed or scanned text within the current location; the result is read
        // from searchedProduct, and a null product or an empty display reference counts as not
        // found.
        V5InventoryPhysicalApi.SearchProduct(
                companyCode,
                warehouseCode,
                inventoryCode,
                currentLocation.LocationId,
                barcodeOrReference,
                () -> {
                    Repository.hideProgressDialog();
                    V5PhysicalInventoryProduct prod = V5InventoryPhysicalApi.searchedProduct;
                    String newProdRef = prod != null ? prod.getDisplayReference() : "";

                    // Rechazar si no devuelve una referencia real (prod == null o ref vacía)
                    if (prod == null || newProdRef.isEmpty()) {
                        isProcessingScan = false;
                        ShowDialog.Error("Producto", "El producto escaneado no fue encontrado o no está activo en este inventario.");
                        etProductBarcode.selectAll();
                        etProductBarcode.requestFocus();
                        return;
                    }

                    String prevProdRef = currentProduct != null ? currentProduct.getDisplayReference() : "";
                    // Re-scan detection compares display references ignoring case, and an empty
                    // previous reference never matches; for example, a previous "ab-1" and a new
                    // "AB-1" count as the same product.
                    boolean isSameProduct = !prevProdRef.isEmpty() && prevProdRef.equalsIgnoreCase(newProdRef);

                    // Replacing currentProduct before choosing the unit means the unit always
                    // follows the barcode just scanned, not any earlier toggle.
                    currentProduct = prod;

                    // Configurar unidad activa según el factor de conversión del código escaneado
                    if (prod.ScannedBarcodeFactor > 1.0) {
                        // A barcode whose factor is above 1 selects its package, with "CAJ" as the
                        // fallback code, for example a factor of 12 with id 5. Any other factor
                        // selects the base unit with id 0, falling back from BaseUnitCode to
                        // UnitName to "UND".
                        isSecondaryUnitSelected = true;
                        activeCountUnitFactor = prod.ScannedBarcodeFactor;
                        activeCountUnitCode = (prod.ScannedBarcodeUnitCode != null && !prod.ScannedBarcodeUnitCode.isEmpty()) ? prod.ScannedBarcodeUnitCode : "CAJ";
                        // Enviar el IdEmpaque del empaque escaneado
                        activeCountUnitId = prod.ScannedBarcodeUnitId;
                    } else {
                        isSecondaryUnitSelected = false;
                        activeCountUnitFactor = 1.0;
                        activeCountUnitCode = (prod.BaseUnitCode != null && !prod.BaseUnitCode.isEmpty()) ? prod.BaseUnitCode : ((prod.UnitName != null) ? prod.UnitName : "UND");
                        activeCountUnitId = 0; // En la unidad base, IdEmpaque = 0
                    }
                    // Shows the quantity box and unit labels for the unit chosen above.
                    updateActiveUnitBadge();

                    // Mostrar detalles del producto
                    layoutProductDetail.setVisibility(View.VISIBLE);

                    // Mostrar cuadro de cantidad manual ahora que hay un producto validado
                    if (layoutManualQuantity != null) {
                        layoutManualQuantity.setVisibility(View.VISIBLE);
                    }

                    tvProductName.setText(prod.Name != null ? prod.Name : "");
                    tvProductReference.setText("Ref: " + newProdRef);
                    
                    if (tvProductUnit != null) {
                        tvProductUnit.setText(prod.UnitName != null ? prod.UnitName : "UND");
                    }

                    // Renderizar / actualizar la información de Picking Face del producto
                    renderPickingFaceInfo(prod);

                    // A scanner re-read of the same product saves +1 in the active unit straight
                    // away; with a package barcode of factor 12, that adds one package.
                    // isProcessingScan stays raised until the save callback.
                    if (allowPlusOneOnSameProduct && isSameProduct) {
                        // Reescaneo del mismo artículo: sumar +1 en la unidad activa
                        executeSaveCount(1.0, true);
                    } else {
                        // Primer escaneo o búsqueda manual: mostrar lo contado y quedar listo para el conteo
                        renderQuantityDisplay(prod);
                        // On a first scan or a manual search nothing is saved; the stored location
                        // total is shown and the scan lock is released.
                        isProcessingScan = false;

                        // Ocultar estado anterior si existía de otro SKU
                        if (cardLastScanStatus != null) {
                            cardLastScanStatus.setVisibility(View.GONE);
                        }
                        Toast.makeText(this, "Producto validado: " + newProdRef, Toast.LENGTH_SHORT).show();
                        etProductBarcode.setText("");
                        etProductBarcode.requestFocus();
                    }
                },
                () -> {
                    // On a failed search currentProduct keeps its previous value, so a later scan
                    // of that earlier product is still treated as a re-scan.
                    Repository.hideProgressDialog();
                    isProcessingScan = false;
                    etProductBarcode.selectAll();
                    etProductBarcode.requestFocus();
                }
        );
    }

    /**
     * Envía el conteo logístico al backend.
     * @param quantityToSave Cantidad escrita por el operario o aumento de escaneo (+1).
     * @param isSumMode true para sumar, false para fijar número exacto.
     */
    private void executeSaveCount(double quantityToSave, boolean isSumMode) {
        // Without both a location and a product there is nothing to save, so it just closes the
        // progress dialog the caller opened and releases the scan lock.
        if (currentLocation == null || currentProduct == null) {
            Repository.hideProgressDialog();
            isProcessingScan = false;
            return;
        }

        String ref = currentProduct.getDisplayReference();

        // Quantity and UnitQuantity both carry the amount in the active unit, not converted to
        // base units; the unit id, code and factor let the server do the conversion.
        V5PhysicalInventoryCountPayload payload = new V5PhysicalInventoryCountPayload();
        payload.CompanyCode = companyCode;
        payload.WarehouseCode = warehouseCode;
        payload.InventoryCode = inventoryCode;
        payload.UserId = userId;
        payload.LocationId = currentLocation.LocationId;
        payload.ProductReference = ref;
        
        payload.Quantity = quantityToSave;
        payload.UnitQuantity = quantityToSave;
        
        // Especificaciones del empaque activo
        payload.ScannedUnitId = activeCountUnitId;
        payload.UnitCode = activeCountUnitCode;
        // A factor of zero or less is sent as 1.0, while the unit id and code are sent unchanged.
        payload.UnitFactor = (activeCountUnitFactor > 0) ? activeCountUnitFactor : 1.0;
        // BoxQuantity repeats the amount only when counting in a package; in the base unit it is
        // 0. For example, 3 packages of 12 sends Quantity 3, UnitFactor 12 and BoxQuantity 3.
        if (activeCountUnitFactor > 1.0) {
            payload.BoxQuantity = quantityToSave;
        } else {
            payload.BoxQuantity = 0;
        }
        
        // true adds to the location's stored quantity, false replaces it with this amount.
        payload.SumToQuantity = isSumMode;

        V5InventoryPhysicalApi.SaveCount(
                payload,
                () -> {
                    Repository.hideProgressDialog();
                    isProcessingScan = false;
                    // The success callback only means the call completed; the count is accepted
                    // only when lastCountResult is present and reports Success.
                    if (V5InventoryPhysicalApi.lastCountResult != null && V5InventoryPhysicalApi.lastCountResult.Success) {
                        // Actualizar cantidad acumulada local en el modelo de producto
                        double totalQtyOfLocation = V5InventoryPhysicalApi.lastCountResult.TotalLocationQuantity;
                        // The server's total for this location, in base units, replaces the local
                        // figure, so the display always reflects the server total rather than a
                        // local sum.
                        currentProduct.CurrentLocationCountedQty = totalQtyOfLocation;

                        renderQuantityDisplay(currentProduct);
                        cardLastScanStatus.setVisibility(View.VISIBLE);

                        // Mensaje con el total acumulado en la ubicación (rack)
                        double factor = currentProduct.ScannedBarcodeFactor > 0 ? currentProduct.ScannedBarcodeFactor : 1.0;
                        // The rack breakdown uses the scanned package's factor and code, not the
                        // active unit, so it stays in packages even after toggling to the base
                        // unit.
                        String unitCode = (currentProduct.ScannedBarcodeUnitCode != null && !currentProduct.ScannedBarcodeUnitCode.isEmpty())
                                ? currentProduct.ScannedBarcodeUnitCode : currentProduct.UnitName;
                        String baseUnit = (currentProduct.BaseUnitCode != null && !currentProduct.BaseUnitCode.isEmpty())
                                ? currentProduct.BaseUnitCode : currentProduct.UnitName;

                        String tvAction = isSumMode ? ("+" + formatQty(quantityToSave) + " " + activeCountUnitCode) : ("Fijado a " + formatQty(quantityToSave) + " " + activeCountUnitCode);
                        String locTotalFormatted = "";
                        if (factor > 1.0) {
                            // Splits the base total into whole packages and a remainder rounded to
                            // three decimals. For example, a total of 30 with factor 12 gives 2
                            // packages and 6 base units, shown as "2 <pkg> + 6 <base> = 30
                            // <base>".
                            long boxes = (long) (totalQtyOfLocation / factor);
                            double remBase = totalQtyOfLocation - (boxes * factor);
                            double remRounded = Math.round(remBase * 1000.0) / 1000.0;
                            String rackBreakdown = "";
                            if (boxes > 0 && remRounded > 0) {
                                rackBreakdown = boxes + " " + unitCode + " + " + formatQty(remRounded) + " " + baseUnit;
                            } else if (boxes > 0) {
                                rackBreakdown = boxes + " " + unitCode;
                            } else {
                                rackBreakdown = formatQty(remRounded) + " " + baseUnit;
                            }
                            locTotalFormatted = rackBreakdown + " = " + formatQty(totalQtyOfLocation) + " " + baseUnit;
                        } else {
                            locTotalFormatted = formatQty(totalQtyOfLocation) + " " + baseUnit;
                        }

                        // The banner repeats the product reference, what this save did in the
                        // active unit, and the new location total.
                        tvLastScanStatus.setText("✔ [" + ref + "] " + tvAction + " (Total Rack: " + locTotalFormatted + ")");

                        // Limpiar para el siguiente producto
                        etProductBarcode.setText("");
                        // Quantity resets to 1 after each successful save, so a later Enter in the
                        // box adds one unless it is edited.
                        etQuantity.setText("1"); // Reset a 1 para el siguiente ítem
                        etProductBarcode.requestFocus();
                    } else {
                        // On a rejected count the barcode and quantity fields are left as typed so
                        // the operator can retry; the message comes from the server when a result
                        // exists.
                        String err = (V5InventoryPhysicalApi.lastCountResult != null) ? V5InventoryPhysicalApi.lastCountResult.Message : "Error al guardar conteo.";
                        ShowDialog.Error("Error Conteo", err);
                        etProductBarcode.requestFocus();
                    }
                },
                () -> {
                    // On failure the scan lock is released and the local total is not changed.
                    Repository.hideProgressDialog();
                    isProcessingScan = false;
                    etProductBarcode.requestFocus();
                }
        );
    }

    /**
     * Actualiza el panel de unidad de medida, empaque logístico y equivalencia base del producto.
     */
    private void renderQuantityDisplay(V5PhysicalInventoryProduct prod) {
        // Returns quietly when there is no product or the big quantity view is missing.
        if (prod == null || tvBigCountedQty == null) return;

        // A factor of zero or less is treated as 1, so the product is shown in base units only.
        double factor = prod.ScannedBarcodeFactor > 0 ? prod.ScannedBarcodeFactor : 1.0;
        String unitCode = (prod.ScannedBarcodeUnitCode != null && !prod.ScannedBarcodeUnitCode.isEmpty()) ? prod.ScannedBarcodeUnitCode : ((prod.UnitName != null) ? prod.UnitName : "UND");
        String baseUnit = (prod.BaseUnitCode != null && !prod.BaseUnitCode.isEmpty()) ? prod.BaseUnitCode : ((prod.UnitName != null) ? prod.UnitName : "UND");
        
        double qtyBase = prod.CurrentLocationCountedQty;
        
        // 1. Desglose en empaques completos y fracción remanente en unidad base
        if (factor > 1.0) {
            // Example with factor 24 and a stored total of 50: fullUnits = 2, remainder 50 - 48 =
            // 2, shown as "2 <pkg> + 2 <base>". A total of 10 gives 0 packages and shows only "10
            // <base>".
            long fullUnits = (long) (qtyBase / factor);
            double remainderBase = qtyBase - (fullUnits * factor);
            
            // Redondeo preciso a 3 decimales para limpiar artefactos binarios de la coma flotante
            double roundedRemainder = Math.round(remainderBase * 1000.0) / 1000.0;
            
            // A zero remainder shows only packages, and zero packages show only the remainder, so
            // a count of 0 reads "0 <base>".
            String topStr = "";
            if (fullUnits > 0 && roundedRemainder > 0) {
                topStr = fullUnits + " " + unitCode + " + " + formatQty(roundedRemainder) + " " + baseUnit;
            } else if (fullUnits > 0) {
                topStr = fullUnits + " " + unitCode;
            } else {
                topStr = formatQty(roundedRemainder) + " " + baseUnit;
            }
            
            tvBigCountedQty.setText(topStr);
            
            // Mostrar línea secundaria de equivalencia exacta de unidad base
            if (tvBaseUnitEquivalence != null) {
                // With packages, a second line gives the exact base total so fractional remainders
                // stay visible.
                tvBaseUnitEquivalence.setVisibility(View.VISIBLE);
                tvBaseUnitEquivalence.setText("= " + formatQty(qtyBase) + " " + baseUnit);
            }
        } else {
            // Sin empaque logístico: se muestra directamente en unidad base
            tvBigCountedQty.setText(formatQty(qtyBase) + " " + baseUnit);
            if (tvBaseUnitEquivalence != null) {
                tvBaseUnitEquivalence.setVisibility(View.GONE);
            }
        }
        
        // Refreshes the unit badge so it matches the product just rendered.
        updateActiveUnitBadge();
    }

    /**
     * Cambia la preferencia interactiva de unidad activa (Empaque Logístico vs Base ERP) seleccionada por el usuario.
     */
    private void toggleActiveUnit() {
        // Needs a product with a package factor above 1; otherwise the base unit is the only
        // choice and the call does nothing.
        if (currentProduct == null) {
            return;
        }
        if (currentProduct.ScannedBarcodeFactor <= 1.0) {
            return; // No hay empaques alternativos logísticos para seleccionar
        }
        
        // Each call alternates between the scanned package, with its factor, code and id, and the
        // base unit with factor 1 and id 0. The next save uses whichever is active.
        isSecondaryUnitSelected = !isSecondaryUnitSelected;
        if (isSecondaryUnitSelected) {
            activeCountUnitFactor = currentProduct.ScannedBarcodeFactor;
            activeCountUnitCode = (currentProduct.ScannedBarcodeUnitCode != null && !currentProduct.ScannedBarcodeUnitCode.isEmpty()) ? currentProduct.ScannedBarcodeUnitCode : "CAJ";
            activeCountUnitId = currentProduct.ScannedBarcodeUnitId;
        } else {
            activeCountUnitFactor = 1.0;
            activeCountUnitCode = (currentProduct.BaseUnitCode != null && !currentProduct.BaseUnitCode.isEmpty()) ? currentProduct.BaseUnitCode : ((currentProduct.UnitName != null) ? currentProduct.UnitName : "UND");
            activeCountUnitId = 0;
        }
        
        updateActiveUnitBadge();
        Toast.makeText(this, "Unidad activa: " + activeCountUnitCode, Toast.LENGTH_SHORT).show();
    }

    /**
     * Actualiza el badge informativo de la unidad de medida activa según su factor de conversión.
     */
    private void updateActiveUnitBadge() {
        // With no product, the quantity box and unit labels are hidden so nothing can be entered
        // without a product.
        if (currentProduct == null) {
            if (layoutManualQuantity != null) {
                layoutManualQuantity.setVisibility(View.GONE);
            }
            if (layoutActiveUnitNotice != null) {
                layoutActiveUnitNotice.setVisibility(View.GONE);
            }
            if (tvInputUnitSuffix != null) {
                tvInputUnitSuffix.setVisibility(View.GONE);
            }
            return;
        }

        // Asegurar que la caja de cantidad de ingresos sea visible si hay producto pre-validado
        if (layoutManualQuantity != null) {
            layoutManualQuantity.setVisibility(View.VISIBLE);
        }
        if (layoutActiveUnitNotice != null) {
            layoutActiveUnitNotice.setVisibility(View.VISIBLE);
        }
        
        // The badge describes the product's package factor, while the suffix shows the active unit
        // code the typed amount is counted in.
        double logisticFactor = currentProduct.ScannedBarcodeFactor > 0 ? currentProduct.ScannedBarcodeFactor : 1.0;
        String baseCode = (currentProduct.BaseUnitCode != null && !currentProduct.BaseUnitCode.isEmpty()) ? currentProduct.BaseUnitCode : ((currentProduct.UnitName != null) ? currentProduct.UnitName : "UND");
        
        // Mostrar el sufijo de la unidad que se va a digitar al lado de la caja de cantidad grande
        if (tvInputUnitSuffix != null) {
            tvInputUnitSuffix.setVisibility(View.VISIBLE);
            tvInputUnitSuffix.setText(activeCountUnitCode);
        }
        
        if (tvActiveUnitBadge != null) {
            // The ⇄ mark appears only when a package exists, matching when toggleActiveUnit will
            // act; for example, with a package of 12 it shows the package code and "x12" followed
            // by the base code.
            if (logisticFactor > 1.0) {
                if (isSecondaryUnitSelected) {
                    tvActiveUnitBadge.setText("📦 " + activeCountUnitCode + " (x" + formatQty(logisticFactor) + " " + baseCode + ") ⇄");
                } else {
                    tvActiveUnitBadge.setText("🧴 " + activeCountUnitCode + " (Base ERP) ⇄");
                }
            } else {
                tvActiveUnitBadge.setText("🧴 " + activeCountUnitCode + " (Base ERP)");
            }
        }
    }

    /**
     * Formatea un valor double como entero o fracción decimal limpia.
     */
    private String formatQty(double val) {
        // Whole values print without decimals and fractional values with two, both with US
        // grouping: 1234.0 gives "1,234" and 2.5 gives "2.50".
        if (val % 1 == 0) {
            return String.format(Locale.US, "%,d", (long) val);
        } else {
            return String.format(Locale.US, "%,.2f", val);
        }
    }

    /**
     * Guarda el valor dictado en el cuadro manual, respetando la unidad activa seleccionada.
     * @param isSumMode true para agregar a lo acumulado, false para fijar el número dictado (corrección).
     */
    private void saveManualQuantity(boolean isSumMode) {
        // Requires a validated location and a found product, in that order, and points focus at
        // the field that is missing.
        if (!locationValidated || currentLocation == null) {
            ShowDialog.Alert("Ubicación", "Primero debe escanear y validar una ubicación.", true);
            etLocationCode.requestFocus();
            return;
        }

        if (currentProduct == null) {
            ShowDialog.Alert("Producto", "Primero debe escanear o buscar un producto.", true);
            etProductBarcode.requestFocus();
            return;
        }

        // The typed amount is in the active unit; a value that does not parse as a number is
        // rejected with an alert.
        String qtyStr = etQuantity.getText().toString().trim();
        if (qtyStr.isEmpty()) {
            ShowDialog.Alert("Cantidad", "Por favor ingrese una cantidad.", true);
            etQuantity.requestFocus();
            return;
        }

        double qtyVal;
        try {
            qtyVal = Double.parseDouble(qtyStr);
        } catch (NumberFormatException e) {
            ShowDialog.Alert("Cantidad", "Por favor ingrese una cantidad válida.", true);
            etQuantity.requestFocus();
            return;
        }

        // Quantity rules: negatives are always rejected; Sum needs more than zero; Set accepts
        // zero only when partial is 1. For example, Set with 0 passes when partial is 1 and is
        // rejected otherwise, while Sum with 0 is always rejected.
        if (qtyVal < 0) {
            ShowDialog.Alert("Cantidad", "La cantidad no puede ser negativa.", true);
            etQuantity.requestFocus();
            return;
        }

        // En modo SUMAR no tiene sentido sumar cero
        if (isSumMode && qtyVal <= 0) {
            ShowDialog.Alert("Cantidad", "Para sumar debe ingresar una cantidad mayor a cero.", true);
            etQuantity.requestFocus();
            return;
        }

        // En modo FIJAR solo se admite cero si la sesión está configurada como parcial (=1).
        if (!isSumMode && qtyVal <= 0 && partial != 1) {
            ShowDialog.Alert("Cantidad", "Por favor ingrese una cantidad mayor a cero.", true);
            etQuantity.requestFocus();
            return;
        }

        // The progress dialog is opened here, and executeSaveCount's callbacks close it.
        Repository.showProgressDialog(isSumMode ? "Sumando conteo" : "Fijando conteo", "Actualizando cantidad...");
        executeSaveCount(qtyVal, isSumMode);
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same confirmation as the close button instead of leaving
        // directly.
        confirmExit();
    }

    private void confirmExit() {
        // Saves happen one at a time as they are made, so leaving only finishes the screen;
        // "Continuar Conteo" just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("¿Desea salir del conteo?")
                .setMessage("Los conteos confirmados ya han sido guardados en el servidor.")
                .setPositiveButton("Salir", (d, w) -> finish())
                .setNegativeButton("Continuar Conteo", null)
                .show();
    }

    /**
     * Actualiza el panel de Ubicación por defecto (Picking Face) según el artículo y ubicación activos.
     */
    private void renderPickingFaceInfo(V5PhysicalInventoryProduct prod) {
        // Without a product or a location the whole default-location panel is hidden.
        if (prod == null || currentLocation == null) {
            if (dividerPickingFace != null) dividerPickingFace.setVisibility(View.GONE);
            if (layoutPickingFaceContainer != null) layoutPickingFaceContainer.setVisibility(View.GONE);
            return;
        }

        // Verificar si la ubicación física actual es la marcada por defecto
        boolean isDefault = prod.IsCurrentLocationDefault || 
                            (prod.DefaultLocationId != null && currentLocation != null && prod.DefaultLocationId == currentLocation.LocationId);

        // isDefault is true when the product flag says so or the default location id equals this
        // location's id; hasDefault says the product has a default somewhere.
        boolean hasDefault = prod.hasDefaultLocation();

        // Three states: this location is the default, so only the "current" row is shown with no
        // buttons; another location is the default, so its code and the Change button are shown;
        // there is no default, so only Assign is shown.
        if (isDefault) {
            if (dividerPickingFace != null) dividerPickingFace.setVisibility(View.VISIBLE);
            if (layoutPickingFaceContainer != null) layoutPickingFaceContainer.setVisibility(View.VISIBLE);
            if (layoutPickingFaceCurrent != null) layoutPickingFaceCurrent.setVisibility(View.VISIBLE);
            if (layoutPickingFaceOther != null) layoutPickingFaceOther.setVisibility(View.GONE);
            if (btnAssignPickingFace != null) btnAssignPickingFace.setVisibility(View.GONE);
            if (btnChangePickingFace != null) btnChangePickingFace.setVisibility(View.GONE);
        } else if (hasDefault) {
            if (dividerPickingFace != null) dividerPickingFace.setVisibility(View.VISIBLE);
            if (layoutPickingFaceContainer != null) layoutPickingFaceContainer.setVisibility(View.VISIBLE);
            if (layoutPickingFaceCurrent != null) layoutPickingFaceCurrent.setVisibility(View.GONE);
            if (layoutPickingFaceOther != null) layoutPickingFaceOther.setVisibility(View.VISIBLE);
            if (btnChangePickingFace != null) btnChangePickingFace.setVisibility(View.VISIBLE);
            if (btnAssignPickingFace != null) btnAssignPickingFace.setVisibility(View.GONE);

            // A blank default code falls back to showing "ID #" with the numeric id.
            String displayLoc = (prod.DefaultLocationCode != null && !prod.DefaultLocationCode.trim().isEmpty()) 
                                ? prod.DefaultLocationCode.trim() 
                                : "ID #" + prod.DefaultLocationId;
            if (tvPickingFaceOtherCode != null) {
                tvPickingFaceOtherCode.setText("Defecto: " + displayLoc);
            }
        } else {
            if (dividerPickingFace != null) dividerPickingFace.setVisibility(View.VISIBLE);
            if (layoutPickingFaceContainer != null) layoutPickingFaceContainer.setVisibility(View.VISIBLE);
            if (layoutPickingFaceCurrent != null) layoutPickingFaceCurrent.setVisibility(View.GONE);
            if (layoutPickingFaceOther != null) layoutPickingFaceOther.setVisibility(View.GONE);
            if (btnChangePickingFace != null) btnChangePickingFace.setVisibility(View.GONE);
            if (btnAssignPickingFace != null) btnAssignPickingFace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Muestra cuadro de confirmación de asignación o cambio de Picking Face.
     */
    private void confirmAssignOrChangePickingFace(boolean isChanging) {
        // Does nothing unless both a location and a product are selected.
        if (currentLocation == null || currentProduct == null) {
            return;
        }

        String locCode = (currentLocation.LocationCode != null) ? currentLocation.LocationCode.trim() : "";
        String prodRef = currentProduct.getDisplayReference();
        // The forklift warning reflects the location being counted, since that location would
        // become the default.
        boolean requiresForklift = currentProduct.CurrentLocationRequiresForklift;

        StringBuilder msg = new StringBuilder();
        String title;
        if (isChanging) {
            title = "Cambiar Ubicación por Defecto";
            String prevLoc = (currentProduct.DefaultLocationCode != null && !currentProduct.DefaultLocationCode.trim().isEmpty()) 
                              ? currentProduct.DefaultLocationCode.trim() 
                              : "ID #" + currentProduct.DefaultLocationId;
            msg.append("El producto tiene actualmente como defecto: ").append(prevLoc).append(".\n\n");
            msg.append("¿Desea cambiar la ubicación por defecto a ").append(locCode).append("?");
        } else {
            title = "Asignar Ubicación por Defecto";
            msg.append("¿Desea asignar ").append(locCode).append(" como la ubicación por defecto (Picking Face) del producto ").append(prodRef).append("?");
        }

        // The warning is appended to either message and does not block confirming.
        if (requiresForklift) {
            msg.append("\n\n⚠️ ADVERTENCIA: Esta casilla requiere equipo de montacargas / operador de altura.");
        }

        // Both variants confirm into the same assignment call, which makes the current location
        // the product's default.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg.toString())
                .setPositiveButton(isChanging ? "Cambiar" : "Asignar", (d, w) -> executeAssignDefaultLocation())
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Llama a la API para guardar la ubicación por defecto y actualiza la UI en caso de éxito.
     */
    private void executeAssignDefaultLocation() {
        // Checked again because the state may have changed while the dialog was open, for example
        // after the location was unlocked.
        if (currentLocation == null || currentProduct == null) {
            return;
        }

        Repository.showProgressDialog("Asignando ubicación", "Actualizando ubicación por defecto...");
        
        // The payload carries only session data, the current location id and the product
        // reference.
        V5PhysicalInventoryAssignLocationPayload payload = new V5PhysicalInventoryAssignLocationPayload();
        payload.CompanyCode = companyCode;
        payload.WarehouseCode = warehouseCode;
        payload.InventoryCode = inventoryCode;
        payload.UserId = userId;
        payload.LocationId = currentLocation.LocationId;
        payload.ProductReference = currentProduct.getDisplayReference();

        V5InventoryPhysicalApi.AssignDefaultLocation(
                payload,
                () -> {
                    Repository.hideProgressDialog();
                    // The success callback only means the call completed; the change counts only
                    // when lastAssignResult is present and reports Success.
                    if (V5InventoryPhysicalApi.lastAssignResult != null && V5InventoryPhysicalApi.lastAssignResult.Success) {
                        // The location code returned by the server is preferred, and the current
                        // location's code is used when it comes back empty.
                        String finalLocCode = (V5InventoryPhysicalApi.lastAssignResult.LocationCode != null 
                                                && !V5InventoryPhysicalApi.lastAssignResult.LocationCode.isEmpty())
                                              ? V5InventoryPhysicalApi.lastAssignResult.LocationCode
                                              : currentLocation.LocationCode;

                        // Actualizar estado local de producto
                        currentProduct.DefaultLocationId = currentLocation.LocationId;
                        // The local product is updated to match the server so the panel and later
                        // dialogs show this location as the default without a new search.
                        currentProduct.DefaultLocationCode = finalLocCode;
                        currentProduct.IsCurrentLocationDefault = true;

                        // Renderizar panel de Picking Face con el nuevo estado
                        renderPickingFaceInfo(currentProduct);

                        // Actualizar estado visual del último escaneo
                        if (cardLastScanStatus != null && tvLastScanStatus != null) {
                            // The last-scan banner is reused to confirm the assignment and
                            // replaces the previous count message.
                            cardLastScanStatus.setVisibility(View.VISIBLE);
                            tvLastScanStatus.setText("⭐ Ubicación por defecto asignada: " + finalLocCode);
                        }
                        
                        Toast.makeText(this, "⭐ Ubicación por defecto asignada: " + finalLocCode, Toast.LENGTH_LONG).show();
                    } else {
                        String errMsg = (V5InventoryPhysicalApi.lastAssignResult != null)
                                        ? V5InventoryPhysicalApi.lastAssignResult.Message
                                        : "No se pudo actualizar la ubicación por defecto.";
                        ShowDialog.Error("Ubicación por Defecto", errMsg);
                    }
                },
                () -> {
                    // On failure the local product is left unchanged, so the panel still shows the
                    // previous default state.
                    Repository.hideProgressDialog();
                    Toast.makeText(this, "Error de red al actualizar ubicación por defecto.", Toast.LENGTH_SHORT).show();
                }
        );
    }
}
