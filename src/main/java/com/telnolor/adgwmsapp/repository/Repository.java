/*
 * Gives helper classes process-wide UI access: a weak reference to the current Activity, set
 * through setActivity, and one shared spinner shown and hidden on that Activity's UI thread.
 * setActivity must run before any getActivity call. The weak reference lets the Activity be
 * garbage-collected, after which getActivity returns null.
 */
package com.telnolor.adgwmsapp.repository;

import android.app.Activity;

import com.telnolor.adgwmsapp.utils.dialog.CustomProgressBarSpinner;

import java.lang.ref.WeakReference;

public class Repository {

    public static String APP_NAME = "ADG-WMS";

    // Gives access to the current Activity from everywhere at runtime
    private static WeakReference<Activity> activityWeakReference;

    public Repository() {
    }

    public static Activity getActivity() {
        return activityWeakReference.get();
    }

    public static void setActivity(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    public static CustomProgressBarSpinner customProgressBarSpinner;


    /**
     * The spinner is created once on the UI thread and reused by later calls.
     */
    public static void showProgressDialog(String title, String description) {
        getActivity().runOnUiThread(() -> {
            if (customProgressBarSpinner == null) {
                customProgressBarSpinner = new CustomProgressBarSpinner();
            }
            customProgressBarSpinner.show(title, description, false, false);
        });
    }


    public static void hideProgressDialog() {
        getActivity().runOnUiThread(() -> {
            if (customProgressBarSpinner != null) {
                customProgressBarSpinner.dismiss();
            }
        });
    }

}
