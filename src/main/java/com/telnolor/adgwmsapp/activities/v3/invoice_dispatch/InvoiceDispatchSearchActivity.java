/*
 * Looks up an invoice dispatch by a typed or scanned id and, when it exists locally after the
 * fetch, opens InvoiceDispatchActivity for it. GetFromApi parses the input into invoiceId and
 * calls V3InvoiceDispatchApi.Get from a background thread with LoadInvoice as its callback.
 * LoadInvoice reads the record off the main thread, then either navigates or shows the empty
 * layout.
 */
package com.telnolor.adgwmsapp.activities.v3.invoice_dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.v3.V3InvoiceDispatchApi;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatch;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.BarcodeScanner;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoiceDispatchSearchActivity extends BaseActivity {

    // region UI

    private BarcodeScanner barcodeScanner;
    /**
     * Parsed in GetFromApi, 0 for non-numeric input, and read by both the API call and
     * LoadInvoice.
     */
    private int invoiceId;
    private EditText search_text;

    // region Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_dispatch_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        MaterialButton btnSearch = findViewById(R.id.btnSearch);
        MaterialButton btnQrCode = findViewById(R.id.btnQrCode);
        search_text = findViewById(R.id.search_text);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        btnSearch.setOnClickListener(v -> GetFromApi(search_text.getText().toString().trim()));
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
                if (editable.length() > 0) {
                    // A trailing newline, such as an Enter at the end of input, submits the
                    // search; trim drops it before parsing.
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
        openDashboardActivity(true);
    }

    // endregion

    // region Private methods

    private void GetFromApi(String value) {
        // Blank input makes no request.
        if (value.isEmpty()) return;

        Repository.showProgressDialog("Cargando factura", getActivity().getString(R.string.please_wait));
        // Selecting the text makes the next scan or typing overwrite it.
        search_text.selectAll();

        try {
            // Input like "abc" becomes 0, which LoadInvoice treats as not found unless a stored
            // record has a positive id for it.
            invoiceId = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            invoiceId = 0;
        }

        ExecutorService service = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        service.execute(() -> {
            Runnable runnable = this::LoadInvoice;

            Runnable run_api = () -> V3InvoiceDispatchApi.Get(User.readUser().UserId, invoiceId, runnable);

            Runnable run_negative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // Receives the API call and the no-connection handler, which hides the dialog and
            // shows a warning toast.
            Connectivity.isNetworkAvailable(false, run_api, run_negative);
            handler.post(() -> {
                setResult(RESULT_OK);

            });
        });
        service.shutdown();
    }

    private void LoadInvoice() {
        ExecutorService service = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        service.execute(() -> {
            // Reads the local copy by the same id that Get was called with.
            V3InvoiceDispatch invoiceDispatch = V3InvoiceDispatch.read(invoiceId);

            handler.post(() -> {
                Repository.hideProgressDialog();
                // A record with InvoiceId 0 or below counts as not found.
                if (invoiceDispatch != null && invoiceDispatch.InvoiceId > 0) {
                    goToInvoiceDispatchActivity(invoiceDispatch);
                } else {
                    // Shown when nothing matched; the progress dialog is already hidden above.
                    getActivity().findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                }
            });
        });
        service.shutdown();
    }

    /**
     * Passes only the id; the next screen reads the record again, and true finishes this screen.
     */
    private void goToInvoiceDispatchActivity(V3InvoiceDispatch invoiceDispatch) {
        Bundle bundle = new Bundle();
        bundle.putInt("InvoiceId", invoiceDispatch.InvoiceId);
        openActivity(InvoiceDispatchActivity.class, true, bundle);
    }

    private void ScanQR() {
        // Guard in case the scanner is not yet created.
        if (barcodeScanner == null) return;
        search_text.setText(barcodeScanner.GetBarcode());
        GetFromApi(search_text.getText().toString().trim());
    }

    // endregion
}
