/*
 * Opens the task dashboard activity, optionally with extras, and can finish the calling activity
 * so it leaves the back stack.
 */
package com.telnolor.adgwmsapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;

public class DashboardNavigator {

    /**
     * The single place that names the dashboard activity; both openDashboard overloads use it.
     */
    public static Class<?> getDashboardClass() {
        return V5DashboardTaskActivity.class;
    }

    public static void openDashboard(Activity activity, boolean finishCurrentActivity) {
        Intent intent = new Intent(activity, getDashboardClass());
        activity.startActivity(intent);
        if(finishCurrentActivity) {
            activity.finish();
        }
    }

    public static void openDashboard(Activity activity, boolean finishCurrentActivity, Bundle extras) {
        Intent intent = new Intent(activity, getDashboardClass());
        // Null extras are skipped, so in that case this behaves like the two-argument overload.
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
        if(finishCurrentActivity) {
            activity.finish();
        }
    }
}
