/*
 * Shows the header of one chosen physical inventory and lets the user pick between a count and an
 * inspection. onCreate copies the launching intent's extras into the fields first, then bindViews
 * fills the labels and wires the buttons, so the fields must be set before binding. Each mode card
 * passes the same carried values on to its target screen through openTargetActivity.
 */
package com.telnolor.adgwmsapp.activities.v5.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;

public class V5InventoryModeActivity extends BaseActivity {
    private String companyCode = "";
    private String warehouseCode = "";
    private String warehouseName = "";
    private String inventoryCode = "";
    private String notes = "";
    private String date = "";
    /**
     * Defaults to "ABIERTO" when the activity is started without extras or without a "status" key.
     */
    private String status = "ABIERTO";
    private int partial = 0;
    private int userId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v5_inventory_mode);

        extractIntentData();
        bindViews();
    }

    /**
     * When the intent carries no extras bundle at all, every field keeps its initializer, so the
     * screen still renders with empty codes and the default status.
     */
    private void extractIntentData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            warehouseName = extras.getString("warehouseName", "");
            inventoryCode = extras.getString("inventoryCode", "");
            notes = extras.getString("notes", "");
            date = extras.getString("date", "");
            status = extras.getString("status", "ABIERTO");
            partial = extras.getInt("partial", 0);
            userId = extras.getInt("userId", 0);
        }
    }

    private void bindViews() {
        ImageButton btnClose = findViewById(R.id.btnClose);
        TextView tvModeSubtitle = findViewById(R.id.tvModeSubtitle);
        TextView tvInventoryBadgeStatus = findViewById(R.id.tvInventoryBadgeStatus);
        TextView tvInventoryDate = findViewById(R.id.tvInventoryDate);
        TextView tvInventoryNotes = findViewById(R.id.tvInventoryNotes);
        TextView tvInventoryWarehouse = findViewById(R.id.tvInventoryWarehouse);
        CardView cardModeCount = findViewById(R.id.cardModeCount);
        CardView cardModeInspection = findViewById(R.id.cardModeInspection);

        // Uses the trimmed warehouse name only when it has visible text, otherwise the code; for
        // example name "  " with code "A01" gives "A01", used by both the subtitle and the
        // warehouse label.
        String whDisplay = (warehouseName != null && !warehouseName.trim().isEmpty()) ? warehouseName.trim() : warehouseCode;

        tvModeSubtitle.setText("Inv: #" + inventoryCode + " • " + whDisplay);

        // An empty or blank status sent by the caller still shows "ABIERTO", not an empty badge.
        tvInventoryBadgeStatus.setText(status != null && !status.trim().isEmpty() ? status.trim() : "ABIERTO");
        tvInventoryDate.setText(date != null ? date.trim() : "");
        // Blank notes fall back to a generated title; for example inventoryCode "12" shows
        // "Inventario Físico #12".
        tvInventoryNotes.setText(notes != null && !notes.trim().isEmpty() ? notes.trim() : "Inventario Físico #" + inventoryCode);
        tvInventoryWarehouse.setText("Almacén: " + whDisplay);

        btnClose.setOnClickListener(v -> finish());

        cardModeCount.setOnClickListener(v -> openTargetActivity(V5InventoryPhysicalActivity.class));
        cardModeInspection.setOnClickListener(v -> openTargetActivity(V5InventoryInspectionActivity.class));
    }

    /**
     * Forwards the raw, untrimmed field values, not the trimmed display strings; date and status
     * are shown here but are not put on the intent.
     */
    private void openTargetActivity(Class<?> targetClass) {
        Intent intent = new Intent(this, targetClass);
        intent.putExtra("companyCode", companyCode);
        intent.putExtra("warehouseCode", warehouseCode);
        intent.putExtra("warehouseName", warehouseName);
        intent.putExtra("inventoryCode", inventoryCode);
        intent.putExtra("notes", notes);
        intent.putExtra("partial", partial);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }
}
