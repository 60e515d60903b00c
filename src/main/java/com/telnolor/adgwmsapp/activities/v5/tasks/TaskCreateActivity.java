/*
 * Collects an origin location id, a product reference and a quantity from three text fields and
 * sends them to the V5 task API. A positive taskId in the intent extras adds one detail to that
 * existing task; otherwise a new PUTAWAY task is created whose single detail is this product.
 * onCreate reads the extras, sets the title and button label for the chosen mode, and wires the
 * button to saveTask. saveTask validates and parses the input, shows a progress dialog and calls
 * the API; both callbacks hide the dialog, and only success closes the screen.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.repository.Repository;

import java.util.Collections;

/**
 * Task Creation or Extension Activity.
 * Supports adding details to an existing task (Add Item) or creating a brand-new task.
 */
public class TaskCreateActivity extends BaseActivity {

    /**
     * A positive value selects add-to-existing-task mode; it stays 0 when the extras or the key
     * are absent, which selects creation.
     */
    private int taskId;
    private String companyCode;
    private String warehouseCode;
    private String costCenterCode;
    /**
     * Passed as both user id arguments when creating a task.
     */
    private int userId;

    private TextInputEditText etOrigin;
    private TextInputEditText etProductRef;
    private TextInputEditText etQuantity;
    private Button btnCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_create);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            taskId = extras.getInt("taskId", 0);
            companyCode = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            costCenterCode = extras.getString("costCenterCode", "");
            userId = extras.getInt("userId", 0);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title switches on the same taskId > 0 test that saveTask uses, so the header
            // always matches the action the button performs.
            getSupportActionBar().setTitle(taskId > 0 ? "Añadir a Tarea #" + taskId : "Nueva Tarea: PUTAWAY");
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        etOrigin = findViewById(R.id.etOrigin);
        etProductRef = findViewById(R.id.etProductRef);
        etQuantity = findViewById(R.id.etQuantity);
        btnCreate = findViewById(R.id.btnCreate);

        // If adding to existing task, update button text
        if (taskId > 0) {
            btnCreate.setText("Añadir Ítem");
        }

        btnCreate.setOnClickListener(v -> saveTask());
    }

    private void saveTask() {
        // Fields are trimmed, so input made only of spaces counts as empty.
        String originStr = etOrigin.getText().toString().trim();
        String productRef = etProductRef.getText().toString().trim();
        String qtyStr = etQuantity.getText().toString().trim();

        if (originStr.isEmpty() || productRef.isEmpty() || qtyStr.isEmpty()) {
            Toast.makeText(this, "Todos los campos son requeridos", Toast.LENGTH_SHORT).show();
            return;
        }

        int originId;
        double quantity;
        try {
            // Origin must be an integer id while quantity may be fractional; for example "12" and
            // "2.5" give originId 12 and quantity 2.5, whereas "12a" fails and shows a toast
            // without contacting the API.
            originId = Integer.parseInt(originStr);
            quantity = Double.parseDouble(qtyStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Formato numérico inválido", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is shown once before either branch, and every success and failure callback
        // below hides it. On failure the screen stays open, so the user can correct the fields and
        // retry.
        Repository.showProgressDialog("Guardando", "Procesando tarea...");

        if (taskId > 0) {
            // Extend Existing Task (Add Detail)
            V5TaskApi.AddDetail(taskId, productRef, quantity, originId,
                    () -> {
                        Repository.hideProgressDialog();
                        Toast.makeText(this, "Ítem añadido con éxito", Toast.LENGTH_SHORT).show();
                        finish();
                    },
                    () -> Repository.hideProgressDialog());
        } else {
            // Create New Task with this product as its only item (no destination, as in PutAwayTaskCreate)
            V5TaskDetail item = new V5TaskDetail();
            item.ProductReference = productRef;
            item.ExpectedQuantity = quantity;
            item.OriginLocationExpectedId = originId;
            // The null argument leaves the task's destination unset, and the list holds exactly
            // one detail.
            V5TaskApi.Create("PUTAWAY", userId, userId, companyCode, warehouseCode, null, costCenterCode,
                    Collections.singletonList(item),
                    () -> {
                        Repository.hideProgressDialog();
                        Toast.makeText(this, "Tarea creada con éxito", Toast.LENGTH_SHORT).show();
                        finish();
                    },
                    () -> Repository.hideProgressDialog());
        }
    }
}
