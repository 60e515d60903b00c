/*
 * Carries a purchase order reception event (user, order, reception user and status flags) as a
 * plain Gson object that is not stored in a table.
 */
package com.telnolor.adgwmsapp.models.v3;

import com.google.gson.annotations.Expose;

public class V3PurchaseOrderEvent {

    @Expose
    public int UserId;

    @Expose
    public String UserName;

    @Expose
    public int PurchaseOrderId;

    @Expose
    public int ReceptionUserId;

    @Expose
    public boolean AtReception;

    @Expose
    public boolean Received;

    @Expose
    public int EventId;
}
