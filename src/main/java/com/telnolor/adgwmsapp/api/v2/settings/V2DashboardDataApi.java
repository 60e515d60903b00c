/*
 * Fetches the dashboard data for one company, cost center, warehouse and user from the saved
 * host's API and stores it locally. Get builds a GET request from the saved Host and queues it.
 * Volley then passes the reply to validateGetResponse, or to the error listener if the request
 * fails. The two Runnables split the outcomes: runnable runs after a reply without an error flag
 * has been stored, and runnableProgress runs after a server-flagged error or a failed request.
 */
package com.telnolor.adgwmsapp.api.v2.settings;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnolor.adgwmsapp.models.Company;
import com.telnolor.adgwmsapp.models.CostCenter;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.Warehouse;
import com.telnolor.adgwmsapp.models.v2.V2DashboardData;
import com.telnolor.adgwmsapp.models.v2.V2Permissions;
import com.telnolor.adgwmsapp.models.v3.V3Carrier;
import com.telnolor.adgwmsapp.models.v3.V3Driver;
import com.telnolor.adgwmsapp.models.v4.V4Area;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2DashboardDataApi extends Repository {
    /**
     * Only queues the request and returns at once; the result arrives later through the listeners.
     * The path segments follow the argument order, so codes "A", "B", "C" and user 5 give
     * .../dashboarddata/A/B/C/5.
     */
    public static void Get(String companyCode, String costCenterCode, String warehouseCode, int userId,
                           final Runnable runnable, final Runnable runnableProgress) {
        try {
            Host host = Host.read();

            // Without a saved host there is no address to call, so the method returns with no
            // dialog and runs neither callback.
            if (host == null) {
                return;
            }

            BaseVolley baseVolley = new BaseVolley();
            // This empty object fills the constructor's body parameter; every input travels in the
            // URL path.
            JSONObject jsonBody = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    "http://" + host.local_host + "/ADG-WMS-API/v2/dashboarddata/" +  companyCode + "/" + costCenterCode + "/" + warehouseCode + '/' + userId,
                    jsonBody,
                    response -> validateGetResponse(response, runnable, runnableProgress),
                    error -> {
                        // A failed request is reported through VolleyErrorMsg, and
                        // runnableProgress then runs so the caller learns the sync ended without
                        // success.
                        VolleyErrorMsg.onErrorResponse(error, "Error al sincronizar los datos de dashboard.", true);

                        if (runnableProgress != null) {
                            runnableProgress.run();
                        }
                    })
            {
                // Replaces the request headers with a single JSON Content-Type entry; any
                // exception while building the map is rethrown as the AuthFailureError that
                // getHeaders is allowed to throw.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    try {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Content-Type", "application/json");
                        return params;
                    } catch (Exception e) {
                        throw new AuthFailureError("Error while retrieving headers", e);
                    }
                }
            };

            baseVolley.addToQueue(jsonObjectRequest);

        } catch (Exception error) {
            // Reached when building or queuing the request throws, before any reply exists; the
            // message is shown in a dialog and neither callback runs on this path.
            error.printStackTrace();
            ShowDialog.Error("Error inesperado!", error.getMessage());
        }
    }

    /**
     * Handles a reply that arrived but may still carry a server-side failure in its Error flag. If
     * Error is true, a dialog shows Message or a generic text and runnableProgress runs; otherwise
     * each section of ReturnedObject is saved and runnable runs.
     */
    private static void validateGetResponse(JSONObject response, final Runnable runnable,
                                            final Runnable runnableProgress)
    {
        try {
            // org.json's getBoolean throws when Error holds something other than a boolean or a
            // "true"/"false" string, and that exception lands in the catch below.
            if (response.has("Error") && response.getBoolean("Error")) {
                if (response.has("Message")) {
                    ShowDialog.Error("Error inesperado!", response.getString("Message"));
                }
                else {
                    ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
                }

                if (runnableProgress != null) {
                    runnableProgress.run();
                }
            } else {
                // A missing or JSON-null ReturnedObject saves nothing but still counts as success,
                // so runnable runs and the local data stays as it was.
                if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
                    JSONObject returnedObj = response.getJSONObject("ReturnedObject");

                    // The old dashboard data is deleted before the freshly parsed reply is
                    // written.
                    V2DashboardData.deleteAll();

                    // Only fields marked with @Expose are filled, so JSON keys for unannotated
                    // fields are ignored; the same gson instance parses every section below.
                    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

                    // The whole ReturnedObject is parsed as V2DashboardData, and the nested arrays
                    // are then parsed again, one by one, for their own stores.
                    V2DashboardData data = gson.fromJson(returnedObj.toString(),
                            new TypeToken<V2DashboardData>() {}.getType());
                    V2DashboardData.write(data);

                    // Each list section is optional: an absent or null key is skipped and leaves
                    // those records untouched, while a present one goes to that type's upsert
                    // method.
                    if (returnedObj.has("Companies") && !returnedObj.isNull("Companies")) {
                        ArrayList<Company> companyList = gson.fromJson(returnedObj.getJSONArray("Companies").toString(),
                                new TypeToken<ArrayList<Company>>() {}.getType());
                        Company.upsertCompanies(companyList);
                    }

                    if (returnedObj.has("Warehouses") && !returnedObj.isNull("Warehouses")) {
                        ArrayList<Warehouse> warehouseList = gson.fromJson(returnedObj.getJSONArray("Warehouses").toString(),
                                new TypeToken<ArrayList<Warehouse>>() {}.getType());
                        Warehouse.upsertWarehouses(warehouseList);
                    }

                    if (returnedObj.has("CostCenters") && !returnedObj.isNull("CostCenters")) {
                        ArrayList<CostCenter> costCenterList = gson.fromJson(returnedObj.getJSONArray("CostCenters").toString(),
                                new TypeToken<ArrayList<CostCenter>>() {}.getType());
                        CostCenter.upsertCostCenters(costCenterList);
                    }

                    // Setting is a single object, and the stored one is deleted before the new one
                    // is written, rather than being upserted like the lists.
                    if (returnedObj.has("Setting") && !returnedObj.isNull("Setting")) {
                        Setting.deleteAll();

                        Setting setting = gson.fromJson(returnedObj.getJSONObject("Setting").toString(),
                                Setting.class);
                        Setting.write(setting);
                    }

                    // Permissions are passed to update instead of being deleted and rewritten.
                    if (returnedObj.has("Permissions") && !returnedObj.isNull("Permissions")) {
                        V2Permissions permissions = gson.fromJson(returnedObj.getJSONObject("Permissions").toString(),
                                V2Permissions.class);
                        V2Permissions.update(permissions);
                    }

                    // Carriers, drivers and areas follow the same optional upsert pattern as
                    // companies.
                    if (returnedObj.has("Carriers") && !returnedObj.isNull("Carriers")) {
                        ArrayList<V3Carrier> carriersList = gson.fromJson(returnedObj.getJSONArray("Carriers").toString(),
                                new TypeToken<ArrayList<V3Carrier>>() {}.getType());
                        V3Carrier.upsertCarriers(carriersList);
                    }

                    if (returnedObj.has("Drivers") && !returnedObj.isNull("Drivers")) {
                        ArrayList<V3Driver> driversList = gson.fromJson(returnedObj.getJSONArray("Drivers").toString(),
                                new TypeToken<ArrayList<V3Driver>>() {}.getType());
                        V3Driver.upsertDrivers(driversList);
                    }

                    if (returnedObj.has("Areas") && !returnedObj.isNull("Areas")) {
                        ArrayList<V4Area> areasList = gson.fromJson(returnedObj.getJSONArray("Areas").toString(),
                                new TypeToken<ArrayList<V4Area>>() {}.getType());
                        V4Area.upsertAreas(areasList);
                    }
                }

                // Runs for every reply without an error flag, whether or not ReturnedObject was
                // present.
                if (runnable != null)
                    runnable.run();
            }
        } catch (Exception error) {
            // Any JSON, Gson or storage exception ends here with its message in a dialog, and no
            // callback runs.
            error.printStackTrace();
            ShowDialog.Error("Error inesperado!", error.getMessage());
        }
    }
}
