/*
 * Builds a manual putaway task from products that are scanned or typed in. A code comes from the
 * reference field by a barcode newline, the Enter key or the search button. It is looked up with
 * V5TaskApi.ScanProduct, and a found product is merged into the adapter's list, adding 1 to its
 * quantity and moving it to the top. When the SetQuantityOnClick setting is on, a quantity section
 * opens so that product's total can be overwritten. Saving turns every listed item into a
 * V5TaskDetail and sends them all through V5TaskApi.Create as a PUTAWAY task, which is read solely
 * from the adapter's list.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks.putaway;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayProduct;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * PutAwayTaskCreateActivity - Crear tarea manual de Acomodo (Putaway).
 * 
 * Actividad completa con header, búsqueda por código manual, lector de código
 * de barras, RecyclerView de items escaneados, sección de cantidad y botón
 * Guardar.
 */
public class PutAwayTaskCreateActivity extends BaseActivity {

    private EditText etProductRef, etQuantity;
    private TextView tvEditingProduct;
    private LinearLayout sectionQuantity;
    private Button btnSave;
    private RecyclerView rvScannedItems;
    private ScannedItemsAdapter adapter;

    /**
     * These are filled from the intent extras. With no extras bundle they stay null and userId
     * stays 0, and they are passed unchanged to both API calls.
     */
    private String companyCode, warehouseCode, costCenterCode;
    private int userId;
    private boolean allowManualQuantity;
    /**
     * This is the product whose quantity applyQuantity overwrites. While it is null, applyQuantity
     * returns without doing anything.
     */
    private V5PutAwayProduct currentEditingProduct;
    /**
     * Re-entrance guard. The watcher's own setText fires afterTextChanged again, and the flag
     * stops that nested call, and the key listener, from submitting the same code twice.
     */
    private boolean scannerHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putaway_task_create);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            costCenterCode = extras.getString("costCenterCode", "");
            userId = extras.getInt("userId", 0);
        }

        Setting setting = Setting.read();
        // A missing setting turns manual quantity off, so every scan just adds 1.
        allowManualQuantity = setting != null && setting.SetQuantityOnClick;

        // bindViews must run first, because the listener and RecyclerView setup dereference the
        // fields it assigns.
        bindViews();
        setupToolbar();
        setupListeners();
        setupRecyclerView();

        etProductRef.requestFocus();
    }

    private void bindViews() {
        etProductRef = findViewById(R.id.etProductRef);
        etQuantity = findViewById(R.id.etQuantity);
        tvEditingProduct = findViewById(R.id.tvEditingProduct);
        sectionQuantity = findViewById(R.id.sectionQuantity);
        btnSave = findViewById(R.id.btnSave);
        rvScannedItems = findViewById(R.id.rvScannedItems);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The back arrow only finishes the activity, so the scanned list is dropped without
        // saving.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupRecyclerView() {
        adapter = new ScannedItemsAdapter();
        rvScannedItems.setLayoutManager(new LinearLayoutManager(this));
        rvScannedItems.setAdapter(adapter);
    }

    private void setupListeners() {
        // TextWatcher para detectar \n del lector de código de barras
        etProductRef.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (scannerHandled)
                    return;
                // Scanners that append a newline are handled here. For example, text "ABC123\n"
                // becomes "ABC123" and is submitted once.
                if (s.toString().contains("\n")) {
                    scannerHandled = true;
                    String clean = s.toString().replace("\n", "").trim();
                    // This setText re-enters afterTextChanged synchronously, and that nested call
                    // returns at once because the flag is already true.
                    etProductRef.setText(clean);
                    if (!clean.isEmpty()) {
                        validateAndAddProduct(clean);
                    }
                    // The lookup is asynchronous, so the flag is cleared as soon as the request
                    // has been started, not when the response arrives.
                    scannerHandled = false;
                }
            }
        });

        // KeyListener para Enter manual
        etProductRef.setOnKeyListener((v, keyCode, event) -> {
            if (scannerHandled)
                return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                scannerHandled = true;
                // Empty text after trimming is ignored inside validateAndAddProduct, so pressing
                // Enter on an empty field does nothing.
                validateAndAddProduct(etProductRef.getText().toString().trim());
                scannerHandled = false;
                return true;
            }
            return false;
        });

        // Botón buscar
        findViewById(R.id.btnSearch).setOnClickListener(v -> {
            validateAndAddProduct(etProductRef.getText().toString().trim());
        });

        // Botón aplicar cantidad
        findViewById(R.id.btnApplyQuantity).setOnClickListener(v -> applyQuantity());
        etQuantity.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                applyQuantity();
                return true;
            }
            return false;
        });

        // Botón guardar
        btnSave.setOnClickListener(v -> saveTask());
    }

    /**
     * The result comes back later through the success or failure callback. In every branch the
     * reference field is cleared, so the next scan starts empty.
     */
    private void validateAndAddProduct(String code) {
        if (code.isEmpty())
            return;
        hideKeyboard();
        Repository.showProgressDialog("Validando...", "Buscando producto en recepción.");

        // Buscar el producto en recepción
        V5TaskApi.ScanProduct(companyCode, warehouseCode, code,
                () -> {
                    Repository.hideProgressDialog();
                    // The found product is read from the static V5TaskApi.scannedProduct rather
                    // than from a callback argument, and null is treated as not found.
                    V5PutAwayProduct product = V5TaskApi.scannedProduct;
                    if (product != null) {
                        etProductRef.setText("");
                        addProductToList(product);
                    } else {
                        etProductRef.setText("");
                        ShowDialog.Alert("Producto No Encontrado",
                                "El código leído '" + code + "' no corresponde a ningún producto en recepción.",
                                true, () -> etProductRef.requestFocus());
                    }
                },
                () -> {
                    Repository.hideProgressDialog();
                    etProductRef.setText("");
                    ShowDialog.Alert("Error de Red",
                            "Error al consultar el producto en recepción.", true, () -> etProductRef.requestFocus());
                });
    }

    private void addProductToList(V5PutAwayProduct product) {
        // Each accepted scan adds exactly 1. For example, scanning the same reference three times
        // produces one row showing 3.
        adapter.addOrUpdate(product, 1);

        if (allowManualQuantity) {
            // Mostrar sección de cantidad para editar
            currentEditingProduct = product;
            tvEditingProduct.setText("Editando: " + product.Reference +
                    " (" + (int) adapter.getQuantity(product.Reference) + ")");
            sectionQuantity.setVisibility(View.VISIBLE);
            etQuantity.setText(String.valueOf((int) adapter.getQuantity(product.Reference)));
            etProductRef.requestFocus();
            etProductRef.selectAll();
        } else {
            // Cantidad = 1 por defecto
            sectionQuantity.setVisibility(View.GONE);
            etProductRef.requestFocus();
        }
    }

    /**
     * The entered value replaces the row's total rather than adding to it. For example, if a row
     * shows 3 and the user enters 10, the row becomes 10. Decimals such as "2.5" parse, text that
     * does not parse shows a toast, and zero or negative values keep the section open.
     */
    private void applyQuantity() {
        String qtyStr = etQuantity.getText().toString().trim();
        if (qtyStr.isEmpty() || currentEditingProduct == null)
            return;

        try {
            double qty = Double.parseDouble(qtyStr);
            if (qty <= 0) {
                Toast.makeText(this, "La cantidad debe ser mayor a 0", Toast.LENGTH_SHORT).show();
                return;
            }
            adapter.setQuantity(currentEditingProduct, qty);
            sectionQuantity.setVisibility(View.GONE);
            currentEditingProduct = null;
            etProductRef.requestFocus();
            hideKeyboard();
        } catch (Exception e) {
            Toast.makeText(this, "Formato de cantidad inválido.", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveTask() {
        // This is the adapter's live list, not a copy, so the details below reflect any removals
        // made before saving.
        List<ScannedItem> items = adapter.getItems();
        if (items.isEmpty()) {
            Toast.makeText(this, "Debes agregar al menos un producto.", Toast.LENGTH_SHORT).show();
            return;
        }

        Repository.showProgressDialog("Guardando...", "Registrando tarea de acomodo.");

        // Construir los detalles
        List<V5TaskDetail> taskDetails = new ArrayList<>();
        for (ScannedItem item : items) {
            V5TaskDetail detail = new V5TaskDetail();
            detail.ProductReference = item.product.Reference;
            // This is the accumulated or manually overwritten quantity, sent as a double.
            detail.ExpectedQuantity = item.quantity;
            // No origin location is chosen on this screen, so 0 is sent for every line.
            detail.OriginLocationExpectedId = 0;
            taskDetails.add(detail);
        }

        // Crear tarea del tipo PUTAWAY
        V5TaskApi.Create("PUTAWAY",
                userId,
                userId,
                companyCode,
                warehouseCode,
                null,
                costCenterCode,
                taskDetails,
                () -> {
                    Repository.hideProgressDialog();
                    Toast.makeText(this, "Tarea creada con éxito.", Toast.LENGTH_SHORT).show();
                    finish();
                },
                () -> {
                    // On failure only the progress dialog closes, so the list stays on screen and
                    // saving can be retried.
                    Repository.hideProgressDialog();
                });
    }

    // ===================== Adapter =====================

    private class ScannedItemsAdapter extends RecyclerView.Adapter<ScannedItemsAdapter.ViewHolder> {
        private List<ScannedItem> items = new ArrayList<>();

        /**
         * References match case-insensitively, so "abc" and "ABC" share one row. A match is moved
         * to index 0, and notifyDataSetChanged is used because the row's position changes, not
         * just its contents.
         */
        public void addOrUpdate(V5PutAwayProduct product, double qty) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).product.Reference.equalsIgnoreCase(product.Reference)) {
                    items.get(i).quantity += qty;
                    // Mover al inicio (más reciente primero)
                    ScannedItem updated = items.remove(i);
                    items.add(0, updated);
                    notifyDataSetChanged();
                    return;
                }
            }
            // New references are also inserted at the top, so the newest scan is always first.
            items.add(0, new ScannedItem(product, qty));
            notifyItemInserted(0);
        }

        /**
         * This overwrites a row's quantity without moving it. If the row was removed in the
         * meantime, nothing changes.
         */
        public void setQuantity(V5PutAwayProduct product, double qty) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).product.Reference.equalsIgnoreCase(product.Reference)) {
                    items.get(i).quantity = qty;
                    notifyItemChanged(i);
                    return;
                }
            }
        }

        /**
         * Returns 0 for a reference that is not in the list.
         */
        public double getQuantity(String reference) {
            for (ScannedItem item : items) {
                if (item.product.Reference.equalsIgnoreCase(reference)) {
                    return item.quantity;
                }
            }
            return 0;
        }

        public List<ScannedItem> getItems() {
            return items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_putaway_task_scanned, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ScannedItem wrapper = items.get(position);
            V5PutAwayProduct item = wrapper.product;

            holder.tvRef.setText("REF: " + item.Reference);
            holder.tvName.setText(item.Name);
            holder.tvInfo.setText(item.Unit + " / " + (item.Brand != null ? item.Brand : "--"));
            // The display truncates to int, while the stored value keeps any fraction.
            holder.tvQty.setText(String.valueOf((int) wrapper.quantity));

            holder.btnRemove.setOnClickListener(v -> {
                // The position is read at click time, because inserts and moves to index 0 make
                // the position captured at bind time stale.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    items.remove(pos);
                    notifyItemRemoved(pos);
                    // This refreshes the rows after the removed one so their bindings match their
                    // new positions.
                    notifyItemRangeChanged(pos, items.size());
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvRef, tvName, tvInfo, tvQty;
            ImageView btnRemove;

            ViewHolder(@NonNull View v) {
                super(v);
                tvRef = v.findViewById(R.id.tvItemRef);
                tvName = v.findViewById(R.id.tvItemName);
                tvInfo = v.findViewById(R.id.tvItemInfo);
                tvQty = v.findViewById(R.id.tvItemQty);
                btnRemove = v.findViewById(R.id.btnRemoveItem);
            }
        }
    }

    // ===================== Modelo interno =====================

    private static class ScannedItem {
        /**
         * The quantity is a double so that fractional manual amounts survive until they are saved.
         */
        V5PutAwayProduct product;
        double quantity;

        ScannedItem(V5PutAwayProduct p, double q) {
            product = p;
            quantity = q;
        }
    }
}
