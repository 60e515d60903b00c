/*
 * Carries a transfer request event (requesting, assigned and reception users plus collection and
 * reception flags) as a plain Gson object with no table mapping.
 */
package com.telnolor.adgwmsapp.models.v3;

import com.google.gson.annotations.Expose;

public class V3TransferRequestEvent {

    @Expose
    public int UserId;

    @Expose
    public String UserName;

    @Expose
    public int RequestId;

    @Expose
    public int AssignedUserId;

    @Expose
    public boolean Collecting;

    @Expose
    public boolean Collected;

    @Expose
    public int ReceptionUserId;

    @Expose
    public boolean AtReception;

    @Expose
    public boolean Received;

    @Expose
    public int EventId;
}
