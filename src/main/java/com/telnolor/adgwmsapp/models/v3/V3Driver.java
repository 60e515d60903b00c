/*
 * Maps a driver's code and name, scoped by company, to an ActiveAndroid table. The upsert helpers
 * keep one row per company and driver code pair, updating the name or inserting a new row.
 */
package com.telnolor.adgwmsapp.models.v3;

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

@Table(name = "v3_driver")
public class V3Driver extends Model implements Serializable {

    @Expose
    @Column(name = "company_code")
    public String CompanyCode;

    @Expose
    @Column(name = "driver_code")
    public String DriverCode;

    @Expose
    @Column(name = "driver_name")
    public String DriverName;

    /**
     * The match needs both company and driver code, and returns null when there is none.
     */
    public static V3Driver read(String companyCode, String driverCode) {
        return new Select().from(V3Driver.class).where("company_code = ? AND driver_code = ?", companyCode, driverCode).executeSingle();
    }

    /**
     * Lists only the drivers of the given company.
     */
    public static List<V3Driver> readAll(String companyCode) {
        return new Select().from(V3Driver.class).where("company_code = ?", companyCode).execute();
    }

    /**
     * Has no null check or catch, so a null list throws and a save error reaches the caller.
     */
    public static void write(ArrayList<V3Driver> drivers) {
        for (V3Driver driver : drivers) {
            driver.save();
        }
    }

    public static void deleteAll() {
        new Delete().from(V3Driver.class).execute();
    }

    public static void upsertDrivers(ArrayList<V3Driver> drivers) {
        if (drivers != null && !drivers.isEmpty()) {
            for (V3Driver driver : drivers) {
                upsert(driver);
            }
        }
    }

    /**
     * When the company and code pair exists, only driver_name is rewritten and the passed object
     * is not saved. Otherwise the object is inserted as a new row.
     */
    public static void upsert(V3Driver driver) {

        V3Driver existingDriver = read(driver.CompanyCode, driver.DriverCode);
        if (existingDriver != null) {

            new Update(V3Driver.class)
                    .set("driver_name = ?", driver.DriverName)
                    .where("company_code = ? AND driver_code = ?", driver.CompanyCode, driver.DriverCode)
                    .execute();
        } else  {
            driver.save();
        }
    }
}
