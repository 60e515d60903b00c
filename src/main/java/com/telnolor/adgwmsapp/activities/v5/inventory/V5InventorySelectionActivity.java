/*
 * Lists the open physical inventories of the session's active company and warehouse and opens the
 * mode screen for the one tapped. onCreate resolves the session values, binds views and creates
 * the adapter before the first load, because the load callbacks use both. onResume loads again, so
 * a new screen queries twice and the list refreshes whenever the user comes back. The results are
 * read from the static V5InventoryPhysicalApi.openInventories inside the callbacks, not passed to
 * them. A selection hands the item's values to V5InventoryModeActivity, falling back to the
 * session values where the item has none.
 */
package com.telnolor.adgwmsapp.activities.v5.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5InventoryOpenAdapter;
import com.telnolor.adgwmsapp.api.v5.V5InventoryPhysicalApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v5.V5PhysicalInventoryOpen;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.ArrayList;

public class V5InventorySelectionActivity extends BaseActivity {

    private RecyclerView rvInventories;
    private LinearLayout layoutEmpty;
    private TextView tvWarehouseHeader;
    private ImageButton btnClose;
    private ImageButton btnRefresh;
    private V5InventoryOpenAdapter adapter;

    private String companyCode = "";
    private String warehouseCode = "";
    private String warehouseName = "";
    private int userId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_inventory_selection);

        // Must run before bindViews, which builds the header from warehouseName.
        resolveSessionData();
        bindViews();
        setupRecyclerView();
        loadOpenInventories();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate on first launch, so the first opening triggers a second
        // request.
        loadOpenInventories();
    }

    private void resolveSessionData() {
        Company active = Company.read();
        if (active != null && active.CompanyCode != null) {
            companyCode = active.CompanyCode;
        }

        Warehouse warehouse;
        if (!companyCode.isEmpty()) {
            warehouse = Warehouse.readActive(companyCode);
        } else {
            warehouse = Warehouse.readDefault();
        }

        if (warehouse == null && !companyCode.isEmpty()) {
            warehouse = Warehouse.readDefault(companyCode);
        }

        if (warehouse == null) {
            warehouse = Warehouse.readDefault();
        }

        if (warehouse != null && warehouse.WarehouseCode != null) {
            warehouseCode = warehouse.WarehouseCode;
            // Falls back to the code so the header still has a name to show.
            warehouseName = warehouse.Name != null ? warehouse.Name : warehouse.WarehouseCode;
        }

        User user = User.readUser();
        if (user != null) {
            userId = user.UserId;
        }
    }

    private void bindViews() {
        rvInventories = findViewById(R.id.rvInventories);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        tvWarehouseHeader = findViewById(R.id.tvWarehouseHeader);
        btnClose = findViewById(R.id.btnClose);
        btnRefresh = findViewById(R.id.btnRefresh);

        // With no name, the header keeps whatever text the layout gives it.
        if (!warehouseName.isEmpty()) {
            tvWarehouseHeader.setText("Almacén: " + warehouseName + " • Seleccione para iniciar conteo");
        }

        btnClose.setOnClickListener(v -> finish());
        btnRefresh.setOnClickListener(v -> loadOpenInventories());
    }

    private void setupRecyclerView() {
        rvInventories.setLayoutManager(new LinearLayoutManager(this));
        adapter = new V5InventoryOpenAdapter(this::onInventorySelected);
        rvInventories.setAdapter(adapter);
    }

    private void loadOpenInventories() {
        // Without both codes no request is made and an alert is shown; the list keeps its previous
        // state.
        if (companyCode.isEmpty() || warehouseCode.isEmpty()) {
            ShowDialog.Alert("Sesión", "Debe tener una compañía y almacén activos para listar inventarios.", true);
            return;
        }

        Repository.showProgressDialog("Cargando inventarios", "Consultando inventarios abiertos...");
        V5InventoryPhysicalApi.GetOpenInventories(
                companyCode,
                warehouseCode,
                () -> {
                    Repository.hideProgressDialog();
                    // A null or empty result both lead to the empty state, and the adapter is
                    // cleared so no stale rows remain.
                    if (V5InventoryPhysicalApi.openInventories == null || V5InventoryPhysicalApi.openInventories.isEmpty()) {
                        rvInventories.setVisibility(View.GONE);
                        layoutEmpty.setVisibility(View.VISIBLE);
                        adapter.setItems(new ArrayList<>());
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                        rvInventories.setVisibility(View.VISIBLE);
                        adapter.setItems(V5InventoryPhysicalApi.openInventories);
                    }
                },
                () -> {
                    Repository.hideProgressDialog();
                    rvInventories.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                }
        );
    }

    private void onInventorySelected(V5PhysicalInventoryOpen item) {
        if (item == null)
            return;

        Intent intent = new Intent(this, V5InventoryModeActivity.class);
        // Each of the first three values prefers the item's own field and uses the session value
        // only when that field is null.
        intent.putExtra("companyCode", item.CompanyCode != null ? item.CompanyCode : companyCode);
        intent.putExtra("warehouseCode", item.WarehouseCode != null ? item.WarehouseCode : warehouseCode);
        intent.putExtra("warehouseName", item.WarehouseName != null ? item.WarehouseName : warehouseName);
        intent.putExtra("inventoryCode", item.InventoryCode);
        intent.putExtra("notes", item.getDisplayNotes());
        // Null date and status become "" and "ABIERTO" so the mode screen always gets a string for
        // both keys.
        intent.putExtra("date", item.Date != null ? item.Date : "");
        intent.putExtra("status", item.Status != null ? item.Status : "ABIERTO");
        intent.putExtra("partial", item.Partial);
        // userId always comes from the logged-in session user, never from the selected item.
        intent.putExtra("userId", userId);
        startActivity(intent);
    }
}
