/*
 * Sends insert, update and delete requests for a lot detail record to the WMS REST API. Each JSON
 * reply becomes one of two caller callbacks: runnable on success, runnableNegative on failure.
 * Each public method reads the stored Host, builds a URL from its local_host, queues a Volley
 * JsonObjectRequest and returns at once; the matching private validate method runs later, when the
 * reply arrives. Insert also saves the server's returned record locally through
 * V2InventoryDetailLot.write, while update and delete judge success only by a positive
 * AffectedRows count. Transport errors are reported through VolleyErrorMsg, followed by the
 * negative callback.
 */
package com.telnolor.adgwmsapp.api.v2.inventory;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnolor.adgwmsapp.models.Host;
import com.telnolor.adgwmsapp.models.v2.V2InventoryDetailLot;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;
import com.telnolor.adgwmsapp.volley.BaseVolley;
import com.telnolor.adgwmsapp.volley.VolleyErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class V2InventoryDetailLotApi extends Repository{
   // REST API CALLS
   public static void Insert(V2InventoryDetailLot inventoryDetailLot, Runnable runnable, Runnable runnableNegative) {
      // Only fields marked with Gson's Expose annotation go into the POST body. The call is
      // asynchronous, so neither callback has run when this method returns. If building the
      // request throws, an error dialog is shown and neither callback runs. A null record is one
      // such case, because Gson writes "null" and JSONObject rejects it.
      try {
         // READ HOST
         Host host = Host.read();

         // Without a stored host no URL can be built, so the caller gets the negative callback
         // straight away and no request is sent.
         if (host == null) {
            if (runnableNegative != null) {
               runnableNegative.run();
            }
            return;
         }

         // REQUEST WITH BASE VOLLEY
         BaseVolley baseVolley = new BaseVolley();

         // CONVERT THE OBJECT TO JSON
         Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
         String json = gson.toJson(inventoryDetailLot);
         // Gson produces a string, but JsonObjectRequest needs an org.json JSONObject, so the text
         // is parsed once more.
         JSONObject parameters = new JSONObject(json);

         // CREATE THE URL
         String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetaillot/insert";

         // CALL THE API
         JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters,
               response -> validateInsertResponse(response, runnable, runnableNegative),
               error -> {
                  VolleyErrorMsg.onErrorResponse(error, "Error al insertar el detalle del lote.", true);
                  if (runnableNegative != null) {
                     runnableNegative.run();
                  }
               }) {
            // Replaces Volley's header map with a single Content-Type entry, so no other headers
            // are sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
               try {
                  Map<String, String> params = new HashMap<>();
                  params.put("Content-Type", "application/json");
                  return params;
               } catch (Exception ex) {
                  throw new AuthFailureError("Error while retrieving headers", ex);
               }
            }
         };
         baseVolley.addToQueue(jsonObjectRequest);
      } catch (Exception ex) {
         ex.printStackTrace();
         ShowDialog.Error("Error inesperado!", ex.getMessage());
      }
   }

   /**
    * Error has priority, so a reply with Error true fails even if it also carries ReturnedObject.
    * Otherwise a non-null ReturnedObject means success. Any other shape, such as {} or
    * "ReturnedObject": null, goes to the negative callback without a dialog.
    */
   private static void validateInsertResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
      try {
         if (response.has("Error") && response.getBoolean("Error")) {
            if (response.has("Message")) {
               // Messages containing the code P0001 are shown as a dismissable alert titled for an
               // excess quantity; all other server messages appear as an error dialog.
               if (response.getString("Message").contains("P0001")) {
                  ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
               } else {
                  ShowDialog.Error("Error inesperado!", response.getString("Message"));
               }
            } else {
               ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
            }
            if (runnableNegative != null) {
               runnableNegative.run();
            }
         } else if (response.has("ReturnedObject") && !response.isNull("ReturnedObject")) {
            // Uses the same Expose-only Gson setup as the request, so fields in the reply without
            // the annotation are ignored.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            V2InventoryDetailLot inventoryDetailLot = gson.fromJson(response.getJSONObject("ReturnedObject").toString(), V2InventoryDetailLot.class);

            // The server's copy, with any values it filled in, is stored locally before the
            // success callback runs, so the callback can read it.
            if (inventoryDetailLot != null) {
               V2InventoryDetailLot.write(inventoryDetailLot);
            }
            if (runnable != null) {
               runnable.run();
            }
         } else {
            if (runnableNegative != null) {
               runnableNegative.run();
            }
         }
      } catch (Exception ex) {
         // An exception here shows a dialog but runs no further callback. This includes one thrown
         // by a callback. A parse failure before either branch, such as an Error value that is
         // neither a boolean nor "true"/"false", therefore leaves the caller without any callback.
         ex.printStackTrace();
         ShowDialog.Error("Error inesperado!", ex.getMessage());
      }
   }

   /**
    * Sends the record as a PUT to a URL ending in its DetailLotId; for example, id 42 gives
    * .../inventorydetaillot/update/42. The body carries the Expose-annotated fields as in Insert,
    * and a missing host gives the negative callback at once.
    */
   public static void Update(V2InventoryDetailLot inventoryDetailLot, Runnable runnable, Runnable runnableNegative) {
      try {
         // READ HOST
         Host host = Host.read();

         if (host == null) {
            if (runnableNegative != null) {
               runnableNegative.run();
            }
            return;
         }

         // REQUEST WITH BASE VOLLEY
         BaseVolley baseVolley = new BaseVolley();

         // CONVERT THE OBJECT TO JSON
         Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
         String json = gson.toJson(inventoryDetailLot);
         JSONObject parameters = new JSONObject(json);

         // CREATE THE URL
         String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetaillot/update/" + inventoryDetailLot.DetailLotId;

         // CALL THE API
         JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, parameters,
               response -> validateUpdateResponse(response, runnable, runnableNegative),
               error -> {
                  VolleyErrorMsg.onErrorResponse(error, "Error al actualizar el lote.", true);
                  if (runnableNegative != null) {
                     runnableNegative.run();
                  }
               }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
               try {
                  Map<String, String> params = new HashMap<>();
                  params.put("Content-Type", "application/json");
                  return params;
               } catch (Exception ex) {
                  throw new AuthFailureError("Error while retrieving headers", ex);
               }
            }
         };
         baseVolley.addToQueue(jsonObjectRequest);
      } catch (Exception ex) {
         ex.printStackTrace();
         ShowDialog.Error("Error inesperado!", ex.getMessage());
      }
   }

   /**
    * Error handling, including the P0001 alert, is the same as in validateInsertResponse, but
    * nothing is stored locally on success.
    */
   private static void validateUpdateResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
      try {
         if (response.has("Error") && response.getBoolean("Error")) {
            if (response.has("Message")) {
               if (response.getString("Message").contains("P0001")) {
                  ShowDialog.Alert("Cantidad mayor!", response.getString("Message"), true);
               } else {
                  ShowDialog.Error("Error inesperado!", response.getString("Message"));
               }
            } else {
               ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
            }
            if (runnableNegative != null) {
               runnableNegative.run();
            }
         } else if (response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {
            if (runnable != null) {
               runnable.run();
            }
         } else {
            if (runnableNegative != null) {
               runnableNegative.run();
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         ShowDialog.Error("Error inesperado!", ex.getMessage());
      }
   }

   /**
    * Sends an empty JSON body and identifies the record only by DetailLotId in the URL. A null
    * record throws on that field access and ends in the error dialog without any callback.
    */
   public static void Delete(V2InventoryDetailLot inventoryDetailLot, Runnable runnable, Runnable runnableNegative) {
      try {
         // READ HOST
         Host host = Host.read();

         if (host == null) {
            if (runnableNegative != null) {
               runnableNegative.run();
            }
            return;
         }

         // REQUEST WITH BASE VOLLEY
         BaseVolley baseVolley = new BaseVolley();

         // CREATE THE URL
         String url = "http://" + host.local_host + "/ADG-WMS-API/v2/inventorydetaillot/delete/" + inventoryDetailLot.DetailLotId;

         // CALL THE API
         JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, new JSONObject(),
               response -> validateDeleteResponse(response, runnable, runnableNegative),
               error -> {
                  VolleyErrorMsg.onErrorResponse(error, "Error al eliminar el lote.", true);
                  if (runnableNegative != null) {
                     runnableNegative.run();
                  }
               }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
               try {
                  Map<String, String> params = new HashMap<>();
                  params.put("Content-Type", "application/json");
                  return params;
               } catch (Exception ex) {
                  throw new AuthFailureError("Error while retrieving headers", ex);
               }
            }
         };
         baseVolley.addToQueue(jsonObjectRequest);
      } catch (Exception ex) {
         ex.printStackTrace();
         ShowDialog.Error("Error inesperado!", ex.getMessage());
      }
   }

   /**
    * Unlike insert and update, every server message is shown here as an error dialog, with no
    * P0001 alert; success again requires a positive AffectedRows.
    */
   private static void validateDeleteResponse(JSONObject response, Runnable runnable, Runnable runnableNegative) {
      try {
         if (response.has("Error") && response.getBoolean("Error")) {
            if (response.has("Message")) {
               ShowDialog.Error("Error inesperado!", response.getString("Message"));
            } else {
               ShowDialog.Error("Error inesperado!", "Ha ocurrido un error inesperado.");
            }
            if (runnableNegative != null) {
               runnableNegative.run();
            }
         } else if (response.has("AffectedRows") && !response.isNull("AffectedRows") && response.getInt("AffectedRows") > 0) {
            if (runnable != null) {
               runnable.run();
            }
         } else {
            if (runnableNegative != null) {
               runnableNegative.run();
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         ShowDialog.Error("Error inesperado!", ex.getMessage());
      }
   }
}
