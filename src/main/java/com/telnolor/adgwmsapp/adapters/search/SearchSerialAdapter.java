package com.telnolor.adgwmsapp.adapters.search;

import android.content.Context;

import com.telnolor.adgwmsapp.models.InventorySerial;

import java.util.ArrayList;

/** Multi-select list of serials for the inventory serials dialog, by serial number. */
public class SearchSerialAdapter extends SearchAdapter<InventorySerial> {

    public SearchSerialAdapter(Context context, ArrayList<InventorySerial> serials, Listener<InventorySerial> listener) {
        super(serials, listener);
    }

    /**
     * Adds a serial typed in the dialog. It goes into the list given to the constructor, so the
     * list the screen later hands to the listener contains it too.
     */
    public void addItem(InventorySerial serial) {
        items.add(serial);
        refresh();
    }

    @Override
    protected String name(InventorySerial serial) {
        return serial.SerialNumber;
    }

    @Override
    protected boolean isSelected(InventorySerial serial) {
        return serial.isSelected;
    }

    @Override
    protected void setSelected(InventorySerial serial, boolean selected) {
        serial.isSelected = selected;
    }
}
