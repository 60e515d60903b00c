/*
 * Maps a carrier id and name to an ActiveAndroid table. The upsert helpers keep one row per
 * carrier_id by updating the name when the id already exists and inserting otherwise.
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

@Table(name = "v3_carrier")
public class V3Carrier extends Model implements Serializable {

    @Expose
    @Column(name = "carrier_id")
    public int CarrierId;

    @Expose
    @Column(name = "carrier_name")
    public String CarrierName;

    /**
     * Looks up by carrier_id, not the local Id, and returns null when there is no match.
     */
    public static V3Carrier read(int carrierId) {
        return new Select().from(V3Carrier.class).where("carrier_id = ?", carrierId).executeSingle();
    }

    public static List<V3Carrier> readAll() {
        return new Select().from(V3Carrier.class).execute();
    }

    /**
     * Has no null check or catch: a null list throws, and a save error stops the loop and reaches
     * the caller.
     */
    public static void write(ArrayList<V3Carrier> carriers) {
        for (V3Carrier carrier : carriers) {
            carrier.save();
        }
    }

    public static void deleteAll() {
        new Delete().from(V3Carrier.class).execute();
    }

    public static void upsertCarriers(ArrayList<V3Carrier> carriers) {
        if (carriers != null && !carriers.isEmpty()) {
            for (V3Carrier carrier : carriers) {
                upsert(carrier);
            }
        }
    }

    /**
     * Example: if carrier 7 exists, its name is changed in place by SQL and the passed object
     * stays unsaved. If it does not exist, the object is inserted.
     */
    public static void upsert(V3Carrier carrier) {

        V3Carrier existingCarrier = read(carrier.CarrierId);
        if (existingCarrier != null) {

            new Update(V3Carrier.class)
                    .set("carrier_name = ?", carrier.CarrierName)
                    .where("carrier_id = ?", carrier.CarrierId)
                    .execute();
        } else  {
            carrier.save();
        }
    }
}
