/*
 * Stores a user record with login, packer, seller price and printer fields in a user table that
 * the code treats as holding one row. readUser() returns a single row, writeUser() saves the given
 * object, and the delete methods remove either all rows or those matching a user id.
 */
package com.telnolor.adgwmsapp.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

@SuppressWarnings({"unused", "SameParameterValue"})
@Table(name = "user")
public class User extends Model implements Serializable {
    @Column(name = "user_id")
    @Expose
    public int UserId;

    @Column(name = "nickname")
    @Expose
    public String Nickname;

    @Column(name = "password")
    @Expose
    public String Password;

    @Column(name = "name")
    @Expose
    public String Name;

    @Column(name = "packer_login")
    @Expose
    public String PackerLogin;

    @Column(name = "packer_password")
    @Expose
    public String PackerPassword;

    @Column(name = "packer_name")
    @Expose
    public String PackerName;

    @Column(name = "packer_code")
    @Expose
    public String PackerCode;


    @Column(name = "seller_code")
    @Expose
    public String SellerCode;

    @Column(name = "price_default")
    @Expose
    public int PriceDefault;

    @Column(name = "price_one")
    @Expose
    public int PriceOne;

    @Column(name = "price_two")
    @Expose
    public int PriceTwo;

    @Column(name = "price_three")
    @Expose
    public int PriceThree;

    @Column(name = "price_four")
    @Expose
    public int PriceFour;


    @Column(name = "printer_model")
    @Expose
    public int PrinterModel;

    @Column(name = "bluetooth_address")
    @Expose
    public String BluetoothAddress;

    public static User readUser() {
        return new Select()
                .from(User.class)
                .executeSingle();
    }

    // save() inserts when the object has no Model id and otherwise updates its own row, so saving
    // a new object adds a row beside any existing user.
    public static void writeUser(User user) {
        user.save();
    }

    public static void deleteAll() {
        new Delete().from(User.class).execute();
    }

    // Deletes by UserId, so every row with that id is removed, not only the passed object's row.
    public static void deleteUser(User user) {
        new Delete().from(User.class).where("user_id = ?", user.UserId).execute();
    }
}
