/*
 * Holds device configuration flags and a few strings in a setting table that the code treats as a
 * single row. read() returns one row, update() rewrites every row, and write() saves the given
 * object. A second write() of a new object therefore leaves two rows, while read() still returns
 * only one of them.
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
import java.util.List;

@SuppressWarnings({"unused", "SameParameterValue"})
@Table(name = "setting")
public class Setting extends Model implements Serializable {
    @Expose
    @Column(name = "password")
    public String Password;

    @Expose
    @Column(name = "set_quantity_on_click")
    public boolean SetQuantityOnClick;

    @Expose
    @Column(name = "authorize_to_invoicing")
    public boolean AuthorizeToInvoicing;

    @Expose
    @Column(name = "create_inventories")
    public boolean CreateInventories;

    @Expose
    @Column(name = "pickup_lot_next_to_expire")
    public boolean PickupLotNextToExpire;

    @Expose
    @Column(name = "update_url")
    public String UpdateUrl;

    @Expose
    @Column(name = "transfer_to_picking_location")
    public boolean TransferToPickingLocation;

    @Expose
    @Column(name = "manual_quantity_purchase_order_reception")
    public boolean ManualQuantityPurchaseOrderReception;

    @Expose
    @Column(name = "manual_quantity_transfer_request")
    public boolean ManualQuantityTransferRequest;

    @Expose
    @Column(name = "additional_information_invoice_dispatch")
    public boolean AdditionalInformationInvoiceDispatch;

    @Expose
    @Column(name = "company_name")
    public String CompanyName;

    @Expose
    @Column(name = "complete_invoice_dispatch")
    public boolean CompleteInvoiceDispatch;

    @Expose
    @Column(name = "required_reading_invoice_dispatch")
    public boolean RequiredReadingInvoiceDispatch;

    // save() inserts when the object has no Model id yet and otherwise updates its own row.
    public static void write(Setting setting) {
        setting.save();
    }

    // Takes whichever single row the unfiltered query yields first.
    public static Setting read() {
        return new Select()
                .from(Setting.class)
                .executeSingle();
    }

    public static List<Setting> readAll() {
        return new Select()
                .from(Setting.class)
                .execute();
    }

    public static void deleteAll() {
        new Delete().from(Setting.class).execute();
    }

    // Has no WHERE clause, so every row in the table gets these values. Booleans become 1 or 0.
    // CompanyName is not in the SET list, so company_name keeps its stored value.
    public static void update(Setting setting) {
        new Update(Setting.class).set("password = ?, set_quantity_on_click = ?, authorize_to_invoicing = ?, " +
                        "create_inventories = ?, pickup_lot_next_to_expire = ?, update_url = ?, transfer_to_picking_location = ?, " +
                        "manual_quantity_purchase_order_reception = ?, manual_quantity_transfer_request = ?, additional_information_invoice_dispatch = ?, " +
                        "required_reading_invoice_dispatch = ?, complete_invoice_dispatch = ?",
                setting.Password, setting.SetQuantityOnClick ? 1 : 0,
                setting.AuthorizeToInvoicing ? 1 : 0, setting.CreateInventories ? 1 : 0,
                setting.PickupLotNextToExpire ? 1 : 0, setting.UpdateUrl,
                setting.TransferToPickingLocation ? 1 : 0, setting.ManualQuantityPurchaseOrderReception ? 1 : 0,
                setting.ManualQuantityTransferRequest ? 1 : 0, setting.AdditionalInformationInvoiceDispatch ? 1 : 0,
                setting.RequiredReadingInvoiceDispatch ? 1 : 0, setting.CompleteInvoiceDispatch ? 1 : 0
        ).execute();
    }
}
