/*
 * Shows the items of one warehouse task and how many are done, using the task id and context codes
 * taken from the launching intent. onCreate reads the extras, titles the toolbar, and then builds
 * the list, the add button and the first load, in that order, because loading and progress both
 * use the adapter made in setupRecyclerView. Items come from V5TaskApi.GetDetails, whose result is
 * read from the static V5TaskApi.taskDetails field in the success callback. Tapping an item opens
 * its execution screen, swiping left asks to delete it, the add button opens a create screen, and
 * onResume reloads the list.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskCreateActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPlacementActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5TaskDetailAdapter;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.PalletQrHelper;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.List;

public class TaskDetailActivity extends BaseActivity {

    private V5TaskDetailAdapter adapter;
    /**
     * Context values copied from the intent extras and passed unchanged to the screens this one
     * opens; without extras they keep their Java defaults of 0 and null.
     */
    private int taskId;
    private String taskType;
    private String companyCode;
    private String warehouseCode;
    private String costCenterCode;
    private int userId;
    private String originWarehouseCode;
    private String destinationWarehouseCode;

    private LinearProgressIndicator progressBar;
    private TextView tvProgressLabel;
    private TextView tvProgressPercent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            taskId = b.getInt("taskId", 0);
            // A missing taskType key falls back to "PUTAWAY", which makes the add button open the
            // put-away create screen.
            taskType = b.getString("taskType", "PUTAWAY");
            companyCode = b.getString("companyCode", "");
            warehouseCode = b.getString("warehouseCode", "");
            costCenterCode = b.getString("costCenterCode", "");
            userId = b.getInt("userId", 0);
            originWarehouseCode = b.getString("originWarehouseCode", "");
            destinationWarehouseCode = b.getString("destinationWarehouseCode", "");
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            String displayType = taskType;
            // Known type codes are matched ignoring case and shown as Spanish labels, and any
            // other code is shown as given; for example taskId 12 with "picking" gives the title
            // "Tarea #12 (Picking)".
            if ("TRANSFER_DISPATCH".equalsIgnoreCase(taskType))
                displayType = "Despacho Transferencia";
            else if ("TRANSFER_RECEPTION".equalsIgnoreCase(taskType))
                displayType = "Recepción Transferencia";
            else if ("PICKING".equalsIgnoreCase(taskType))
                displayType = "Picking";
            else if ("RECEPTION".equalsIgnoreCase(taskType))
                displayType = "Recepción";
            else if ("PUTAWAY".equalsIgnoreCase(taskType))
                displayType = "PutAway";
            else if ("INVENTORY_COUNT".equalsIgnoreCase(taskType))
                displayType = "Conteo Inventario";
            else if ("WAREHOUSE_TRANSFER".equalsIgnoreCase(taskType))
                displayType = "Transferencia";
            getSupportActionBar().setTitle("Tarea #" + taskId + " (" + displayType + ")");
        }
        // The toolbar's up arrow closes this screen and returns to whatever launched it.
        toolbar.setNavigationOnClickListener(v -> finish());

        progressBar = findViewById(R.id.progressBar);
        tvProgressLabel = findViewById(R.id.tvProgressLabel);
        tvProgressPercent = findViewById(R.id.tvProgressPercent);

        // The adapter must exist before loadDetails runs, because the load callback fills it and
        // updateProgress counts its rows.
        setupRecyclerView();
        setupFab();
        loadDetails();
    }

    private void setupRecyclerView() {
        adapter = new V5TaskDetailAdapter(this);
        // A tapped row's item goes to openTaskExecution, which chooses the next screen by task
        // type.
        adapter.setCallback(detail -> openTaskExecution(detail));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Swipe left asks to delete the item from the task
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv,
                    @NonNull RecyclerView.ViewHolder vh,
                    @NonNull RecyclerView.ViewHolder target) {
                // Returning false turns down every drag, so rows can only be swiped and never
                // reordered.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is captured at swipe time and reused in the dialog and API
                // callbacks to remove or restore that row.
                int position = viewHolder.getAdapterPosition();
                V5TaskDetail detail = adapter.get(position);
                if (detail == null)
                    return;

                // A swiped row stays off screen until the adapter is told about it, so cancelling
                // the dialog or a failed delete calls notifyItemChanged to redraw the row in
                // place.
                ShowDialog.YesNo("Eliminar ítem",
                        "¿Deseas eliminar " + detail.ProductName + " de la tarea?",
                        () -> {
                            Repository.showProgressDialog("Eliminando...", "");
                            V5TaskApi.DeleteDetail(
                                    detail.Id,
                                    () -> {
                                        Repository.hideProgressDialog();
                                        // The row is removed only after the server delete
                                        // succeeds, and the progress bar is then recomputed from
                                        // the smaller list.
                                        adapter.removeAt(position);
                                        updateProgress();
                                        Toast.makeText(TaskDetailActivity.this,
                                                "Ítem eliminado.", Toast.LENGTH_SHORT).show();
                                    },
                                    () -> {
                                        Repository.hideProgressDialog();
                                        adapter.notifyItemChanged(position);
                                    });
                        },
                        () -> adapter.notifyItemChanged(position));
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * A PUTAWAY task opens the put-away create screen with the context codes and this task id;
     * every other type opens the transfer pickup screen and also passes the origin and destination
     * warehouse codes.
     */
    private void setupFab() {
        FloatingActionButton fab = findViewById(R.id.fabAddItem);
        fab.setOnClickListener(v -> {
            Bundle b = new Bundle();
            b.putString("companyCode", companyCode);
            b.putString("warehouseCode", warehouseCode);
            b.putString("costCenterCode", costCenterCode);
            b.putInt("userId", userId);
            b.putInt("taskId", taskId);
            if ("PUTAWAY".equalsIgnoreCase(taskType)) {
                openActivity(PutAwayTaskCreateActivity.class, false, b);
            } else {
                b.putString("originWarehouseCode", originWarehouseCode);
                b.putString("destinationWarehouseCode", destinationWarehouseCode);
                openActivity(TransferTaskPickupActivity.class, false, b);
            }
        });
    }

    private void loadDetails() {
        Repository.showProgressDialog("Cargando...", "Obteniendo ítems de la tarea.");
        // The progress dialog is hidden on both success and failure; a null result list leaves the
        // rows already shown untouched.
        V5TaskApi.GetDetails(
                taskId,
                () -> {
                    Repository.hideProgressDialog();
                    List<V5TaskDetail> details = V5TaskApi.taskDetails;
                    if (details != null) {
                        adapter.set(details);
                        updateProgress();
                    }
                },
                () -> Repository.hideProgressDialog());
    }

    private void updateProgress() {
        int total = adapter.getItemCount();
        int completed = adapter.getCompletedCount();
        // The ratio is computed in double and then truncated, so 2 of 3 done gives 66.67 and then
        // 66; an empty list gives 0 instead of dividing by zero.
        int percent = total > 0 ? (int) ((completed * 100.0) / total) : 0;
        tvProgressLabel.setText(completed + " / " + total + " ítems completados");
        tvProgressPercent.setText(percent + "%");
        progressBar.setProgress(percent);
    }

    /**
     * Packs the chosen item and the task context for the execution screen; currentItem is the
     * completed count plus one, so 3 done out of 5 sends item 4 of 5.
     */
    private void openTaskExecution(V5TaskDetail detail) {
        Bundle b = new Bundle();
        b.putInt("taskId", taskId);
        b.putString("taskType", taskType);
        b.putInt("detailId", detail.Id);
        b.putString("productReference", detail.ProductReference);
        b.putString("productName", detail.ProductName);
        b.putDouble("expectedQuantity", detail.ExpectedQuantity);
        b.putDouble("processedQuantity", detail.ProcessedQuantity);
        b.putInt("originLocationId", detail.OriginLocationExpectedId);
        b.putString("originLocationName", detail.OriginLocationExpectedName);
        b.putString("companyCode", companyCode);
        b.putString("warehouseCode", warehouseCode);
        b.putString("costCenterCode", costCenterCode);
        b.putInt("userId", userId);
        b.putString("originWarehouseCode", originWarehouseCode);
        b.putString("destinationWarehouseCode", destinationWarehouseCode);
        b.putInt("recommendedLocationId", detail.RecommendedDestinationLocationId);
        b.putString("recommendedLocationName", detail.RecommendedDestinationLocationName);
        b.putInt("currentItem", adapter.getCompletedCount() + 1);
        b.putInt("totalItems", adapter.getItemCount());

        // For PUTAWAY the bundle is not used: PalletQrHelper receives only task-level values and
        // this screen closes, while other types open the placement screen with the bundle and keep
        // this screen underneath.
        if ("PUTAWAY".equalsIgnoreCase(taskType)) {
            PalletQrHelper.openPutAwayTask(this, taskId, taskType, companyCode, warehouseCode, userId);
            finish();
        } else {
            openActivity(TransferTaskPlacementActivity.class, false, b);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading when the screen comes back refreshes the rows and the progress after an
        // execution or create screen has changed the task.
        if (adapter != null) {
            loadDetails();
        }
    }
}
