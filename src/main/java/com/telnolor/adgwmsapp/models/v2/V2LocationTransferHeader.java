/*
 * Holds a Gson-exposed list of V2LocationTransfer records, serialized as one object.
 */
package com.telnolor.adgwmsapp.models.v2;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class V2LocationTransferHeader implements Serializable {
    
    @Expose
    public ArrayList<V2LocationTransfer> LocationTransfers;
}
