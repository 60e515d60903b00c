package com.telnolor.adgwmsapp.volley;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.telnolor.adgwmsapp.repository.Repository;
import com.telnolor.adgwmsapp.utils.dialog.ShowDialog;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Reports a failed Volley request: the progress dialog is closed and, when show is true, an error
 * dialog titled with the caller's message explains what went wrong. Volley delivers errors on the
 * main thread, so the dialog is built directly.
 */
public class VolleyErrorMsg {

    private static final String TAG = "VolleyErrorMsg";

    public static void onErrorResponse(VolleyError error, String message, boolean show) {
        String detail = describe(error);
        Log.e(TAG, message + " " + detail, error);
        try {
            Repository.hideProgressDialog();
            if (show) {
                ShowDialog.Error(message, detail);
            }
        } catch (Exception ex) {
            // No screen to show it on (e.g. it was closed while the request was running).
            ex.printStackTrace();
        }
    }

    private static String describe(VolleyError error) {
        if (error instanceof TimeoutError) {
            return "El servidor no respondió a tiempo.";
        }
        if (error instanceof NoConnectionError) {
            return "No se pudo conectar con el servidor.";
        }
        if (error instanceof ParseError) {
            return "La respuesta del servidor no es válida.";
        }
        NetworkResponse response = error != null ? error.networkResponse : null;
        if (response != null) {
            // The API answers errors with its usual envelope; its Message is the useful text.
            String body = response.data != null ? new String(response.data, StandardCharsets.UTF_8) : "";
            try {
                String serverMessage = new JSONObject(body).optString("Message", "");
                if (!serverMessage.isEmpty()) {
                    return serverMessage;
                }
            } catch (Exception ignored) {
                // Not JSON: fall back to the status code.
            }
            return "Error del servidor (HTTP " + response.statusCode + ").";
        }
        if (error != null && error.getMessage() != null) {
            return error.getMessage();
        }
        return "Ha ocurrido un error inesperado.";
    }
}
