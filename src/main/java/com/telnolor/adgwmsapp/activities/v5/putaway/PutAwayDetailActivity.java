/*
 * Shows the items of one put-away task, with a progress bar of completed items, swipe-left
 * deletion, a button that opens PutAwayCreateActivity to add products, and a tap that opens
 * PutAwayActiveActivity for one item. Details come from V5PutAwayApi.GetDetails through the static
 * taskDetails field and are loaded again on each onResume, so changes made in those screens appear
 * on return. The company, warehouse, user and task id received in the extras are forwarded to both
 * child screens.
 */
package com.telnolor.adgwmsapp.activities.v5.putaway;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v5.V5PutAwayDetailAdapter;
import com.telnolor.adgwmsapp.api.v5.V5PutAwayApi;
import com.telnolor.adgwmsapp.models.v5.V5PutAwayDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.List;

public class PutAwayDetailActivity extends BaseActivity {

    private V5PutAwayDetailAdapter adapter;
    private LinearProgressIndicator progressBar;
    private TextView tvProgressLabel;
    private TextView tvProgressPercent;

    private int putAwayId;
    private String companyCode;
    private String warehouseCode;
    private int userId;
    /**
     * Defaults to 1 when absent. It is only forwarded to PutAwayActiveActivity, never computed
     * here.
     */
    private int totalTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putaway_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            putAwayId     = extras.getInt("putAwayId", 0);
            companyCode   = extras.getString("companyCode", "");
            warehouseCode = extras.getString("warehouseCode", "");
            userId        = extras.getInt("userId", 0);
            totalTasks    = extras.getInt("totalTasks", 1);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Acomodo #" + putAwayId);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        progressBar      = findViewById(R.id.progressBar);
        tvProgressLabel  = findViewById(R.id.tvProgressLabel);
        tvProgressPercent = findViewById(R.id.tvProgressPercent);

        setupRecyclerView();
        setupFab();
        loadDetails();
    }

    private void setupRecyclerView() {
        adapter = new V5PutAwayDetailAdapter(this);
        adapter.setCallback(detail -> openActiveAcomodo(detail));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Swipe to delete
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is captured at swipe time and reused inside the dialog and API
                // callbacks.
                int position = viewHolder.getAdapterPosition();
                V5PutAwayDetail detail = adapter.get(position);
                // If the adapter has no detail at that position, no dialog is shown.
                if (detail == null) return;

                ShowDialog.YesNo("Eliminar ítem",
                        "¿Deseas eliminar " + detail.ProductName + " del acomodo?",
                        () -> {
                            Repository.showProgressDialog("Eliminando...", "");
                            V5PutAwayApi.DeleteDetail(detail.Id, () -> {
                                Repository.hideProgressDialog();
                                // The row is removed locally only after the server deletion
                                // succeeds, and progress is recomputed from the remaining rows.
                                adapter.removeAt(position);
                                updateProgress();
                                Toast.makeText(PutAwayDetailActivity.this, "Ítem eliminado.", Toast.LENGTH_SHORT).show();
                            }, () -> {
                                Repository.hideProgressDialog();
                                // Rebinding the swiped row draws it back in place. The same
                                // happens when the user answers No.
                                adapter.notifyItemChanged(position);
                            });
                        },
                        () -> adapter.notifyItemChanged(position));
            }
        };
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
    }

    private void setupFab() {
        FloatingActionButton fab = findViewById(R.id.fabAddItem);
        fab.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("companyCode", companyCode);
            bundle.putString("warehouseCode", warehouseCode);
            bundle.putInt("userId", userId);
            bundle.putInt("putAwayId", putAwayId);   // agregar a existente
            openActivity(PutAwayCreateActivity.class, false, bundle);
        });
    }

    private void loadDetails() {
        Repository.showProgressDialog("Cargando...", "Obteniendo ítems del acomodo.");
        V5PutAwayApi.GetDetails(putAwayId, () -> {
            Repository.hideProgressDialog();
            List<V5PutAwayDetail> details = V5PutAwayApi.taskDetails;
            // A null result keeps whatever list is already shown.
            if (details != null) {
                adapter.set(details);
                updateProgress();
            }
        }, () -> Repository.hideProgressDialog());
    }

    private void updateProgress() {
        int total     = adapter.getItemCount();
        int completed = adapter.getCompletedCount();
        // Integer percent rounded down. 1 of 3 completed gives 33.33, shown as 33%. An empty list
        // gives 0 instead of dividing by zero.
        int percent   = total > 0 ? (int) ((completed * 100.0) / total) : 0;

        tvProgressLabel.setText(completed + " / " + total + " ítems completados");
        tvProgressPercent.setText(percent + "%");
        progressBar.setProgress(percent);
    }

    private void openActiveAcomodo(V5PutAwayDetail detail) {
        Bundle bundle = new Bundle();
        bundle.putInt("putAwayId", putAwayId);
        bundle.putInt("detailId", detail.Id);
        bundle.putString("productReference", detail.ProductReference);
        bundle.putString("productName", detail.ProductName);
        bundle.putDouble("quantity", detail.Quantity);
        bundle.putInt("recommendedLocationId", detail.RecommendedDestinationLocationId);
        bundle.putString("recommendedLocationName", detail.RecommendedDestinationLocationName);
        bundle.putString("companyCode", companyCode);
        bundle.putString("warehouseCode", warehouseCode);
        bundle.putInt("userId", userId);

        int currentTask = 1;
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Read from this screen's own extras. openTaskDetail in PutAwayListActivity does not
            // set it, so from there it is always 1.
            currentTask = getIntent().getExtras().getInt("currentTask", 1);
        }
        bundle.putInt("currentTask", currentTask);
        bundle.putInt("totalTasks", totalTasks);
        // The next item number is completed plus one. With 2 of 5 done, the active screen shows
        // item 3 of 5.
        bundle.putInt("currentItem", adapter.getCompletedCount() + 1);
        bundle.putInt("totalItems", adapter.getItemCount());

        openActivity(PutAwayActiveActivity.class, false, bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the user comes back from the create or active screens.
        if (adapter != null) loadDetails();
    }
}
