/*
 * Lists the tasks assigned to the current user and sends each one to the screen that matches its
 * task type. onCreate reads the active company, warehouse, cost center and user on a background
 * thread, then stores their codes on the main thread, and only after that builds the list, the
 * create button and the first load, which all depend on those codes. Task lists and items come
 * from V5TaskApi calls whose results are read from its static fields inside the success callbacks.
 * For dispatch and picking tasks the items are fetched first, and the first item not yet fully
 * picked decides between the pickup screen and the placement screen.
 */
package com.telnolor.adgwmsapp.activities.v5.tasks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.picking.PickingTaskPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.picking.PickingTaskPlacementActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.putaway.PutAwayTaskCreateActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.reception.ReceptionTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferDispatchPickupActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferDispatchPlacementActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferReceptionTaskActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.transfer.TransferTaskPickupActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5TaskAdapter;
import com.telnolor.adgwmsapp.api.v5.V5TaskApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v5.V5TaskDetail;
import com.telnolor.adgwmsapp.models.v5.V5TaskExecution;
import com.telnolor.adgwmsapp.models.v5.V5TaskHeader;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.PalletQrHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskListActivity extends BaseActivity {

    /**
     * These stay null or 0 until the background read posts its results; a null company or
     * warehouse code stops loadAssignedTasks from querying.
     */
    private V5TaskAdapter adapter;
    private String companyCode;
    private String warehouseCode;
    private String costCenterCode;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        // A single-thread executor runs the storage reads away from the UI thread, and the handler
        // bound to the main looper brings the results back to it.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // Active company, warehouse, cost center and user are read off the main thread
        executorService.execute(() -> {
            Company activeCompany = Company.readActive();
            // Warehouse and cost center are looked up by the active company's catalog code, so
            // both stay null when there is no active company.
            Warehouse activeWarehouse = activeCompany != null
                    ? Warehouse.readActive(activeCompany.CompanyCatalogCode) : null;
            CostCenter activeCostCenter = activeCompany != null
                    ? CostCenter.readActive(activeCompany.CompanyCatalogCode) : null;
            User user = User.readUser();

            // The fields and views are set inside the posted runnable because the adapter and the
            // RecyclerView must be touched only on the main thread.
            handler.post(() -> {
                if (activeCompany != null) {
                    companyCode = activeCompany.CompanyCode;
                }
                if (activeWarehouse != null) {
                    warehouseCode = activeWarehouse.WarehouseCode;
                }
                if (activeCostCenter != null) {
                    costCenterCode = activeCostCenter.CostCenterCode;
                }
                if (user != null) {
                    userId = user.UserId;
                }

                // Setup happens here rather than directly in onCreate, so the adapter stays null
                // until the codes are known; onResume checks for that null to skip loading too
                // early.
                setupRecyclerView();
                setupFab();
                loadAssignedTasks();
            });
        });
        // shutdown still lets the task already submitted run to the end and accepts no new work,
        // so the executor's thread ends once the read is done.
        executorService.shutdown();
    }

    private void setupRecyclerView() {
        adapter = new V5TaskAdapter(this);
        // A tapped task header goes to openTaskDetail, which routes it by its TaskType.
        adapter.setCallback(task -> openTaskDetail(task));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setupFab() {
        FloatingActionButton fab = findViewById(R.id.fabCreate);
        fab.setOnClickListener(
                v -> {
                    // The chosen index decides the screen: 0 opens put-away creation, and any
                    // other index opens transfer pickup; both get taskId 0 instead of an existing
                    // task's id.
                    String[] options = { "PutAway", "Transferencia Directa" };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Seleccionar tipo de tarea");
                    builder.setItems(
                            options,
                            (dialog, which) -> {
                                Bundle b = new Bundle();
                                b.putString("companyCode", companyCode);
                                b.putString("warehouseCode", warehouseCode);
                                b.putString("costCenterCode", costCenterCode);
                                b.putInt("userId", userId);
                                b.putInt("taskId", 0);
                                if (which == 0) {
                                    openActivity(PutAwayTaskCreateActivity.class, false, b);
                                } else {
                                    openActivity(TransferTaskPickupActivity.class, false, b);
                                }
                            });
                    builder.show();
                });
    }

    private void loadAssignedTasks() {
        // Nothing is loaded when the company or warehouse code is missing, for example when no
        // warehouse is active; userId is not checked and may still be 0.
        if (companyCode == null || warehouseCode == null) {
            return;
        }
        Repository.showProgressDialog("Cargando...", "Obteniendo tareas asignadas.");
        V5TaskApi.GetAssignedTasks(
                companyCode,
                warehouseCode,
                userId,
                () -> {
                    Repository.hideProgressDialog();
                    // A null result leaves the list as it was, and the dialog is hidden on both
                    // paths so it cannot stay on screen.
                    if (V5TaskApi.assignedTasks != null) {
                        adapter.set(V5TaskApi.assignedTasks);
                    }
                },
                () -> Repository.hideProgressDialog());
    }

    /**
     * Builds one bundle for every route, but only the TaskDetail, reception, transfer reception
     * and warehouse transfer screens receive it; dispatch, picking and put-away build their own
     * arguments from the header.
     */
    private void openTaskDetail(V5TaskHeader task) {
        Bundle b = new Bundle();
        // Each value is stored under both a camelCase and a PascalCase key, so a target screen
        // finds it whichever spelling it reads.
        b.putInt("taskId", task.Id);
        b.putInt("TASK_ID", task.Id);
        b.putString("taskType", task.TaskType);
        b.putString("TaskType", task.TaskType);
        b.putString("docNumber", task.DocNumber);
        b.putString("DocNumber", task.DocNumber);
        b.putString("companyCode", companyCode);
        b.putString("CompanyCode", companyCode);
        b.putString("originWarehouseCode", task.OriginWarehouseCode);
        b.putString("OriginWarehouseCode", task.OriginWarehouseCode);
        b.putString("destinationWarehouseCode", task.DestinationWarehouseCode);
        b.putString("DestinationWarehouseCode", task.DestinationWarehouseCode);
        // The warehouse passed on is the destination for TRANSFER_RECEPTION and the origin for
        // every other type, replacing the active warehouse code loaded at start-up.
        b.putString(
                "warehouseCode",
                "TRANSFER_RECEPTION".equalsIgnoreCase(task.TaskType)
                        ? task.DestinationWarehouseCode
                        : task.OriginWarehouseCode);
        b.putString(
                "WarehouseCode",
                "TRANSFER_RECEPTION".equalsIgnoreCase(task.TaskType)
                        ? task.DestinationWarehouseCode
                        : task.OriginWarehouseCode);
        b.putString("costCenterCode", costCenterCode);
        b.putString("CostCenterCode", costCenterCode);
        b.putInt("userId", userId);
        b.putInt("UserId", userId);
        b.putBoolean("UsePallets", task.UsePallets);
        b.putBoolean("usePallets", task.UsePallets);

        // Type codes are compared ignoring case; any type not listed here, such as
        // INVENTORY_COUNT, falls through to the generic TaskDetailActivity.
        if ("TRANSFER_RECEPTION".equalsIgnoreCase(task.TaskType)) {
            openActivity(TransferReceptionTaskActivity.class, false, b);
        } else if ("RECEPTION".equalsIgnoreCase(task.TaskType)) {
            openActivity(ReceptionTaskActivity.class, false, b);
        } else if ("TRANSFER_DISPATCH".equalsIgnoreCase(task.TaskType)) {
            openTransferDispatchTask(task);
        } else if ("PICKING".equalsIgnoreCase(task.TaskType)) {
            openPickingTask(task);
        } else if ("WAREHOUSE_TRANSFER".equalsIgnoreCase(task.TaskType)) {
            openActivity(TransferTaskPickupActivity.class, false, b);
        } else if ("PUTAWAY".equalsIgnoreCase(task.TaskType)) {
            PalletQrHelper.openPutAwayTask(this, task, userId);
        } else {
            openActivity(TaskDetailActivity.class, false, b);
        }
    }

    /**
     * Fetches the task's items to decide where a transfer dispatch continues: the pickup screen
     * for the first item still short of its expected quantity, or the placement screen when none
     * is.
     */
    private void openTransferDispatchTask(V5TaskHeader task) {
        if (task == null)
            return;

        Repository.showProgressDialog("Cargando...", "Consultando estado de Despacho de Transferencia.");
        V5TaskApi.GetDetails(
                task.Id,
                () -> {
                    Repository.hideProgressDialog();
                    List<V5TaskDetail> details = V5TaskApi.taskDetails;

                    V5TaskDetail pendingPickupDetail = null;

                    if (details != null) {
                        // For each item, only executions whose StepType is PICKUP are summed; for
                        // example, expected 10 with pickups of 4 and 3 gives 7, so that item is
                        // pending, and the null check keeps the first pending item even when later
                        // items also qualify.
                        for (V5TaskDetail d : details) {
                            double picked = 0;
                            if (d.Executions != null) {
                                for (V5TaskExecution ex : d.Executions) {
                                    if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                        picked += ex.ProcessedQuantity;
                                    }
                                }
                            }
                            if (picked < d.ExpectedQuantity && pendingPickupDetail == null) {
                                pendingPickupDetail = d;
                            }
                        }
                    }

                    if (pendingPickupDetail != null) {
                        // The picked amount is summed again for the chosen item, so the pickup
                        // screen gets how much is already done, 7 in the example above.
                        double alreadyPicked = 0;
                        if (pendingPickupDetail.Executions != null) {
                            for (V5TaskExecution ex : pendingPickupDetail.Executions) {
                                if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                    alreadyPicked += ex.ProcessedQuantity;
                                }
                            }
                        }

                        Intent intent = new Intent(this, TransferDispatchPickupActivity.class);
                        intent.putExtra("taskId", task.Id);
                        intent.putExtra("detailId", pendingPickupDetail.Id);
                        intent.putExtra("companyCode", companyCode);
                        // Pickup takes place in the origin warehouse, so the origin code is passed
                        // both as warehouseCode and as originWarehouseCode.
                        intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                        intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
                        intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
                        intent.putExtra("costCenterCode", costCenterCode);
                        intent.putExtra("userId", userId);
                        intent.putExtra("productReference", pendingPickupDetail.ProductReference);
                        intent.putExtra("productName", pendingPickupDetail.ProductName);
                        intent.putExtra("alreadyPicked", alreadyPicked);
                        intent.putExtra("expectedQuantity", pendingPickupDetail.ExpectedQuantity);
                        intent.putExtra("originLocationId", pendingPickupDetail.OriginLocationExpectedId);
                        intent.putExtra("originLocationName", pendingPickupDetail.OriginLocationExpectedName);
                        intent.putExtra("originLocationDescription", pendingPickupDetail.OriginLocationExpectedDescription);
                        // currentItem is always 1 here, and totalItems is the size of the item
                        // list, or 1 when the list is null.
                        intent.putExtra("currentItem", 1);
                        intent.putExtra("totalItems", details != null ? details.size() : 1);
                        startActivity(intent);
                    } else {
                        // Reached when no item is short, which also covers a null or empty item
                        // list, so such a task goes straight to placement.
                        Intent intent = new Intent(this, TransferDispatchPlacementActivity.class);
                        intent.putExtra("taskId", task.Id);
                        intent.putExtra("companyCode", companyCode);
                        intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                        intent.putExtra("originWarehouseCode", task.OriginWarehouseCode);
                        intent.putExtra("destinationWarehouseCode", task.DestinationWarehouseCode);
                        intent.putExtra("costCenterCode", costCenterCode);
                        intent.putExtra("userId", userId);
                        startActivity(intent);
                    }
                },
                () -> {
                    // On a failed fetch the dialog is hidden and no screen opens, leaving the user
                    // on the list.
                    Repository.hideProgressDialog();
                });
    }

    /**
     * Applies the same first-pending-item rule as transfer dispatch to a picking task, but also
     * passes unit, conversion, ramp and wave data to the pickup and placement screens.
     */
    private void openPickingTask(V5TaskHeader task) {
        if (task == null)
            return;

        Repository.showProgressDialog("Cargando...", "Consultando estado de tarea Picking.");
        V5TaskApi.GetDetails(
                task.Id,
                () -> {
                    Repository.hideProgressDialog();
                    List<V5TaskDetail> details = V5TaskApi.taskDetails;

                    V5TaskDetail pendingPickupDetail = null;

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
                            // As in dispatch, the first item whose PICKUP quantities add up to
                            // less than ExpectedQuantity is chosen, and later pending items are
                            // ignored.
                            if (picked < d.ExpectedQuantity && pendingPickupDetail == null) {
                                pendingPickupDetail = d;
                            }
                        }
                    }

                    if (pendingPickupDetail != null) {
                        // Si queda algo por recoger, vamos a PickingTaskPickupActivity
                        double alreadyPicked = 0;
                        if (pendingPickupDetail.Executions != null) {
                            for (V5TaskExecution ex : pendingPickupDetail.Executions) {
                                if ("PICKUP".equalsIgnoreCase(ex.StepType)) {
                                    alreadyPicked += ex.ProcessedQuantity;
                                }
                            }
                        }

                        Intent intent = new Intent(this, PickingTaskPickupActivity.class);
                        intent.putExtra("taskId", task.Id);
                        intent.putExtra("detailId", pendingPickupDetail.Id);
                        intent.putExtra("taskType", task.TaskType);
                        intent.putExtra("companyCode", companyCode);
                        intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                        intent.putExtra("userId", userId);
                        intent.putExtra("productReference", pendingPickupDetail.ProductReference);
                        intent.putExtra("productName", pendingPickupDetail.ProductName);
                        intent.putExtra("alreadyPicked", alreadyPicked);
                        intent.putExtra("expectedQuantity", pendingPickupDetail.ExpectedQuantity);
                        intent.putExtra("idUnit", pendingPickupDetail.IdUnit);
                        // A null ItemUnit is sent as "UND", so the pickup screen always receives a
                        // unit string.
                        intent.putExtra("itemUnit",
                                pendingPickupDetail.ItemUnit != null ? pendingPickupDetail.ItemUnit : "UND");
                        // A zero or negative ItemReduce is replaced by 1.0, so a value of 0
                        // becomes 1.0 and a value of 12 is passed unchanged.
                        intent.putExtra("itemReduce", pendingPickupDetail.ItemReduce > 0 ? pendingPickupDetail.ItemReduce : 1.0);
                        intent.putExtra("expectedBaseQuantity", pendingPickupDetail.ExpectedBaseQuantity);
                        intent.putExtra("processedBaseQuantity", pendingPickupDetail.ProcessedBaseQuantity);
                        intent.putExtra("rampLocationId", task.RampLocationId);
                        intent.putExtra("waveId", task.WaveId);
                        intent.putExtra("originLocationId", pendingPickupDetail.OriginLocationExpectedId);
                        intent.putExtra("originLocationName", pendingPickupDetail.OriginLocationExpectedName);
                        intent.putExtra("originLocationDescription",
                                pendingPickupDetail.OriginLocationExpectedDescription);
                        // currentItem is fixed at 1, and totalItems counts all the task's items,
                        // or is 1 when the list is null.
                        intent.putExtra("currentItem", 1);
                        intent.putExtra("totalItems", details != null ? details.size() : 1);
                        startActivity(intent);
                    } else {
                        // Si todo ha sido recogido, vamos a ubicación (placement)
                        Intent intent = new Intent(this, PickingTaskPlacementActivity.class);
                        // The placement screen gets only task-level values (ramp location and
                        // wave) and no item data, since no item is left to pick.
                        intent.putExtra("taskId", task.Id);
                        intent.putExtra("taskType", task.TaskType);
                        intent.putExtra("companyCode", companyCode);
                        intent.putExtra("warehouseCode", task.OriginWarehouseCode);
                        intent.putExtra("userId", userId);
                        intent.putExtra("rampLocationId", task.RampLocationId);
                        intent.putExtra("waveId", task.WaveId);
                        startActivity(intent);
                    }
                },
                () -> Repository.hideProgressDialog());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check skips reloading until the background read has set up the adapter; after
        // that, returning from a task screen refreshes the assigned tasks.
        if (adapter != null) {
            loadAssignedTasks();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the task dashboard through openActivity with the flag set to true, instead of
        // the default back behavior.
        openActivity(V5DashboardTaskActivity.class, true);
    }
}
