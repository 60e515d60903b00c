/*
 * Builds a list of scanned products for a put-away and saves it, either as a new task or as
 * additions to an existing one. A reference typed in the field or sent by a scanner goes through
 * searchProduct to fetchProduct, which calls V5PutAwayApi.ScanProduct and reads the result from
 * the static V5PutAwayApi.scannedProduct. A new reference enters the adapter with quantity 1, and
 * a repeated one adds 1 until it reaches its stock. When the setting allows it, selecting a row
 * fills the quantity box, and applyManualQuantity replaces that row's quantity after a yes/no
 * confirmation. updateListSection must run after every change to the adapter, because it alone
 * toggles the list, the quantity section and the save button.
 */
package com.telnolor.adgwmsapp.activities.v5.putaway;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5PutAwayScannedAdapter;
import com.telnolor.adgwmsapp.api.v5.V5PutAwayApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayProduct;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayScannedItem;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.List;

/**
 * Crear Acomodo.
 * Siempre busqueda con lupa. El recuadro de cantidad solo se muestra cuando Setting.SetQuantityOnClick = true.
 * La lista de escaneados se muestra solamente cuando hay items.
 */
public class PutAwayCreateActivity extends BaseActivity {

    private String warehouseCode;
    private String companyCode;
    private int userId;
    /**
     * Chooses the save path in saveTask: 0 sends everything with CreateMulti, and any other value
     * appends items to that task. It stays 0 when the intent has no extras.
     */
    private int putAwayId;           // 0 = nueva, >0 = agregar a existente

    private EditText etProductRef;
    private EditText etQuantity;
    private LinearLayout sectionQuantity;   // Solo en modo manual y con items
    private LinearLayout sectionItemsList;  // Contenedor de la lista - solo con items
    private TextView tvEditingProduct;
    private Button btnSave;
    private RecyclerView rvScannedItems;

    private V5PutAwayScannedAdapter scannedAdapter;
    /**
     * Read once in onCreate. It decides keyboard behaviour, whether the quantity section can ever
     * become visible, and whether selectItem and clearSelection touch the quantity views.
     */
    private boolean allowManualQuantity;

