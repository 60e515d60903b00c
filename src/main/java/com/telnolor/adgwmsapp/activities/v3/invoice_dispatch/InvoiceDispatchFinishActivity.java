/*
 * Shows a locally stored invoice dispatch, picked by the invoice id passed in the intent, lets the
 * user choose a carrier and a driver and type a box count and a note, then sends the record to
 * V3InvoiceDispatchApi.Insert. onCreate wires the views and calls LoadFromDatabase, which reads
 * the record on a background thread and then, on the main thread, fills the header and calls
 * SetCarriers, which in turn calls SetDrivers. The invoiceDispatch, carrier and driver fields are
 * shared state: the spinner listeners set the last two, and InsertDispatch copies them and the
 * typed values into invoiceDispatch before the API call. When Insert runs its callback, the
 * progress dialog is hidden and InvoiceDispatchSearchActivity is opened.
 */
package com.telnolor.adgwmsapp.activities.v3.invoice_dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v3.invoice_dispatch.V3CarrierAdapter;
import com.telnolor.adgwmsapp.adapters.v3.invoice_dispatch.V3DriverAdapter;
import com.telnolor.adgwmsapp.api.v3.V3InvoiceDispatchApi;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v3.V3Carrier;
import com.telnolor.adgwmsapp.models.v3.V3Driver;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatch;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InvoiceDispatchFinishActivity extends BaseActivity {

    // region UI

    private TextView products_quantity_text, invoice_code_text, invoice_date_text, customer_text;
    private Spinner carrierSpinner;
    private Spinner driverSpinner;
    private EditText boxes_text, note_text;
    /**
     * Taken from the "InvoiceId" intent extra, 0 when the extra is missing; onBackPressed passes
     * it back so the previous screen reopens the same invoice.
     */
    private int invoiceId;
    /**
     * Null until LoadFromDatabase finishes or when no record matches; InsertDispatch does nothing
     * while it is null.
     */
    private V3InvoiceDispatch invoiceDispatch;
    /**
     * Last item chosen in each spinner, null until its listener fires; the placeholder at position
     * 0 yields CarrierId 0 or DriverCode "".
     */
    private V3Carrier carrier;
    private V3Driver driver;

    // region Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_dipatch_finish);
        invoiceId = getIntent().hasExtra("InvoiceId") ? getIntent().getIntExtra("InvoiceId", 0) : 0;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        FloatingActionButton fabFinish = findViewById(R.id.fabFinish);
        products_quantity_text = findViewById(R.id.products_quantity_text);
        invoice_code_text = findViewById(R.id.invoice_code_text);
        invoice_date_text = findViewById(R.id.invoice_date_text);
        customer_text = findViewById(R.id.customer_text);
        carrierSpinner = findViewById(R.id.carrierSpinner);
        driverSpinner = findViewById(R.id.driverSpinner);
        boxes_text = findViewById(R.id.boxes_text);
        note_text = findViewById(R.id.note_text);

        // The FAB and the menu's finish action both go through the same yes/no dialog, with
        // InsertDispatch as its callback.
        fabFinish.setOnClickListener(v -> ShowDialog.YesNo("Finalizar despacho", "¿Está seguro que desea finalizar el despacho?", this::InsertDispatch));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        LoadFromDatabase();
    }

    /**
     * Returns to InvoiceDispatchActivity for the same invoice and finishes this one. It uses the
     * invoiceId received with the intent.
     */
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putInt("InvoiceId", invoiceId);
        openActivity(InvoiceDispatchActivity.class, true, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invoice_dispatch_finish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            // Re-reads the local record and builds new adapters for both spinners.
            LoadFromDatabase();
        } else if (item.getItemId() == R.id.action_finish) {
            ShowDialog.YesNo("Finalizar despacho", "¿Está seguro que desea finalizar el despacho?", this::InsertDispatch);
        }

        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region Private methods

    private void LoadFromDatabase() {
        // A new single-thread executor per call; shutdown after execute still lets the queued read
        // run, then the thread ends.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        service.execute(() -> {
            invoiceDispatch = V3InvoiceDispatch.read(invoiceId);
            handler.post(() -> {
                if (invoiceDispatch != null) {
                    // With CustomerCode "C01" and name "Shop" this gives "[C01] Shop"; an empty
                    // code shows the name alone.
                    String customer = invoiceDispatch.CustomerCode.isEmpty() ? invoiceDispatch.CustomerName : "[" + invoiceDispatch.CustomerCode + "] " + invoiceDispatch.CustomerName;
                    invoice_code_text.setText(invoiceDispatch.InvoiceCode);
                    invoice_date_text.setText(invoiceDispatch.InvoiceDate);
                    customer_text.setText(customer);
                    // Shows the number of detail lines, not a sum of their quantities.
                    products_quantity_text.setText(String.valueOf(invoiceDispatch.Details.size()));
                }
                // Runs even when no record was found so the carrier list is still filled;
                // SetDrivers then hides the progress dialog.
                SetCarriers();
            });
        });
        service.shutdown();
    }

    private void SetCarriers() {
        // Placeholder with id 0 kept at position 0, so leaving it selected sends CarrierId 0.
        V3Carrier emptyCarrier = new V3Carrier();
        emptyCarrier.CarrierId = 0;
        emptyCarrier.CarrierName = "Seleccione un transportista";

        // The cast needs readAll to return an ArrayList; add(0, …) shifts every real carrier down
        // one position.
        ArrayList<V3Carrier> carriers = (ArrayList<V3Carrier>) V3Carrier.readAll();
        carriers.add(0, emptyCarrier);

        V3CarrierAdapter carrierAdapter = new V3CarrierAdapter(this, carriers);
        carrierSpinner.setAdapter(carrierAdapter);
        carrierAdapter.notifyDataSetChanged();

        carrierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                carrier = (V3Carrier) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        SetDrivers();
    }

    private void SetDrivers() {
        V3Driver emptyDriver = new V3Driver();
        emptyDriver.DriverCode = "";
        emptyDriver.DriverName = "Seleccione un chofer";

        // Drivers are read by the record's CompanyCode, so with no record the driver spinner gets
        // no adapter; the progress dialog is still hidden on this path.
        if (invoiceDispatch == null) {
            Repository.hideProgressDialog();
            return;
        }
        ArrayList<V3Driver> drivers = (ArrayList<V3Driver>) V3Driver.readAll(invoiceDispatch.CompanyCode);
        drivers.add(0, emptyDriver);

        V3DriverAdapter driverAdapter = new V3DriverAdapter(this, drivers);
        driverSpinner.setAdapter(driverAdapter);
        driverAdapter.notifyDataSetChanged();

        driverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                driver = (V3Driver) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Repository.hideProgressDialog();
    }

    private void InsertDispatch() {
        if (invoiceDispatch == null) return;
        Repository.showProgressDialog("Finalizando despacho", getActivity().getString(R.string.please_wait));

        User user = User.readUser();
        // A null selection or the placeholder both give 0 and "".
        invoiceDispatch.CarrierId = carrier != null ? carrier.CarrierId : 0;
        invoiceDispatch.DriverCode =  driver != null ? driver.DriverCode : "";
        invoiceDispatch.Notes = note_text.getText().toString().trim();

        invoiceDispatch.UserAlias = user.Nickname;
        invoiceDispatch.UserName = user.Name;
        
        // Blank or non-numeric input, such as "" or "3a", stores 0 boxes; "12 " trims to 12.
        try {
            invoiceDispatch.Boxes = Integer.parseInt(boxes_text.getText().toString().trim());
        } catch (NumberFormatException e) {
            invoiceDispatch.Boxes = 0;
        }

        ExecutorService service = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        service.execute(() -> {

            // Callback handed to Insert: hides the dialog and opens the search screen, finishing
            // this one.
            Runnable runnable = () -> {
                Repository.hideProgressDialog();
                openActivity(InvoiceDispatchSearchActivity.class, true);
            };

            Runnable run_api = () -> V3InvoiceDispatchApi.Insert(invoiceDispatch, runnable);

            Runnable run_negative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // Receives the API call and the no-connection handler, which hides the dialog and
            // shows a warning toast.
            Connectivity.isNetworkAvailable(false, run_api, run_negative);
            // Posted as soon as isNetworkAvailable returns, so the result does not depend on how
            // the insert ends.
            handler.post(() -> setResult(RESULT_OK));
        });
        service.shutdown();
    }

    // endregion
}
