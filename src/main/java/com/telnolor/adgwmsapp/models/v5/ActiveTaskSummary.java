/*
 * Gson model of the server's answer on whether the user has an active task, with its id, type,
 * document number and type, status, start time and progress percentage. Each field is read from a
 * key of exactly the same name.
 */
package com.telnolor.adgwmsapp.models.v5;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ActiveTaskSummary implements Serializable {

    @Expose @SerializedName("HasActiveTask")
    public boolean HasActiveTask;

    @Expose @SerializedName("ActiveTaskId")
    public int ActiveTaskId;

    @Expose @SerializedName("TaskType")
    public String TaskType;

    @Expose @SerializedName("DocNumber")
    public String DocNumber;

    @Expose @SerializedName("DocType")
    public String DocType;

    @Expose @SerializedName("Status")
    public String Status;

    @Expose @SerializedName("StartedAt")
    public String StartedAt;

    @Expose @SerializedName("ProgressPercentage")
    public int ProgressPercentage;
}
