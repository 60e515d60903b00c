/*
 * Shows the active company's transfer requests in a searchable list. Creating the screen reads the
 * active company, attaches the adapter and starts a load. The load checks connectivity off the
 * main thread and asks the API for requests by company code and user id, giving it
 * LoadTransferRequests and an empty-state runnable as callbacks. LoadTransferRequests reads every
 * stored request in the background and hands the list to the adapter on the main thread. Typing
 * filters the list, the sync item reloads it, and editing an item opens the dispatch screen with
 * that request.
 */
package com.telnolor.adgwmsapp.activities.v2.transfer_dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v2.transfer.V2TransferRequestAdapter;
import com.telnolor.adgwmsapp.api.v2.transfer.V2TransferRequestApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v2.V2TransferRequest;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferRequestActivity extends BaseActivity implements V2TransferRequestAdapter.ActionCallback {
    private V2TransferRequestAdapter transferRequestAdapter;
    private Company company;
    private TextView quantity_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_request);
        Toolbar toolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        quantity_text = findViewById(R.id.quantity_text);


        transferRequestAdapter = new V2TransferRequestAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(transferRequestAdapter);
        // The company must be read before GetFromApi runs, because the API runnable reads its
        // CompanyCode.
        company = Company.readActive();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        GetFromApi();
    }

    @Override
    public void onBackPressed() {
        // Both the system back action and the toolbar navigation icon end up here, so neither
        // returns to the previous screen.
        openDashboardActivity(true);
    }


    @Override
    public void onEdit(V2TransferRequest transferRequest, int position) {
        Bundle bundle = new Bundle();
        // The request is sent serialized under the key "TransferRequest"; the position argument is
        // not used.
        bundle.putSerializable("TransferRequest", transferRequest);
        openActivity(TransferDispatchActivity.class, true, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_transfer_request_v2, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sync repeats the whole load, progress dialog included, then still falls through to the
        // default handling.
        if (item.getItemId() == R.id.action_sync)
            GetFromApi();
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submit to the SearchView's default behaviour, since
                // filtering already happens on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter filters on each keystroke, so clearing the box passes an empty
                // string to the filter.
                transferRequestAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private void GetFromApi() {
        Repository.showProgressDialog("Cargando solicitudes", getActivity().getString(R.string.please_wait));
        // A new single-thread executor is made per call; shutdown after execute lets the queued
        // task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Executes in a background thread
            Runnable runnable = this::LoadTransferRequests;
            Runnable runnableProgress = () -> {
                Repository.hideProgressDialog();
                getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            };


            // The API is called only when the connectivity check runs this runnable; otherwise
            // runnableNegative hides the dialog and shows a not-connected warning.
            Runnable runnableApi = () -> V2TransferRequestApi.Get(company.CompanyCode, User.readUser().UserId, runnable, runnableProgress);
            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);


            // The OK result is posted once the connectivity check returns, whichever runnable it
            // chose.
            handler.post(() -> {
                //UI Thread work here
                setResult(RESULT_OK);
            });
        });
        executor.shutdown();
    }

    private void LoadTransferRequests() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            //Executes in a background thread
            ArrayList<V2TransferRequest> transferRequests = (ArrayList<V2TransferRequest>) V2TransferRequest.readAll();


            handler.post(() -> {
                //UI Thread work here
                transferRequestAdapter.clear();
                transferRequestAdapter.set(transferRequests);
                quantity_text.setText(String.valueOf(transferRequestAdapter.getItemCount()));
                Repository.hideProgressDialog();
                // The empty layout shows only when no requests were read; for example, three
                // requests hide it and the counter shows 3.
                getActivity().findViewById(R.id.empty_layout).setVisibility(transferRequests.isEmpty() ? View.VISIBLE : View.GONE);

            });
        });
        executor.shutdown();
    }


}
