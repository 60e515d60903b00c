/*
 * Edits the display-space figures of one product in one warehouse: depth, face, height and
 * display. The record arrives as the serializable "productWarehouse" extra. One shared TextWatcher
 * on the four inputs keeps a live total equal to depth × face × height + display. The save menu
 * item asks for confirmation, parses the inputs into the record and sends it through
 * ProductPcaApi.Upsert on a background thread. On success ProductActivity is reopened; on failure
 * the progress bar is hidden.
 */
package com.telnolor.adgwmsapp.activities.product;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.api.product.ProductPcaApi;
import com.telnolor.adgwmsapp.models.ProductWarehouse;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProductPcaActivity extends BaseActivity {
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private TextView warehouse_text;
    private EditText depth_text;
    private EditText face_text;
    private EditText height_text;
    private EditText display_text;
    private EditText total_text;

    private ProductWarehouse productWarehouse;

    /**
     * Shared by the four editable inputs. total_text is not attached, so writing the total does
     * not call back into SetTotal.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            SetTotal();
        }
    };

    private final OnBackPressedCallback onBackPressedCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    closeActivity();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_pca);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationOnClickListener(view -> closeActivity());

        progressBar = findViewById(R.id.progressBar);
        warehouse_text = findViewById(R.id.warehouse_text);

        depth_text = findViewById(R.id.depth_text);
        face_text = findViewById(R.id.face_text);
        height_text = findViewById(R.id.height_text);
        display_text = findViewById(R.id.display_text);
        total_text = findViewById(R.id.total_text);

        depth_text.addTextChangedListener(textWatcher);
        face_text.addTextChangedListener(textWatcher);
        height_text.addTextChangedListener(textWatcher);
        display_text.addTextChangedListener(textWatcher);

        // Runs after the listeners are attached, so each setText in SetPCA triggers SetTotal while
        // the other fields are still being filled. The total is then overwritten with getTotal()
        // from the record.
        SetPCA();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reopens ProductActivity with the warehouse record's reference as "criteria", or an empty
     * string when no record was loaded.
     */
    private void closeActivity() {
        Bundle args = new Bundle();
        args.putString("criteria", productWarehouse != null ? productWarehouse.Reference : "");

        openActivity(ProductActivity.class, true, args);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_product_pca, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item falls through to the default handling.
        if (item.getItemId() == R.id.save){
            SavePca();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showProgressBar(){
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(){
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * When the extra is null, the inputs keep their layout defaults. The progress bar is hidden in
     * either case.
     */
    private void SetPCA() {
        this.productWarehouse = (ProductWarehouse) getIntent().getExtras().getSerializable("productWarehouse");

        if (this.productWarehouse != null) {
            String title = "PCA: " + this.productWarehouse.Reference;
            String warehouse = "[" + this.productWarehouse.WarehouseCode + "] " + this.productWarehouse.WarehouseName;

            this.toolbar.setTitle(title);
            this.warehouse_text.setText(warehouse);
            this.depth_text.setText(String.valueOf(this.productWarehouse.Depth));
            this.face_text.setText(String.valueOf(this.productWarehouse.Face));
            this.height_text.setText(String.valueOf(this.productWarehouse.Height));
            this.display_text.setText(String.valueOf(this.productWarehouse.Display));
            this.total_text.setText(String.valueOf(this.productWarehouse.getTotal()));
        }

        hideProgressBar();
    }

    /**
     * Does nothing when no record was loaded; otherwise the sync only starts after the user
     * confirms.
     */
    private void SavePca(){
        if (this.productWarehouse != null) {
            String message = "¿Desea actualizar los datos para el producto [" + this.productWarehouse.Reference + "] en el almacén ["
                    + this.productWarehouse.WarehouseCode + "-" +  this.productWarehouse.WarehouseName + "]?";

            ShowDialog.YesNo(
                    "Actualizar PCA",
                    message,
                    () -> SyncPca());
        }
    }

    /**
     * A blank input is saved as 0. Any text that Integer.parseInt rejects, such as "2.5" or a
     * value beyond int range, shows an alert and aborts. Fields are assigned in order, so with
     * depth "3" and face "x", Depth is already set to 3 on the record when the abort happens.
     */
    private void SyncPca(){
        showProgressBar();

        try {
            this.productWarehouse.Depth = this.depth_text.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(this.depth_text.getText().toString().trim());
            this.productWarehouse.Face = this.face_text.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(this.face_text.getText().toString().trim());
            this.productWarehouse.Height = this.height_text.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(this.height_text.getText().toString().trim());
            this.productWarehouse.Display = this.display_text.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(this.display_text.getText().toString().trim());
        } catch (NumberFormatException e) {
            hideProgressBar();
            ShowDialog.Alert(getString(R.string.invalid_data_tittle), getString(R.string.invalid_quantity), true);
            return;
        }

        // The Upsert call runs on a new single-thread executor. shutdown lets the queued task
        // finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            ProductPcaApi.Upsert(
                    this.productWarehouse, this::closeActivity, this::hideProgressBar
            );

            handler.post(() -> {

            });
        });
        executor.shutdown();
    }

    /**
     * Blank inputs count as 0. Example: depth 2, face 3, height 4 and display 5 give 2 × 3 × 4 + 5
     * = 29. If any input fails to parse, the method returns and the previous total stays on
     * screen.
     */
    private void SetTotal(){
        int depth, face, height, display;
        try {
            depth = this.depth_text.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(this.depth_text.getText().toString().trim());
            face = this.face_text.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(this.face_text.getText().toString().trim());
            height = this.height_text.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(this.height_text.getText().toString().trim());
            display = this.display_text.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(this.display_text.getText().toString().trim());
        } catch (NumberFormatException e) {
            return;
        }

        // Calcular el total
        int total = depth * face * height + display;
        this.total_text.setText(String.valueOf(total));
    }
}
