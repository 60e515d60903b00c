/*
 * Binds a list of ProductBarcode models to RecyclerView rows, each showing a unit name and a
 * barcode from list_item_product_barcode. The adapter keeps the list reference it is given, so
 * clear() and set() act on that list directly and then trigger a full rebind.
 */
package com.telnolor.adgwmsapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.models.ProductBarcode;

import java.util.ArrayList;
import java.util.List;

public class ProductBarcodeAdapter extends RecyclerView.Adapter<ProductBarcodeAdapter.ViewHolder> {

    /**
     * Never null, because the constructor and set() replace a null argument with an empty list, so
     * getItemCount() and clear() can use it without a check.
     */
    private List<ProductBarcode> barcodes;

    public ProductBarcodeAdapter(List<ProductBarcode> barcodes) {
        // The caller's list is kept by reference, so a later clear() empties that same list object
        // for the caller as well.
        this.barcodes = barcodes != null ? barcodes : new ArrayList<>();
    }

    @NonNull
    @Override
    public ProductBarcodeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_product_barcode, parent, false);

        return new ProductBarcodeAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductBarcodeAdapter.ViewHolder holder, int position) {
        ProductBarcode barcode = barcodes.get(position);
        holder.unitNameText.setText(barcode.UnitName);
        holder.barcodeText.setText(barcode.Barcode);
    }

    @Override
    public int getItemCount() {
        return barcodes.size();
    }

    public void clear() {
        barcodes.clear();

        notifyDataSetChanged();
    }

    public void set(List<ProductBarcode> barcodes) {
        this.barcodes = barcodes != null ? barcodes : new ArrayList<>();

        notifyDataSetChanged();
    }

    /**
     * Returns null instead of throwing when position falls outside 0..size-1, for example -1, or 3
     * on a three-item list.
     */
    public ProductBarcode getItem(int position) {
        if (barcodes != null && position >= 0 && position < barcodes.size()) {
            return barcodes.get(position);
        }

        return null;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView unitNameText, barcodeText;

        ViewHolder(View itemView) {
            super(itemView);
            unitNameText = itemView.findViewById(R.id.unit_name_text);
            barcodeText = itemView.findViewById(R.id.barcode_text);
        }
    }
}
