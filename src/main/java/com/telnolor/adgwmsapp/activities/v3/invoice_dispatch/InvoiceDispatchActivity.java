/*
 * Runs the picking of one invoice dispatch. The invoice and its detail lines are read from local
 * storage into a list, and quantities are added by scanning, typing a product code or tapping a
 * row before the dispatch is submitted. Product searches go to a remote API only when the
 * connectivity check passes, and Searched reads the result back from a static list. It then either
 * adds one unit or opens a quantity dialog, and Upsert saves the change and reloads with the
 * full-pick check turned on. The fields invoiceDispatch and setting are filled only by
 * LoadFromDatabase's background read, and most handlers read them afterwards.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.v3.invoice_dispatch.V3InvoiceDispatchDetailAdapter;
import com.telnolor.adgwmsapp.adapters.v3.invoice_dispatch.V3InvoiceDispatchDetailDialogAdapter;
import com.telnolor.adgwmsapp.api.v3.V3InvoiceDispatchApi;
import com.telnolor.adgwmsapp.api.v3.V3InvoiceDispatchDetailApi;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatch;
import com.telnolor.adgwmsapp.models.v3.V3InvoiceDispatchDetail;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.BarcodeScanner;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives row taps from the detail adapter through onEdit; the adapter also serves the toolbar
 * search filter.
 */
