/*
 * Screen for creating an inventory. onCreate binds the form, shows today's date and fills the
 * warehouse spinner from the active company's catalog. The save menu item asks for confirmation,
 * then validateData builds a NewInventory from the form. If required fields are empty it lists
 * them; otherwise SaveInventory checks connectivity on a worker thread and calls
 * InventoryApi.Insert, passing callbacks that return to the inventory list or hide the progress
 * bar.
 */
package com.telnolor.adgwmsapp.activities.inventory;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.WarehouseAdapter;
import com.telnolor.adgwmsapp.api.inventory.InventoryApi;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.NewInventory;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.utils.Connectivity;
import com.telnolor.adgwmsapp.utils.DateTimeUtils;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewInventoryActivity extends BaseActivity implements View.OnClickListener {
    private LinearProgressIndicator progressBar;
    private TextView date_text;
    private Spinner warehouse_spinner;
    private RadioGroup capture_type_radio_group;
    private RadioGroup inventory_type_radio_group;
    private SwitchMaterial by_location_switch;
    private EditText editTextNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_inventory);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        ImageView date_picker = findViewById(R.id.date_picker);

        progressBar = findViewById(R.id.progressBar);
        date_text = findViewById(R.id.date_text);
        warehouse_spinner = findViewById(R.id.warehouse_spinner);
        capture_type_radio_group = findViewById(R.id.capture_type_radio_group);
        inventory_type_radio_group = findViewById(R.id.inventory_type_radio_group);
        by_location_switch = findViewById(R.id.by_location_switch);
        editTextNote = findViewById(R.id.editTextNote);

        date_picker.setOnClickListener(view -> setDate());

        date_text.setText(DateTimeUtils.getDate());
        SetWarehouses();
    }

    @Override
    public void onBackPressed() {
        // Back, both from the toolbar arrow and the system button, opens InventoryListActivity
        // through openActivity rather than simply finishing this screen.
        openActivity(InventoryListActivity.class, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_inventory, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_save) {
            ShowDialog.YesNo(getString(R.string.save_inventory_tittle),
                    getString(R.string.save_inventory_message),
                    this::validateData);
        }
        // The save item is not consumed here; the superclass result is returned for every item,
        // including save.
        return super.onOptionsItemSelected(item);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void setDate() {
        // DatePickerDialog uses zero-based months, so the callback adds 1 and zero-pads month and
        // day; for example, month 2 and day 5 become "-03-05" after the year.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
            String date_selected = year + "-" + String.format(Locale.getDefault(), "%02d", month + 1) + "-" + String.format(Locale.getDefault(), "%02d", dayOfMonth);
            date_text.setText(date_selected);
        }, Integer.parseInt(DateTimeUtils.getYear()), Integer.parseInt(DateTimeUtils.getMonth()) - 1, Integer.parseInt(DateTimeUtils.getDay()));
        datePickerDialog.show();
    }

    private void SetWarehouses() {
        ArrayList<Warehouse> warehousesArray = (ArrayList<Warehouse>) Warehouse.readAll(Company.readActive().CompanyCatalogCode);

        // Selection priority is a warehouse with Active == 1, then one with Default == 1, then
        // index 0. The loop overwrites on each match, so the last match wins; with Active set at
        // indices 1 and 3, index 3 is selected.
        int activeWarehouse = -1;
        int defaultWarehouse = -1;

        for (int x = 0; x < warehousesArray.size(); x++) {
            if (warehousesArray.get(x).Active == 1) activeWarehouse = x;
            if (warehousesArray.get(x).Default == 1) defaultWarehouse = x;
        }

        if (activeWarehouse == -1)
            activeWarehouse = (defaultWarehouse != -1) ? defaultWarehouse : 0;

        WarehouseAdapter warehouseAdapter = new WarehouseAdapter(this, warehousesArray);

        warehouse_spinner.setAdapter(warehouseAdapter);
        warehouseAdapter.notifyDataSetChanged();

        warehouse_spinner.setSelection(activeWarehouse);
        // Hides the progress bar once the spinner is populated.
        hideProgressBar();
    }

    private void validateData() {
        String note = editTextNote.getText().toString().trim();

        NewInventory newInventory = new NewInventory();

        newInventory.CompanyCode = Company.readActive().CompanyCode;
        newInventory.InventoryDate = date_text.getText().toString().trim();
        newInventory.ByLocation = by_location_switch.isChecked() ? 1 : 0;
        // The note is split at 60 characters: a 75-character note puts the first 60 in NoteOne and
        // the remaining 15 in NoteTwo, while a note of 60 or fewer leaves NoteTwo empty.
        newInventory.NoteOne = note.length()>60 ? note.substring(0,60) : note;
        newInventory.NoteTwo = note.length()>60 ? note.substring(60) : "";
        newInventory.WarehouseCode = ((Warehouse) warehouse_spinner.getSelectedItem()).WarehouseCode;
        // Capture type is "2" when the registry radio is checked and "1" otherwise; Partial is 2
        // for the total radio and 1 otherwise.
        newInventory.InventoryType = capture_type_radio_group.getCheckedRadioButtonId() == R.id.registry_radio ? "2" : "1";
        newInventory.Partial = inventory_type_radio_group.getCheckedRadioButtonId() == R.id.total_radio ? 2 : 1;

        // Each empty required field appends one line naming it; any entry stops the save and shows
        // the list in an alert.
        String message = "";

        if (newInventory.CompanyCode.isEmpty())
            message += " - Compañía\n";
        if (newInventory.InventoryDate.isEmpty())
            message += " - Fecha\n";
        if (newInventory.WarehouseCode.isEmpty())
            message += " - Almacén\n";
        if (newInventory.InventoryType.isEmpty())
            message += " - Tipo de captura\n";

        if (!message.isEmpty()) {
            ShowDialog.Alert("Revisar los siguientes datos", message, true);
        } else {
            SaveInventory(newInventory);
        }
    }

    private void SaveInventory(NewInventory newInventory) {
        showProgressBar();
        // A new single-thread executor is created for each save; shutdown after execute lets the
        // submitted task finish while refusing further tasks.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            // Success callback for Insert, which reopens the inventory list.
            Runnable runnable = () -> openActivity(InventoryListActivity.class, true);

            Runnable runnableProgress = this::hideProgressBar;

            Runnable runnableApi = () -> InventoryApi.Insert(newInventory, runnable, runnableProgress);

            // Runs when Connectivity reports no network: it hides the progress bar and shows a
            // short warning toast.
            Runnable runnableNegative = () -> {
                hideProgressBar();
                FancyToast.makeText(getActivity(), getActivity().getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
            };

            // Connectivity decides whether the API insert or the no-network path runs.
            Connectivity.isNetworkAvailable(false, runnableApi, runnableNegative);

            // The result is posted to the main thread right after the connectivity check returns,
            // whichever path was taken.
            handler.post(() -> setResult(RESULT_OK));
        });
        executor.shutdown();
    }
}
