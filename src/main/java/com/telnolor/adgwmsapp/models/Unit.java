/*
 * Keeps product units in a local unit table. The table is filled from a JSON array or from a list
 * of built objects, and it is queried by reference, by company plus reference, or by unit id. Each
 * write only adds rows, and nothing in this class merges duplicates, so deleteAll() is the way to
 * reset the table before loading again.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "unit")
public class Unit extends Model implements Serializable {
    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "unit_id")
    @Expose
    public int UnitId;

    @Column(name = "unit_name")
    @Expose
    public String UnitName;

    @Column(name = "factor")
    @Expose
    public double Factor;

    @Column(name = "reference")
    @Expose
    public String Reference;

    @Column(name = "sum_subtraction")
    @Expose
    public String SumSubtraction;

    @Column(name = "fractionated")
    @Expose
    public int Fractionated;

    public static List<Unit> readAll() {
        return new Select().from(Unit.class).execute();
    }

    public static List<Unit> readAll(String reference) {
        return new Select().from(Unit.class).where("reference = ?", reference).execute();
    }

    /**
     * Matches both the company and the reference of the inventory detail, unlike the one-string
     * overload, which ignores the company.
     */
    public static List<Unit> readAll(V2InventoryDetail detail) {
        return new Select().from(Unit.class).where("company_code = ? AND reference = ?", detail.CompanyCode, detail.Reference).execute();
    }

    /**
     * Returns one row with that unit id. If units of several references share the id, the query
     * does not fix which of them comes back.
     */
    public static Unit read(int unit_id) {
        Unit unit = new Select()
                .from(Unit.class)
                .where("unit_id = ?", unit_id)
                .executeSingle();

        return unit;

    }

    /**
     * Takes any one row, with no filter.
     */
    public static Unit read() {
        Unit unit = new Select()
                .from(Unit.class)
                .executeSingle();

        return unit;
    }

    /**
     * An element that is not a JSON object ends the loop. Key errors inside an object are caught
     * by write(JSONObject) and skip only that entry.
     */
    public static void write(JSONArray jsonArray) {
        if (jsonArray == null)
            return;

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Unit.write(jsonObject);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All seven keys are required; a missing or mistyped one throws before save(), and nothing is
     * stored for that entry.
     */
    public static void write(JSONObject jsonObject) {
        if (jsonObject == null)
            return;

        try {
            Unit unit = new Unit();
            unit.CompanyCode = jsonObject.getString("CompanyCode");
            unit.Reference = jsonObject.getString("Reference");
            unit.UnitId = jsonObject.getInt("UnitId");
            unit.UnitName = jsonObject.getString("UnitName");
            unit.Factor = jsonObject.getDouble("Factor");
            unit.SumSubtraction = jsonObject.getString("SumSubtraction");
            unit.Fractionated = jsonObject.getInt("Fractionated");
            unit.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void deleteAll() {
        new Delete().from(Unit.class).execute();
    }

    /**
     * An exception during one save() ends the loop, and units saved before it stay stored.
     */
    public static void write (ArrayList<Unit> units) {
        try {
            if (units == null || units.isEmpty())
                return;

            for (Unit unit : units)
                unit.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
