package com.telnolor.adgwmsapp.adapters;

import android.content.Context;

import com.telnolor.adgwmsapp.models.Company;

import java.util.List;

/**
 * Spinner adapter that shows each Company by its Name.
 */
public class CompanyAdapter extends LabelSpinnerAdapter<Company> {

    public CompanyAdapter(Context context, List<Company> companies) {
        super(context, companies);
    }

    @Override
    protected String label(Company item) {
        return item.Name;
    }
}
