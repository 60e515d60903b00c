/*
 * Lists the pending put-away tasks for the active company, warehouse and user, and opens either a
 * task's detail or the create screen for a new task. onCreate reads the stored company, warehouse,
 * cost center and user on a single background thread, then posts to the main thread to save the
 * codes and build the list, the button and the first load. loadPendingTasks reads the static
 * V5PutAwayApi.pendingTasks and runs again on each resume. companyCode is taken from the cost
 * center, while the company is used only for its catalog code.
 */
package com.telnolor.adgwmsapp.activities.v5.putaway;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5PutAwayTaskAdapter;
import com.telnolor.adgwmsapp.api.v5.V5PutAwayApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayTask;
import com.telnolor.adgwmsapp.repository.Repository;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PutAwayListActivity extends BaseActivity {

    private V5PutAwayTaskAdapter adapter;
    private String warehouseCode;
    private String companyCode;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putaway_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            Company company = Company.readActive();
            // Without an active company both lookups are null, the codes stay null, and
            // loadPendingTasks returns early.
            Warehouse warehouse = company != null ? Warehouse.readActive(company.CompanyCatalogCode) : null;
            CostCenter costcenter = company != null ? CostCenter.readActive(company.CompanyCatalogCode) : null;
            User usr = User.readUser();
            // Fields and views are set only inside this posted block, on the main thread.
            mainHandler.post(() -> {
                if (warehouse != null) warehouseCode = warehouse.WarehouseCode;
                if (costcenter != null) companyCode = costcenter.CompanyCode;
                if (usr != null) userId = usr.UserId;
                setupRecyclerView();
                setupFab();
                loadPendingTasks();
            });
        });
        // Shutting down right after execute still lets the one submitted job finish, and the
        // executor accepts no further work.
        executor.shutdown();
    }

    private void setupRecyclerView() {
        adapter = new V5PutAwayTaskAdapter(this);
        adapter.setCallback(task -> openTaskDetail(task));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setupFab() {
        FloatingActionButton fab = findViewById(R.id.fabCreate);
        fab.setOnClickListener(v -> {
            // Crear acomodo completamente nuevo
            Bundle bundle = new Bundle();
            bundle.putString("companyCode", companyCode);
            bundle.putString("warehouseCode", warehouseCode);
            bundle.putInt("userId", userId);
            // 0 tells PutAwayCreateActivity to create a new task instead of adding to an existing
            // one.
            bundle.putInt("putAwayId", 0); // 0 = nueva tarea
            openActivity(PutAwayCreateActivity.class, false, bundle);
        });
    }

    private void loadPendingTasks() {
        // With either code missing, no request is made and the list stays empty.
        if (companyCode == null || warehouseCode == null) return;

        Repository.showProgressDialog("Cargando...", "Obteniendo tareas pendientes.");
        V5PutAwayApi.GetPending(companyCode, warehouseCode, userId, () -> {
            Repository.hideProgressDialog();
            if (V5PutAwayApi.pendingTasks != null) {
                adapter.set(V5PutAwayApi.pendingTasks);
            }
        }, () -> Repository.hideProgressDialog());
    }

    private void openTaskDetail(V5PutAwayTask task) {
        Bundle bundle = new Bundle();
        bundle.putInt("putAwayId", task.Id);
        bundle.putString("companyCode", companyCode);
        bundle.putString("warehouseCode", warehouseCode);
        bundle.putInt("userId", userId);
        // The count of pending tasks shown is passed along as the total for the detail and active
        // screens.
        bundle.putInt("totalTasks", adapter.getItemCount());
        openActivity(PutAwayDetailActivity.class, false, bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recargar al volver
        if (adapter != null) loadPendingTasks();
    }

    @Override
    public void onBackPressed() {
        // Back does not just finish this screen. It opens V5DashboardTaskActivity through
        // openActivity with the flag set to true.
        openActivity(V5DashboardTaskActivity.class, true);
    }
}
