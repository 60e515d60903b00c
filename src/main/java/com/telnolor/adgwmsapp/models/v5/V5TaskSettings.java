/*
 * Task-module settings that Gson parses from JSON, covering which task modes are enabled, how
 * picking is assigned and balanced, auto-putaway timing, and which steps auto-confirm. Each field
 * has an initializer, so any key absent from the JSON keeps the default written here. Mode and
 * distribution settings are plain strings, not enums, so any value the server sends is accepted
 * unchecked.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.SerializedName;

public class V5TaskSettings {
    @SerializedName("RequireTaskAssignment")
    public boolean RequireTaskAssignment = true;
    @SerializedName("TaskModePicking")
    public boolean TaskModePicking = true;
    @SerializedName("TaskModeReception")
    public boolean TaskModeReception = true;
    @SerializedName("TaskModeTransfer")
    public boolean TaskModeTransfer = true;
    @SerializedName("TaskModeInventory")
    public boolean TaskModeInventory = true;
    /**
     * Accepts both the TaskModePutaway and TaskModePutAway spellings of the key.
     */
    @SerializedName(alternate = "TaskModePutAway", value = "TaskModePutaway")
    public boolean TaskModePutAway = true;
    @SerializedName("TaskModeDispatch")
    public boolean TaskModeDispatch = true;

    /**
     * Free-form string that defaults to "RAMPA"; no check here limits the values it can take.
     */
    @SerializedName("PickingWorkflowMode")
    public String PickingWorkflowMode = "RAMPA";
    @SerializedName("RequireTruckPlateOnWaveCreation")
    public boolean RequireTruckPlateOnWaveCreation = true;
    @SerializedName("ValidateStockBeforeAssignment")
    public boolean ValidateStockBeforeAssignment = true;
    @SerializedName("AutoPickerBalance")
    public boolean AutoPickerBalance = true;

    @SerializedName("AutoRampBalance")
    public boolean AutoRampBalance = true;
    /**
     * Defaults to "PRODUCT" when the key is absent.
     */
    @SerializedName("DefaultPickingDistribution")
    public String DefaultPickingDistribution = "PRODUCT";

    @SerializedName("RequireWorkProfilesForAssignment")
    public boolean RequireWorkProfilesForAssignment = false;

    /**
     * Every enable and mode flag defaults to true, while the auto-confirm flags below default to
     * false, so a minimal JSON object enables all modes but asks the user to confirm each step.
     */
    @SerializedName("AutoPutawayEnabled")
    public boolean AutoPutawayEnabled = true;
    /**
     * Interval in seconds, 60 unless the server sends another value.
     */
    @SerializedName("AutoPutawayIntervalSeconds")
    public int AutoPutawayIntervalSeconds = 60;

    @SerializedName("PutawayDockAutoConfirm")
    public boolean PutawayDockAutoConfirm = false;
    @SerializedName("PutawayStartWithoutQr")
    public boolean PutawayStartWithoutQr = false;
    @SerializedName("ReceptionDockAutoConfirm")
    public boolean ReceptionDockAutoConfirm = false;
    @SerializedName("PickingRampAutoConfirm")
    public boolean PickingRampAutoConfirm = false;
    @SerializedName("DispatchBulkAutoConfirm")
    public boolean DispatchBulkAutoConfirm = false;
    @SerializedName("TransferOriginAutoConfirm")
    public boolean TransferOriginAutoConfirm = false;
    @SerializedName("ReceptionSuggestQtyAutoConfirm")
    public boolean ReceptionSuggestQtyAutoConfirm = false;

    @SerializedName("PalletTaggingMethod")
    public String PalletTaggingMethod = "HYBRID";
}