public class InvoiceDispatchActivity extends BaseActivity implements V3InvoiceDispatchDetailAdapter.ActionCallback {
    private V3InvoiceDispatchDetailAdapter invoiceDispatchDetailAdapter;
    /**
     * Taken from the "InvoiceId" extra, or 0 when the extra is missing; used both for the local
     * read and for the API fetch.
     */
    private int invoiceId;
    /**
     * Null until LoadFromDatabase finishes, and stays null if the local read finds nothing;
     * UpdateBySearch and checkFullPicked return early in that case.
     */
    private V3InvoiceDispatch invoiceDispatch;
    private EditText product_search_text;
    private TextView product_quantity_text, invoice_code_text, customer_text, invoice_date_text;
    private BarcodeScanner barcodeScanner;
    /**
     * Read together with the invoice; decides whether the keyboard may open, whether tapping a row
     * edits it, and whether finishing goes through the extra-information screen.
     */
    private Setting setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_dispatch);

        invoiceId = getIntent().hasExtra("InvoiceId") ? getIntent().getIntExtra("InvoiceId", 0) : 0;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        ImageButton btnSearch = findViewById(R.id.btnSearch);

        BottomNavigationView bottom_navigation = findViewById(R.id.bottom_navigation);
        product_search_text = findViewById(R.id.product_search_text);
        product_quantity_text = findViewById(R.id.product_quantity_text);
        invoice_code_text = findViewById(R.id.invoice_code_text);
        customer_text = findViewById(R.id.customer_text);
        invoice_date_text = findViewById(R.id.invoice_date_text);


        btnSearch.setOnClickListener(view -> UpdateBySearch(product_search_text.getText().toString().trim()));

        invoiceDispatchDetailAdapter = new V3InvoiceDispatchDetailAdapter(this, getApplicationContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(invoiceDispatchDetailAdapter);

        // The soft keyboard starts hidden because input is expected from a barcode reader or the
        // camera scanner.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        barcodeScanner = new BarcodeScanner(this);

        // Turning off checkability makes the bottom items act as one-shot buttons instead of
        // staying highlighted as selected tabs.
        bottom_navigation.getMenu().setGroupCheckable(0, false, true);
        bottom_navigation.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.btnCancel) {
                Runnable runnable = this::CancelDispatch;
                ShowDialog.YesNo("Cancelar despacho", "¿Está seguro que desea cancelar el despacho en proceso?", runnable);
            } else if (item.getItemId() == R.id.btnKeyboard) {
                if (showingKeyboard) {
                    hideKeyboard();
                } else {
                    // The keyboard can only be opened when the setting does not require reading a
                    // code, so typed entry stays blocked when scanning is mandatory.
                    if (!setting.RequiredReadingInvoiceDispatch) {
                        showKeyboard();
                    }
                }
            } else if (item.getItemId() == R.id.btnSync) {
                // Confirming runs GetFromApi, which refetches the invoice and reloads the list,
                // replacing the locally picked quantities as the message warns.
                ShowDialog.YesNo("Sincronizar factura",
                        "¿Está seguro que desea sincronizar la factura? Se perderá el proceso actual de despacho.",
                        this::GetFromApi);
            } else if (item.getItemId() == R.id.btnFinish) {
                FinishDispatch();
            } else if (item.getItemId() == R.id.btnCamera) {
                // ScanQR runs as the scanner callback and searches whatever barcode the scanner
                // returns.
                barcodeScanner.scan(this::ScanQR);
            }
            return true;
        });

        product_search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A trailing line break from the scanner triggers the search
                if (editable.length() > 0 && editable.subSequence(editable.length() - 1, editable.length()).toString().equalsIgnoreCase("\n")) {
                    // The trim strips the newline, so "7701234\n" searches "7701234";
                    // UpdateBySearch then clears the field, which fires this watcher again with
                    // length 0 and is ignored by the length check.
                    UpdateBySearch(product_search_text.getText().toString().trim());
                }
            }
        });

        // Returning true consumes the touch, so the field gets focus for scanner input without the
        // system opening the soft keyboard.
        product_search_text.setOnTouchListener((v, event) -> {
            hideKeyboard();
            product_search_text.requestFocus();
            return true;
        });

        // The initial load skips the full-pick check, so opening an invoice that is already fully
        // picked does not submit it straight away.
        LoadFromDatabase(false);
    }

    @Override
    public void onBackPressed() {
        // Confirming leaves through the same path as CancelDispatch; this screen saves nothing of
        // its own before leaving.
        ShowDialog.YesNo("Cancelar despacho", "¿Desea cancelar el despacho en proceso?", () -> {
            openActivity(InvoiceDispatchSearchActivity.class, true);
        });
    }

    @Override
    public void onEdit(V3InvoiceDispatchDetail invoiceDispatchDetail, int position) {
        // Taps only open the quantity dialog when SetQuantityOnClick is on; otherwise rows change
        // only through searches.
        if (setting.SetQuantityOnClick) ManualQuantity(invoiceDispatchDetail);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_invoice_dispatch_detail_v3, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        search(searchView);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            ShowDialog.YesNo("Sincronizar factura",
                    "¿Está seguro que desea sincronizar la factura? Se perderá el proceso actual de despacho.",
                    this::GetFromApi);
        } else if (item.getItemId() == R.id.action_keyboard) {
            if (showingKeyboard) {
                hideKeyboard();
            } else {
                if (!setting.RequiredReadingInvoiceDispatch) {
                    showKeyboard();
                }
            }
        } else if (item.getItemId() == R.id.action_cancel) {
            Runnable runnable = this::CancelDispatch;
            ShowDialog.YesNo("Cancelar despacho", "¿Está seguro que desea cancelar el despacho?", runnable);
        }
        return super.onOptionsItemSelected(item);
    }

    private void search(SearchView searchView) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, because
                // filtering already happens on every keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters only the rows shown by the adapter; stored data and the server are not
                // touched.
                invoiceDispatchDetailAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private void CancelDispatch() {
        openActivity(InvoiceDispatchSearchActivity.class, true);
    }

    /**
     * Shows progress, then runs the connectivity check off the main thread. When online, the
     * invoice is fetched for the current user and invoiceId, and LoadFromDatabase(false) runs
     * afterwards, which hides the dialog; when offline, the negative branch hides it and shows a
     * warning toast.
     */
    private void GetFromApi() {
        Repository.showProgressDialog("Cargando despacho", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            Runnable runnable = () -> LoadFromDatabase(false);

            Runnable runnableApi = () -> V3InvoiceDispatchApi.Get(User.readUser().UserId, invoiceId, runnable);

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected),
                        FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // Posted once isNetworkAvailable returns, whichever branch it took.
            handler.post(() -> setResult(RESULT_OK));
        });
    }

    /**
     * Reads the invoice and the settings on a worker thread, then rebuilds the header and the list
     * on the main thread through the handler. Only Upsert passes true, so auto-finishing happens
     * only after a quantity change.
     */
    private void LoadFromDatabase(boolean checkFullPicked) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            invoiceDispatch = V3InvoiceDispatch.read(invoiceId);
            setting = Setting.read();

            handler.post(() -> {
                // Clearing first keeps a reload from duplicating rows, and leaves the list empty
                // when the invoice is not found.
                invoiceDispatchDetailAdapter.clear();

                if (invoiceDispatch != null) {
                    // Code "C01" with name "North Shop" shows "[C01] North Shop"; an empty code
                    // shows only the name.
                    String customer = invoiceDispatch.CustomerCode.isEmpty() ?
                            invoiceDispatch.CustomerName :
                            "[" + invoiceDispatch.CustomerCode + "] " + invoiceDispatch.CustomerName;
                    invoice_code_text.setText(invoiceDispatch.InvoiceCode);
                    invoice_date_text.setText(invoiceDispatch.InvoiceDate);
                    customer_text.setText(customer);
                    invoiceDispatchDetailAdapter.set(invoiceDispatch.Details);
                    // Shows the adapter's row count right after set, before any search filter is
                    // applied.
                    product_quantity_text.setText(String.valueOf(invoiceDispatchDetailAdapter.getItemCount()));
                    getActivity().findViewById(R.id.empty_layout).setVisibility(invoiceDispatch.Details.isEmpty() ? View.VISIBLE : View.GONE);

                    if (checkFullPicked) checkFullPicked();
                }

                // Runs whether or not the invoice was found; this is what closes the dialogs
                // opened by GetFromApi and Upsert.
                Repository.hideProgressDialog();
            });
        });
        // Shutdown lets the queued read and the post finish, then lets the worker thread end.
        executor.shutdown();
    }

    /**
     * Opens an edit dialog prefilled with the current picked quantity and a "picked/pending"
     * subtitle, such as "2.0/5.0". The typed value is read from ShowDialog.editedText when the
     * dialog runs runnableQuantity.
     */
    private void ManualQuantity(V3InvoiceDispatchDetail invoiceDispatchDetail) {
        if (invoiceDispatchDetail == null) return;
        Runnable runnableQuantity = () -> {

            // An empty entry shows an alert and saves nothing; otherwise the text is parsed and
            // passed to Upsert as the new total, not as an amount to add.
            if (ShowDialog.editedText.isEmpty())
                ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            else
                Upsert(invoiceDispatchDetail, Double.parseDouble(ShowDialog.editedText));
        };

        ShowDialog.Edit(invoiceDispatchDetail.ProductReference,
                invoiceDispatchDetail.ProductName,
                invoiceDispatchDetail.PickedQuantity + "/" + invoiceDispatchDetail.PendingQuantity,
                runnableQuantity,
                String.valueOf(invoiceDispatchDetail.PickedQuantity), 10, true);
    }

    private void Upsert(V3InvoiceDispatchDetail invoiceDispatchDetail, double enteredQuantity) {
        // The quantity may not exceed pending: with pending 5, entering 6 shows this alert and
        // nothing is saved.
        if (enteredQuantity > invoiceDispatchDetail.PendingQuantity) {
            ShowDialog.Alert("Cantidad mayor!", "La cantidad digitada [" + enteredQuantity + "] es mayor que la cantidad requerida [" + invoiceDispatchDetail.PendingQuantity + "].", true);
            return;
        }

        Repository.showProgressDialog("Actualizando producto", getActivity().getString(R.string.please_wait));

        // The stored value is the entered quantity capped at pending; it replaces the previous
        // picked quantity.
        invoiceDispatchDetail.PickedQuantity = enteredQuantity > invoiceDispatchDetail.PendingQuantity ? invoiceDispatchDetail.PendingQuantity : enteredQuantity;
        // Saved before the reload so that LoadFromDatabase reads the new quantity back.
        invoiceDispatchDetail.save();

        // Passing true lets the reload finish the dispatch automatically once every line is fully
        // picked.
        LoadFromDatabase(true);
    }

    private void UpdateBySearch(String criteria) {
        // The field is cleared before validation so the next scan starts empty, even when the
        // criteria turn out invalid.
        product_search_text.setText("");

        if (criteria.isEmpty()) {
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_product), true);
            return;
        }

        // Searches are dropped silently until the invoice has loaded.
        if (invoiceDispatch == null) return;

        Repository.showProgressDialog("Buscando producto", getActivity().getString(R.string.please_wait));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // The probe line carries the invoice keys and the searched code as ProductReference;
            // the API fills detailsSearched and then calls Searched.
            V3InvoiceDispatchDetail invoiceDispatchDetail = new V3InvoiceDispatchDetail();
            invoiceDispatchDetail.CompanyCode = invoiceDispatch.CompanyCode;
            invoiceDispatchDetail.CostCenterCode = invoiceDispatch.CostCenterCode;
            invoiceDispatchDetail.InvoiceCode = invoiceDispatch.InvoiceCode;
            invoiceDispatchDetail.InvoiceId = invoiceDispatch.InvoiceId;
            invoiceDispatchDetail.ProductReference = criteria;

            Runnable runnable = this::Searched;

            Runnable runnableApi = () -> V3InvoiceDispatchDetailApi.Search(invoiceDispatchDetail, runnable);

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected),
                        FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }

    /**
     * Hides the search progress and acts on V3InvoiceDispatchDetailApi.detailsSearched; a null or
     * empty result does nothing more.
     */
    private void Searched() {
        Repository.hideProgressDialog();

        if (V3InvoiceDispatchDetailApi.detailsSearched == null || V3InvoiceDispatchDetailApi.detailsSearched.isEmpty())
            return;

        if (V3InvoiceDispatchDetailApi.detailsSearched.size() > 1) {
            // With SumQuantity 1, the first match that still has pending units is used: for
            // matches at 5/5 and 1/3, the second is chosen. If every match is complete, nothing
            // happens.
            if (invoiceDispatch.SumQuantity == 1) {

                for (V3InvoiceDispatchDetail detail : V3InvoiceDispatchDetailApi.detailsSearched) {
                    if (detail.PickedQuantity < detail.PendingQuantity) {
                        UpdateDetail(detail);
                        return;
                    }
                }
            } else {
                // In any other mode the user picks among the matches in a list dialog, and the
                // chosen line goes through UpdateDetail.
                V3InvoiceDispatchDetailDialogAdapter arrayAdapter = new V3InvoiceDispatchDetailDialogAdapter(getActivity(), V3InvoiceDispatchDetailApi.detailsSearched);

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setTitle("Seleccione el producto");
                builderSingle.setNegativeButton("Cancelar", (dialog, which) -> dialog.dismiss());
                builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
                    V3InvoiceDispatchDetail detail = arrayAdapter.getItem(which);
                    UpdateDetail(detail);
                });
                builderSingle.show();
            }
        } else {
            UpdateDetail(V3InvoiceDispatchDetailApi.detailsSearched.get(0));
        }
    }

    private void UpdateDetail(V3InvoiceDispatchDetail detail) {
        // Weighty products, or invoices with SumQuantity 0, need a typed quantity; otherwise each
        // read adds one unit. For example, picked 2 becomes 3, and Upsert rejects it if pending is
        // 2.
        if (detail.WeightyProduct == 1 || invoiceDispatch.SumQuantity == 0)
            ManualQuantity(detail);
        else
            Upsert(detail, detail.PickedQuantity + 1D);
    }

    private void FinishDispatch() {
        // A dispatch cannot finish before picking has started; when FullPickup is 1 it must also
        // be fully picked, and both cases show the same message.
        if (!invoiceDispatch.isPickingStarted()) {
            ShowDialog.Alert("Sin productos!", "Aún no ha cargado productos a ser despachados.", true);
            return;
        }

        if (invoiceDispatch.FullPickup == 1 && !invoiceDispatch.isFullPicked()) {
            ShowDialog.Alert("Sin productos!", "Aún no ha cargado productos a ser despachados.", true);
            return;
        }

        ShowDialog.YesNo("Finalizar despacho", "¿Está seguro que desea finalizar el despacho?", () -> {
            // Same branch as checkFullPicked: either the extra-information screen with the
            // InvoiceId, or a direct submit.
            if (setting.AdditionalInformationInvoiceDispatch) {
                Bundle bundle = new Bundle();
                bundle.putInt("InvoiceId", invoiceDispatch.InvoiceId);
                openActivity(InvoiceDispatchFinishActivity.class, true, bundle);
            } else {
                InsertDispatch();
            }
        });
    }

    private void ScanQR() {
        if (barcodeScanner == null) return;
        // The barcode goes into the field first, and the search then reads it back from there.
        product_search_text.setText(barcodeScanner.GetBarcode());
        UpdateBySearch(product_search_text.getText().toString().trim());
    }

    /**
     * Runs only after a quantity change and does nothing until the invoice is fully picked; then
     * it finishes without asking for confirmation.
     */
    private void checkFullPicked() {
        if (invoiceDispatch == null || !invoiceDispatch.isFullPicked()) return;

        if (setting.AdditionalInformationInvoiceDispatch) {
            Bundle bundle = new Bundle();
            bundle.putInt("InvoiceId", invoiceDispatch.InvoiceId);
            openActivity(InvoiceDispatchFinishActivity.class, true, bundle);
        } else {
            InsertDispatch();
        }
    }

    /**
     * This path runs only when the extra-information screen is skipped, so carrier, driver, notes
     * and boxes are sent empty or as 0, together with the current user's nickname and name.
     */
    private void InsertDispatch() {
        Repository.showProgressDialog("Finalizando despacho", getActivity().getString(R.string.please_wait));

        User user = User.readUser();
        invoiceDispatch.CarrierId = 0;
        invoiceDispatch.DriverCode = "";
        invoiceDispatch.Notes = "";
        invoiceDispatch.UserAlias = user.Nickname;
        invoiceDispatch.UserName = user.Name;
        invoiceDispatch.Boxes = 0;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            // On success the dialog is hidden and the dispatch search screen opens; when offline
            // the invoice stays open with a warning toast.
            Runnable runnable = () -> {
                Repository.hideProgressDialog();
                openActivity(InvoiceDispatchSearchActivity.class, true);
            };

            Runnable runnableApi = () -> V3InvoiceDispatchApi.Insert(invoiceDispatch, runnable);

            Runnable runnableNegative = () -> {
                Repository.hideProgressDialog();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected),
                        FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            handler.post(() -> setResult(RESULT_OK));
        });
    }
}
