/*
 * Static entry points for an update check. Each one returns early with an error log on a null
 * context. Otherwise it builds a task from the caller's version code, sets the display type (1
 * dialog, 2 notification, 3 required flow) and starts it. Every overload except the last builds a
 * CheckUpdateTask.
 */
package com.pelranix.autoupdate_library;

import android.content.Context;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

public class UpdateChecker {

    /** Shows an Alert Dialog asking to download update */
    public static void checkForDialog(Context context, int app_version_code) {
        if (context != null) {
            CheckUpdateTask task = new CheckUpdateTask(app_version_code);
            task.SetData(context, 1, true);
            task.execute();
        } else {
            Log.e("UpdateChecker", "The arg context is null");
        }
    }

    /** Shows a Notification asking to download update */
    public static void checkForNotification(Context context, int app_version_code) {
        if (context != null) {
            CheckUpdateTask task = new CheckUpdateTask(app_version_code);
            task.SetData(context, 2, false);
            task.execute();
        } else {
            Log.e("UpdateChecker", "The arg context is null");
        }
    }

    /**
     * CheckUpdateWorker calls this overload with its static runnable and version code.
     */
    public static void checkForRequired(Context context, Runnable runnable, int app_version_code) {
        if (context != null) {
            CheckUpdateTask task = new CheckUpdateTask(app_version_code);
            task.SetData(context, 3, false, runnable);
            task.execute();
        } else {
            Log.e("UpdateChecker", "The arg context is null");
        }
    }

    /**
     * This is the only entry point that uses CheckUpdateTaskNew, with the caller's URL, callbacks
     * and views. showDialog is false, so no progress dialog or no-update toast appears.
     */
    public static void checkForRequired(Context context, String url, Runnable runnableAppAlreadyUpdated, Runnable runnableUpdateFound, TextView new_update_message, Button btnDownloadUpdate, boolean download, int app_version_code) {
        if (context != null) {
            CheckUpdateTaskNew task = new CheckUpdateTaskNew(app_version_code);
            task.SetData(context, 3, false, url, runnableAppAlreadyUpdated, runnableUpdateFound, new_update_message, btnDownloadUpdate, download);
            task.execute();
        } else {
            Log.e("UpdateChecker", "The arg context is null");
        }
    }


}
