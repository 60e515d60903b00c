/*
 * Keeps cost centers in the cost_center table, grouped per company by company_code, with a default
 * flag taken from the data and an active flag set locally. Lookups combine company_code with
 * cost_center_code, the default flag or the active flag. setActive clears the active flag only for
 * one company's rows before setting it on one center, so readActive(companyCode) finds that center
 * while other companies keep their own selection.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "cost_center")
public class CostCenter extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "cost_center_code")
    @Expose
    public String CostCenterCode;

    @Column(name = "name")
    @Expose
    public String Name;

    /**
     * 1 marks a default center; 1 is the only value the queries here compare against.
     */
    @Column(name = "default_cost_center")
    @Expose
    public int Default;

    @Column(name = "user_id")
    @Expose
    public double UserId;

    /**
     * Set to 1 by setActive for the chosen center of a company; upsert never changes it.
     */
    @Column(name = "active")
    @Expose
    public int Active;

    /**
     * Searches default centers across every company and returns the first one SQLite yields, or
     * null.
     */
    public static CostCenter readDefault() {
        return new Select().from(CostCenter.class)
                .where("default_cost_center = ?", 1)
                .executeSingle();
    }

    public static CostCenter readDefault(String companyCode) {
        return new Select().from(CostCenter.class)
                .where("company_code = ? AND default_cost_center = ?", companyCode, 1)
                .executeSingle();
    }

    /**
     * Returns null until setActive has run for this company, and also when no row matches.
     */
    public static CostCenter readActive(String companyCode) {
        return new Select().from(CostCenter.class)
                .where("company_code = ? AND active = ?", companyCode, 1)
                .executeSingle();
    }

    public static CostCenter read(String companyCode, String costCenterCode) {
        return new Select().from(CostCenter.class)
                .where("company_code = ? AND cost_center_code = ?", companyCode, costCenterCode)
                .executeSingle();
    }

    public static List<CostCenter> readAll() {
        return new Select().from(CostCenter.class).execute();
    }

    public static List<CostCenter> readAll(String companyCode) {
        return new Select().from(CostCenter.class)
                .where("company_code = ?", companyCode)
                .execute();
    }

    /**
     * Saves each object as given, with no lookup by code, so a list of new objects adds rows
     * beside any rows already stored.
     */
    public static void writeCostCenters(ArrayList<CostCenter> costCenters) {

        for (CostCenter costCenter : costCenters) {
            costCenter.save();
        }

    }


    public static void deleteAll() {
        new Delete().from(CostCenter.class)
                .execute();
    }

    /**
     * Only rows of the given company are reset; other companies keep their active center.
     */
    public static void setAllInactive(String companyCode) {
        new Update(CostCenter.class)
                .set("active = ?", 0)
                .where("company_code = ?", companyCode)
                .execute();
    }

    /**
     * Clears the company's active flags, then sets the flag on the row matching both codes; a code
     * pair with no stored row leaves that company with no active center.
     */
    public static void setActive(CostCenter costCenter) {
        setAllInactive(costCenter.CompanyCode);
        new Update(CostCenter.class)
                .set("active = ?", 1)
                .where("company_code = ? AND cost_center_code = ?", costCenter.CompanyCode, costCenter.CostCenterCode)
                .execute();
    }

    public static void upsertCostCenters(ArrayList<CostCenter> costCenters) {

        if (costCenters != null && !costCenters.isEmpty())
            for (CostCenter costCenter : costCenters) {
                upsert(costCenter);
            }

    }

    /**
     * Keyed on company code plus cost center code. An existing row has only its name and default
     * flag replaced and keeps user_id and active; a new pair is saved whole.
     */
    public static void upsert(CostCenter costCenter) {

        if (CostCenter.read(costCenter.CompanyCode, costCenter.CostCenterCode) != null) {

            new Update(CostCenter.class)
                    .set("name = ?, default_cost_center = ?", costCenter.Name, costCenter.Default)
                    .where("company_code = ? AND cost_center_code = ?", costCenter.CompanyCode, costCenter.CostCenterCode)
                    .execute();
        } else {
            costCenter.save();
        }

    }
}
