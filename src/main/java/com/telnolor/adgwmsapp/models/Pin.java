/*
 * Keeps a PIN record in the pin table through ActiveAndroid; write() saves the given object and
 * read() returns the first stored row, or null when the table is empty.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

@Table(name = "pin")
public class Pin extends Model implements Serializable {

    @Column(name = "pin")
    @Expose
    public String pin;

    @Column(name = "active")
    @Expose
    public int active;


    /**
     * save() inserts when the object has no Id and updates its own row otherwise, so saving new
     * Pin objects adds rows while read() still returns only the first.
     */
    public static void write(Pin pin) {
        pin.save();
    }


    public static Pin read() {
        return new Select()
                .from(Pin.class)
                .executeSingle();
    }

}
