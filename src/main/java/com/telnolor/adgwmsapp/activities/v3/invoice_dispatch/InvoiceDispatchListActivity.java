/*
 * Looks up an invoice dispatch by an id that is typed, scanned or ended with a newline, fetches it
 * through V3InvoiceDispatchApi.Get, then lists every locally stored dispatch in a RecyclerView;
 * onEdit opens InvoiceDispatchActivity for the tapped entry. GetFromApi parses the input into the
 * invoiceId field and starts the API call from a background thread. Its callback clears the search
 * box and calls LoadInvoice, which reads all records off the main thread and then fills the
 * adapter, the count and the empty view on the main thread. The toolbar SearchView filters the
 * already loaded list without any network call.
 */
package com.telnolor.adgwmsapp.activities.v3.invoice_dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v3.invoice_dispatch.V3InvoiceDispatchAdapter;
import com.telnolor.adgwmsapp.api.v3.V3InvoiceDispatchApi;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatch;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.BarcodeScanner;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoiceDispatchListActivity extends BaseActivity implements V3InvoiceDispatchAdapter.ActionCallback {

    // region UI

    private V3InvoiceDispatchAdapter invoiceDispatchAdapter;
    private EditText search_text;
    private TextView quantity_text;
    private BarcodeScanner barcodeScanner;
    /**
     * Id parsed by the last GetFromApi call, 0 when the input was not a number; read later by the
     * API lambda.
     */
    private int invoiceId;

    // region Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_dispatch_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        ImageButton btnSearch = findViewById(R.id.btnSearch);
        ImageButton btnQrCode = findViewById(R.id.btnQrCode);
        search_text = findViewById(R.id.search_text);
        quantity_text = findViewById(R.id.quantity_text);

        invoiceDispatchAdapter = new V3InvoiceDispatchAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(invoiceDispatchAdapter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnSearch.setOnClickListener(v -> GetFromApi(search_text.getText().toString().trim()));
        // The listener reads barcodeScanner only on click, by which time the next statement has
        // assigned it.
        btnQrCode.setOnClickListener(v -> barcodeScanner.scan(this::ScanQR));

        barcodeScanner = new BarcodeScanner(this);

        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Submits when the last character is a newline, as when input ends with Enter;
                // "123\n" is trimmed to "123" before parsing.
                if (editable.length() > 0) {
                    String lastChar = editable.subSequence(editable.length() - 1, editable.length()).toString();
                    if (lastChar.equalsIgnoreCase("\n")) {
                        GetFromApi(search_text.getText().toString().trim());
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back leaves this list for the dashboard.
        openDashboardActivity(true);
    }

    @Override
    public void onEdit(V3InvoiceDispatch invoiceDispatch, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("InvoiceId", invoiceDispatch.InvoiceId);
        openActivity(InvoiceDispatchActivity.class, true, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invoice_dispatch_v3, menu);
        // The search menu item must carry a SearchView action view for this cast.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            GetFromApi(search_text.getText().toString().trim());
        }

        return super.onOptionsItemSelected(item);
    }

    // endregion

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling; filtering already happens
                // on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the adapter's loaded items on every keystroke, the empty string
                // included.
                invoiceDispatchAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    // region Private methods

    private void GetFromApi(String value) {
        // Empty input makes no request and shows no dialog.
        if (value.isEmpty()) return;

        Repository.showProgressDialog("Cargando factura", getActivity().getString(R.string.please_wait));
        // Selecting the text lets the next scan or typing replace it.
        search_text.selectAll();

        try {
            // Non-numeric input such as "F-12" still calls Get, with invoiceId 0.
            invoiceId = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            invoiceId = 0;
        }

        ExecutorService service = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        service.execute(() -> {
            Runnable runnable = () -> {
                // Clearing the box fires the TextWatcher, which ignores empty text.
                search_text.setText("");
                LoadInvoice();
            };

            Runnable run_api = () -> V3InvoiceDispatchApi.Get(User.readUser().UserId, invoiceId, runnable);

            Runnable run_negative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, run_api, run_negative);
            // Posted once isNetworkAvailable returns, not after the fetch ends.
            handler.post(() -> setResult(RESULT_OK));
        });
        service.shutdown();
    }

    private void LoadInvoice() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        service.execute(() -> {
            // Reads every stored dispatch, not only the one just searched for.
            ArrayList<V3InvoiceDispatch> invoiceDispatches = (ArrayList<V3InvoiceDispatch>) V3InvoiceDispatch.readAll();

            handler.post(() -> {
                // Cleared before set so the new read fully replaces the previous list.
                invoiceDispatchAdapter.clear();
                invoiceDispatchAdapter.set(invoiceDispatches);
                quantity_text.setText(String.valueOf(invoiceDispatchAdapter.getItemCount()));

                Repository.hideProgressDialog();
                // The empty view shows only when the local read returned no records.
                getActivity().findViewById(R.id.empty_layout).setVisibility(invoiceDispatches.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
        service.shutdown();
    }

    private void ScanQR() {
        if (barcodeScanner == null) return;
        search_text.setText(barcodeScanner.GetBarcode());
        GetFromApi(search_text.getText().toString().trim());
    }

    // endregion
}
