/*
 * Lets the user pick the active company, cost center and warehouse from locally stored records
 * through three spinners. Each choice is persisted through the model's static setActive. The
 * company spinner drives the other two: every company selection marks that company active and
 * reloads cost centers and warehouses filtered by its CompanyCatalogCode. Each list preselects its
 * active row, and the cost center and warehouse lists fall back to the default row or the first
 * row.
 */
package com.telnolor.adgwmsapp.activities.v2.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.activities.BaseActivity;
import com.telnolor.adgwmsapp.adapters.CompanyAdapter;
import com.telnolor.adgwmsapp.adapters.CostCenterAdapter;
import com.telnolor.adgwmsapp.adapters.WarehouseAdapter;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Warehouse;

import java.util.ArrayList;

public class UserSettingsActivity extends BaseActivity {
    Spinner companySpinner;
    Spinner costCenterSpinner;
    Spinner warehouseSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((View v) -> onBackPressed());
        companySpinner = findViewById(R.id.companySpinner);
        costCenterSpinner = findViewById(R.id.costCenterSpinner);
        warehouseSpinner = findViewById(R.id.warehouseSpinner);
        // Only companies load here; the cost center and warehouse spinners are filled from the
        // company listener.
        SetCompanies();
    }

    @Override
    public void onBackPressed() {
        openDashboardActivity(true);
    }

    private void SetCompanies(){
        ArrayList<Company> companies = (ArrayList<Company>) Company.readAll();
        // The loop keeps the last index whose Active is 1, and 0 if none is. For example, flags
        // [0,1,1] give position 2.
        int position = 0;

        for (int x = 0;x < companies.size();x++) {
            if (companies.get(x).Active == 1)
                position = x;
        }

        CompanyAdapter companyAdapter = new CompanyAdapter(this, companies);
        companySpinner.setAdapter(companyAdapter);
        companyAdapter.notifyDataSetChanged();
        // Selection is set before the listener is attached. Spinner normally reports the initial
        // selection once laid out, which is what first fills the dependent spinners.
        companySpinner.setSelection(position);
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Company company = (Company) parent.getItemAtPosition(position);
                if (company != null) {
                    // The company is stored as active before its dependants are loaded, which are
                    // looked up by its catalog code.
                    Company.setActive(company);

                    SetCostCenters(company);
                    SetWarehouses(company);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void SetCostCenters(Company company) {
        ArrayList<CostCenter> costCenters;

        if (company != null)
            costCenters = (ArrayList<CostCenter>) CostCenter.readAll(company.CompanyCatalogCode);
        else
            costCenters = (ArrayList<CostCenter>) CostCenter.readAll();

        // -1 means not found. For each flag the last matching row wins: Active [0,0,0] with
        // Default [0,1,0] ends with active = 1.
        int active = -1, _default = -1;

        for (int x = 0;x < costCenters.size();x++) {
            if (costCenters.get(x).Active == 1)
                active = x;

            if (costCenters.get(x).Default == 1)
                _default = x;
        }

        // no active cost center: fall back to the default one, else the first
        if (active == -1)
            if (_default != -1) active = _default;
            else active = 0;

        CostCenterAdapter costCenterAdapter = new CostCenterAdapter(this, costCenters);
        costCenterSpinner.setAdapter(costCenterAdapter);
        costCenterAdapter.notifyDataSetChanged();
        // Preselects the chosen row; an empty list still ends with index 0.
        costCenterSpinner.setSelection(active);
        costCenterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CostCenter costCenter = (CostCenter) parent.getItemAtPosition(position);
                if (costCenter != null)
                    CostCenter.setActive(costCenter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void SetWarehouses(Company company) {
        ArrayList<Warehouse> warehouses;

        if (company != null)
            warehouses = (ArrayList<Warehouse>) Warehouse.readAll(company.CompanyCatalogCode);
        else
            warehouses = (ArrayList<Warehouse>) Warehouse.readAll();

        // Same search as for cost centers: the last Active row, otherwise the last Default row,
        // otherwise row 0.
        int active = -1, _default = -1;

        for (int x = 0;x < warehouses.size();x++) {
            if (warehouses.get(x).Active == 1)
                active = x;

            if (warehouses.get(x).Default == 1)
                _default = x;
        }

        // no active warehouse: fall back to the default one, else the first
        if (active == -1)
            if (_default != -1) active = _default;
            else active = 0;

        WarehouseAdapter warehouseAdapter = new WarehouseAdapter(this, warehouses);
        warehouseSpinner.setAdapter(warehouseAdapter);
        warehouseAdapter.notifyDataSetChanged();
        warehouseSpinner.setSelection(active);
        warehouseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Warehouse warehouse = (Warehouse) parent.getItemAtPosition(position);
                if (warehouse != null)
                    Warehouse.setActive(warehouse);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
