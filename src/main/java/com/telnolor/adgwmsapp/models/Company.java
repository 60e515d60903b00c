/*
 * Stores companies in the local company table through ActiveAndroid and marks one of them as the
 * selected company. Rows arrive as Company objects, which are either saved directly or merged by
 * company code in upsert, or as a JSON array that write(JSONArray) parses field by field.
 * setActive clears the flag on every row before setting it on the chosen code, so readActive finds
 * that company afterwards.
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

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "company")
public class Company extends Model implements Serializable {

    @Column(name = "company_code")
    @Expose
    public String CompanyCode;

    @Column(name = "name")
    @Expose
    public String Name;

    @Column(name = "company_catalog_code")
    @Expose
    public String CompanyCatalogCode;

    @Column(name = "company_cxc_code")
    @Expose
    public String CompanyCxcCode;

    @Column(name = "use_locations")
    @Expose
    public boolean UseLocations;

    /**
     * Holds 1 for the company chosen by setActive and 0 otherwise; JSON parsing never sets it, so
     * it keeps the int default of 0.
     */
    @Column(name = "active")
    @Expose
    public int Active;

    /**
     * Saves each company through write; a null list throws and an empty list does nothing. No
     * lookup by company_code happens here, so a new object without an Id adds a row even when its
     * code is already stored.
     */
    public static void writeCompanies(ArrayList<Company> companies) {

        for (Company company : companies) {
            Company.write(company);
        }
    }

    public static void write(Company company) {
        company.save();
    }

    /**
     * Builds one Company per element from the keys CompanyCode, Name, CompanyCatalogCode,
     * CompanyCxcCode and UseLocations, then saves it. A missing key or a wrong type throws inside
     * the try and ends the loop: earlier elements stay saved, later ones are skipped, and the
     * error is only printed. A null array is ignored.
     */
    public static void write(JSONArray companies) {

        if (companies != null) {
            try {
                for (int i = 0; i < companies.length(); i++) {

                    JSONObject companyJson = companies.getJSONObject(i);

                    Company company = new Company();

                    company.CompanyCode = companyJson.getString("CompanyCode");
                    company.Name = companyJson.getString("Name");
                    company.CompanyCatalogCode = companyJson.getString("CompanyCatalogCode");
                    company.CompanyCxcCode = companyJson.getString("CompanyCxcCode");
                    company.UseLocations = companyJson.getBoolean("UseLocations");
                    company.save();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the company with the lowest company_code in text order, so "10" sorts before "9", or
     * null when the table is empty.
     */
    public static Company read() {
        return new Select().from(Company.class)
                .orderBy("company_code ASC")
                .executeSingle();
    }

    /**
     * Returns the row that setActive flagged, or null when no row is flagged; if several rows hold
     * 1, only one of them comes back.
     */
    public static Company readActive() {
        return new Select().from(Company.class)
                .where("active = ?", 1)
                .executeSingle();
    }

    /**
     * Only the argument's CompanyCode is used, so the stored row returned may differ from the
     * argument in every other field.
     */
    public static Company read(Company company) {
        return new Select().from(Company.class)
                .where("company_code = ?", company.CompanyCode)
                .executeSingle();

    }

    public static List<Company> readAll(){

        return new Select().from(Company.class).execute();
    }

    public static void deleteAll() {
        new Delete().from(Company.class).execute();
    }

    /**
     * Clears the active flag on every stored company; setActive depends on this step so that only
     * its chosen row remains flagged.
     */
    public static void setAllInactive() {
        new Update(Company.class)
                .set("active = ?", 0)
                .execute();
    }

    /**
     * Deactivates all rows first and then flags the rows with the given code; if no stored row has
     * that code, no company is left active.
     */
    public static void setActive(Company company) {
        setAllInactive();
        new Update(Company.class)
                .set("active = ?", 1)
                .where("company_code = ?", company.CompanyCode)
                .execute();
    }

    /**
     * Upserts each company; null and empty lists are skipped without error.
     */
    public static void upsertCompanies(ArrayList<Company> companies) {

        if (companies != null && !companies.isEmpty())
            for (Company company : companies) {
                upsert(company);
            }
    }

    /**
     * Matches on company_code. An existing row has its name, catalog code, cxc code and
     * use_locations overwritten while its active flag is kept; otherwise the object is saved as a
     * new row.
     */
    public static void upsert(Company company){

        if (Company.read(company) != null) {

            // use_locations is bound as 1 or 0 because this raw update receives plain values
            // instead of the mapped boolean field.
            new Update(Company.class)
                    .set("name = ?, company_catalog_code = ?, company_cxc_code = ?, use_locations = ?", company.Name, company.CompanyCatalogCode, company.CompanyCxcCode, company.UseLocations ? 1 : 0 )
                    .where("company_code = ?", company.CompanyCode)
                    .execute();
        } else {
            company.save();
        }
    }
}
