package com.pelranix.autoupdate_library;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Dialog offering an available update (type 1 checks). Accepting starts DownloadWorkerNew on the
 * APK address, as the update screen's download button does.
 */
public class UpdateDialog {

    /**
     * Must be called on the main thread with an Activity context. The last argument is not read
     * (its only caller passes null).
     */
    public static void show(Context context, String content, String apkUrl, Object unused) {
        new AlertDialog.Builder(context)
                .setTitle("Actualización disponible")
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton("Actualizar", (dialog, which) -> CheckUpdateTaskNew.downloadUpdate(context, apkUrl))
                .setNegativeButton("Más tarde", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
