package com.telnolor.adgwmsapp.adapters.v4;

import android.content.Context;

import com.telnolor.adgwmsapp.adapters.LabelSpinnerAdapter;
import com.telnolor.adgwmsapp.models.v4.V4Area;

import java.util.List;

/**
 * Spinner adapter that shows each V4Area by its AreaName.
 */
public class V4AreaAdapter extends LabelSpinnerAdapter<V4Area> {

    public V4AreaAdapter(Context context, List<V4Area> areas) {
        super(context, areas);
    }

    @Override
    protected String label(V4Area item) {
        return item.AreaName;
    }
}