    /**
     * Set while a scan is being handled. The setText inside afterTextChanged fires the watcher
     * again, and this flag makes that nested call do nothing.
     */
    private boolean scannerHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putaway_create);

        // With no extras the codes stay null, userId is 0 and putAwayId is 0, so the screen
        // behaves as "new task".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            companyCode   = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            userId        = extras.getInt("userId", 0);
            putAwayId     = extras.getInt("putAwayId", 0);
        }

        Setting setting = Setting.read();
        // A missing setting is treated as scanner mode, the same as SetQuantityOnClick being
        // false.
        allowManualQuantity = (setting != null && setting.SetQuantityOnClick);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Order matters: bindViews fills the fields the other steps use, and applyQuantityMode
        // calls updateListSection, which needs scannedAdapter from setupRecyclerView.
        bindViews();
        setupRecyclerView();
        applyQuantityMode();
        setupListeners();

        etProductRef.requestFocus();
    }

    private void bindViews() {
        etProductRef     = findViewById(R.id.etProductRef);
        etQuantity       = findViewById(R.id.etQuantity);
        sectionQuantity  = findViewById(R.id.sectionQuantity);
        sectionItemsList = findViewById(R.id.sectionItemsList);
        tvEditingProduct = findViewById(R.id.tvEditingProduct);
        btnSave          = findViewById(R.id.btnSave);
        rvScannedItems   = findViewById(R.id.rvScannedItems);
        // Save starts disabled. Only updateListSection enables it, once the adapter has at least
        // one item.
        btnSave.setEnabled(false);
    }

    private void setupRecyclerView() {
        scannedAdapter = new V5PutAwayScannedAdapter(this);
        scannedAdapter.setItemClickCallback(this::selectItem);
        scannedAdapter.setRemoveCallback(position -> {
            // If the removed row is the selected one, the selection is cleared first, so the
            // quantity box no longer shows a row that is about to disappear.
            if (scannedAdapter.getSelectedIndex() == position) clearSelection();
            scannedAdapter.removeAt(position);
            updateListSection();
        });
        rvScannedItems.setLayoutManager(new LinearLayoutManager(this));
        rvScannedItems.setAdapter(scannedAdapter);
        rvScannedItems.setNestedScrollingEnabled(false);
    }

    private void applyQuantityMode() {
        if (allowManualQuantity) {
            // Manual mode keeps the soft keyboard for the reference field and turns the quantity
            // box into a decimal number entry.
            etProductRef.setShowSoftInputOnFocus(true);
            etQuantity.setFocusable(true);
            etQuantity.setFocusableInTouchMode(true);
            // Solo numero y punto decimal
            etQuantity.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            etQuantity.setEnabled(true);
        } else {
            // Scanner por defecto: sin teclado en el campo de lectura
            etProductRef.setShowSoftInputOnFocus(false);
            // El espacio de cantidad queda oculto (no se pinta)
            sectionQuantity.setVisibility(View.GONE);
        }
        // Runs with an empty adapter here, so the list and quantity sections start hidden and save
        // stays disabled.
        updateListSection();
    }

    private void setupListeners() {
        // Boton lupa
        ImageView btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(v -> searchProduct());

        // Salto de linea del scanner en campo referencia
        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Handles scanners that type the terminator as text. For example "ABC123\n" is
                // rewritten to "ABC123" and searched. A result that is blank after trimming is not
                // searched.
                if (!scannerHandled && s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    etProductRef.setText(clean);
                    if (!clean.isEmpty()) searchProduct();
                    scannerHandled = false;
                }
            }
        });
        etProductRef.setOnKeyListener((v, keyCode, event) -> {
            // Handles Enter sent as a key event. Only ACTION_DOWN acts, so one press searches
            // once, and returning true consumes the key so no newline is inserted.
            if (!scannerHandled && event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                searchProduct();
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Manual qty
        ImageView btnApplyQuantity = findViewById(R.id.btnApplyQuantity);
        if (btnApplyQuantity != null) {
            btnApplyQuantity.setOnClickListener(v -> applyManualQuantity());
        }
        if (etQuantity != null) {
            etQuantity.setOnEditorActionListener((v, actionId, event) -> {
                // The keyboard's Done action applies the quantity just like the apply button.
                // Other editor actions pass through.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyManualQuantity();
                    return true;
                }
                return false;
            });
        }

        btnSave.setOnClickListener(v -> saveTask());
    }

    // ---- Buscar producto ----

    private void searchProduct() {
        String code = etProductRef.getText().toString().trim();
        // Blank input only shows a toast and sends no request.
        if (code.isEmpty()) {
            Toast.makeText(this, "Ingresa un código de producto.", Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        fetchProduct(code);
    }

    private void fetchProduct(String scannedCode) {
        // Both callbacks hide this dialog and clear the reference field, so the next scan starts
        // from an empty field whether the lookup succeeded or failed.
        Repository.showProgressDialog("Buscando...", "Validando producto en recepción.");
        V5PutAwayApi.ScanProduct(companyCode, warehouseCode, scannedCode, () -> {
            Repository.hideProgressDialog();
            // The result comes from a static field written by the API call, not from a callback
            // parameter.
            V5PutAwayProduct scanned = V5PutAwayApi.scannedProduct;
            etProductRef.setText("");

            // A null result leaves the list untouched and only returns focus to the reference
            // field.
            if (scanned == null) {
                etProductRef.requestFocus();
                return;
            }

            // Zero or negative stock is rejected with a toast and nothing is added.
            if (scanned.Stock <= 0) {
                Toast.makeText(this,
                    "\"" + scanned.Reference + "\" no tiene stock en recepción.",
                    Toast.LENGTH_LONG).show();
                etProductRef.requestFocus();
                return;
            }

            // A repeated reference increments its existing row instead of adding a duplicate. With
            // stock 3, quantity 2 becomes 3; a further scan shows the maximum toast and leaves 3.
            int existingPos = scannedAdapter.findByReference(scanned.Reference);
            if (existingPos >= 0) {
                // Ya esta en la lista: incrementar si no supera stock
                V5PutAwayScannedItem existing = scannedAdapter.getAll().get(existingPos);
                if (existing.Quantity >= existing.Stock) {
                    Toast.makeText(this,
                        "Stock máximo alcanzado (" + (int) existing.Stock + ") para \"" + existing.Reference + "\".",
                        Toast.LENGTH_SHORT).show();
                } else {
                    scannedAdapter.addQuantityAt(existingPos, 1.0);
                    updateListSection();
                }
                // The row is selected in both branches, so in manual mode the quantity box shows
                // it even when the stock limit stopped the increment.
                selectItem(existingPos);
            } else {
                // Item nuevo con cantidad inicial 1
                V5PutAwayScannedItem newItem = new V5PutAwayScannedItem(scanned);
                newItem.Quantity = 1.0;
                scannedAdapter.addItem(newItem);
                // The new row's index is taken as the last position, item count minus one.
                int newIndex = scannedAdapter.getItemCount() - 1;
                selectItem(newIndex);
                updateListSection();
            }
            etProductRef.requestFocus();

        }, () -> {
            Repository.hideProgressDialog();
            etProductRef.setText("");
            etProductRef.requestFocus();
        });
    }

    // ---- Lista: seleccionar item para editar cantidad ----

    private void selectItem(int index) {
        // Marks the row in the adapter. In manual mode it also shows the reference, plus the name
        // when non-empty, and loads the quantity cast to int, so 2.5 shows as "2". It then selects
        // the text so the next digits replace it.
        scannedAdapter.setSelectedIndex(index);
        if (allowManualQuantity) {
            V5PutAwayScannedItem item = scannedAdapter.getAll().get(index);
            tvEditingProduct.setText("Editando: " + item.Reference
                + (item.Name != null && !item.Name.isEmpty() ? " – " + item.Name : ""));
            etQuantity.setText(String.valueOf((int) item.Quantity));
            etQuantity.selectAll();
            etQuantity.requestFocus();
        }
    }

    private void clearSelection() {
        // -1 means no selection, which is what applyManualQuantity checks before doing anything.
        scannedAdapter.setSelectedIndex(-1);
        if (allowManualQuantity) {
            tvEditingProduct.setText("Selecciona un producto de la lista");
            etQuantity.setText("");
        }
    }

    // ---- Cantidad manual (solo en modo manual) ----

    private void applyManualQuantity() {
        // Checks run in this order: a row is selected, the text parses, the value is above 0, the
        // value does not exceed stock. Only then is confirmation asked.
        int selectedIndex = scannedAdapter.getSelectedIndex();
        if (selectedIndex < 0) {
            Toast.makeText(this, "Selecciona un producto de la lista para editar su cantidad.", Toast.LENGTH_SHORT).show();
            return;
        }

        String raw = etQuantity.getText().toString().trim();
        double newQty;
        try {
            // An empty field or text like "1.2.3" throws here and sets an error on the field
            // instead of changing the row.
            newQty = Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            etQuantity.setError("Cantidad inválida.");
            return;
        }
        if (newQty <= 0) {
            etQuantity.setError("La cantidad debe ser mayor a 0.");
            return;
        }

        V5PutAwayScannedItem item = scannedAdapter.getAll().get(selectedIndex);
        // Equal to stock is allowed. With stock 10, entering 12 is refused and 10 is accepted.
        if (newQty > item.Stock) {
            Toast.makeText(this,
                "Stock insuficiente. Máximo disponible: " + (int) item.Stock + " para \"" + item.Reference + "\".",
                Toast.LENGTH_SHORT).show();
            return;
        }

        ShowDialog.YesNo("Actualizar cantidad",
            "¿Establecer la cantidad de \"" + item.Reference + "\" a " + (int) newQty + "?",
            () -> {
                // Uses the index captured before the dialog opened, and runs only when the user
                // answers yes.
                scannedAdapter.setQuantityAt(selectedIndex, newQty);
                updateListSection();
                hideKeyboard();
                etProductRef.requestFocus();
            }, null);
    }

    // ---- UI: visibilidad de secciones y boton guardar ----

    private void updateListSection() {
        // The single place that derives section visibility and save enablement from whether the
        // adapter has items.
        boolean hasItems = !scannedAdapter.isEmpty();
        // Lista solo visible cuando hay items
        sectionItemsList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        // Espacio de cantidad solo visible en modo manual Y con items
        if (allowManualQuantity && hasItems) {
            sectionQuantity.setVisibility(View.VISIBLE);
        } else {
            sectionQuantity.setVisibility(View.GONE);
        }
        btnSave.setEnabled(hasItems);
    }

    // ---- Guardar con cantidades confirmadas ----

    private void saveTask() {
        // Guards a direct call even though the button is disabled while the list is empty.
        if (scannedAdapter.isEmpty()) {
            Toast.makeText(this, "Escanea al menos un producto.", Toast.LENGTH_SHORT).show();
            return;
        }

        Repository.showProgressDialog("Guardando...", "Creando acomodo.");

        if (putAwayId == 0) {
            // Nueva tarea: enviar todos los items
            V5PutAwayApi.CreateMulti(companyCode, warehouseCode,
                "", userId, scannedAdapter.getAll(), () -> {
                    Repository.hideProgressDialog();
                    Toast.makeText(this, "Acomodo creado exitosamente.", Toast.LENGTH_SHORT).show();
                    // The screen closes only on success. On failure just the dialog is hidden, and
                    // the list stays so the user can retry.
                    finish();
                }, () -> Repository.hideProgressDialog());
        } else {
            // Agregar detalles a existente uno por uno
            addDetailsSequentially(scannedAdapter.getAll(), 0);
        }
    }

    /**
     * Sends one item per call, starting the next only from the previous call's success callback,
     * so items go strictly in order. With 3 items, indexes 0, 1 and 2 are sent, and index 3 ends
     * the chain.
     */
    private void addDetailsSequentially(List<V5PutAwayScannedItem> items, int index) {
        if (index >= items.size()) {
            Repository.hideProgressDialog();
            Toast.makeText(this, "Productos añadidos al acomodo.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        V5PutAwayScannedItem item = items.get(index);
        V5PutAwayApi.AddDetail(companyCode, warehouseCode, putAwayId,
            item.Reference, item.Quantity,
            () -> addDetailsSequentially(items, index + 1),
            () -> {
                Repository.hideProgressDialog();
                clearSelection();
                // Rows 0 to index−1 were already added to the task, so they are removed from the
                // front. A retry then resends only the failed item and the ones after it. Failing
                // at index 2, for example, drops two rows.
                for (int i = 0; i < index; i++) scannedAdapter.removeAt(0);
                updateListSection();
                Toast.makeText(this, "Error al agregar \"" + item.Reference + "\". Se detiene el proceso.", Toast.LENGTH_LONG).show();
            });
    }

    // ---- Confirmar salida si hay items sin guardar ----

    @Override
    public void onBackPressed() {
        // Toolbar navigation also lands here, so both exits ask before discarding unsaved rows.
        if (!scannedAdapter.isEmpty()) {
            ShowDialog.YesNo("¿Salir sin guardar?",
                "Tienes " + scannedAdapter.getItemCount() + " producto(s) que no han sido guardados. ¿Deseas salir?",
                () -> super.onBackPressed(), null);
        } else {
            super.onBackPressed();
        }
    }
}
