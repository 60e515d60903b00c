/*
 * Checks a server for a newer app version and reacts on the main thread. execute fetches JSON from
 * url on a one-off background thread and hands the text to parseJson through a main-looper
 * Handler. parseJson compares the versionCode with the one given to the constructor and, when it
 * is newer, picks a dialog, a notification or the required-update flow by mType. SetData must be
 * called before execute, because execute reads the context, url and flags it stores. Downloads are
 * queued through WorkManager after the APK URL is written into a static field of
 * DownloadWorkerNew.
 */
package com.pelranix.autoupdate_library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CheckUpdateTaskNew {

    /**
     * Only a server versionCode strictly greater than this counts as an update.
     */
    private final int CURRENT_VERSION_CODE;
    private boolean mShowProgressDialog;
    /**
     * 1 shows a dialog, 2 a notification and 3 runs the required-update flow; any other value does
     * nothing when a newer version is found.
     */
    private int mType;
    private ProgressDialog dialog;
    /**
     * Weak references keep the task from holding the Context and views alive, so each get() may
     * return null once they are collected.
     */
    private WeakReference<Context> mContext;
    private Runnable runnableAppAlreadyUpdated, runnableUpdateFound;
    private boolean download;
    private String url;

    private WeakReference<TextView> new_update_message;
    private WeakReference<Button> btnDownloadUpdate;

    public CheckUpdateTaskNew(int currentVersionCode) {
        CURRENT_VERSION_CODE = currentVersionCode;
    }

    /**
     * Every field execute and parseJson read is set here, so this call must come before execute.
     */
    public void SetData(Context c, int type, boolean showDialog, String url, Runnable runnableAppAlreadyUpdated, Runnable runnableUpdateFound, TextView new_update_message, Button btnDownloadUpdate, boolean download) {
        this.mContext = new WeakReference<>(c);
        this.mType = type;
        this.mShowProgressDialog = showDialog;
        this.url = url;
        this.runnableAppAlreadyUpdated = runnableAppAlreadyUpdated;
        this.runnableUpdateFound = runnableUpdateFound;
        this.new_update_message = new WeakReference<>(new_update_message);
        this.btnDownloadUpdate = new WeakReference<>(btnDownloadUpdate);
        this.download = download;
    }

    public void execute() {
        if (mShowProgressDialog) {
            // A progress dialog needs a window Context, so showDialog true only suits an Activity
            // context.
            dialog = new ProgressDialog(mContext.get());
            dialog.setMessage(mContext.get().getString(R.string.android_auto_update_dialog_checking));
            dialog.show();
        }

        // A fresh single-thread executor serves this one request; shutdown below lets the queued
        // job finish but accepts no new work.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Results go back to the main thread so the dialog, toast and views are touched only on
        // the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            final String result = HttpUtils.get(url);
            handler.post(() -> {
                // The dialog is dismissed before parsing, so it is gone even when the JSON is bad
                // or the text is empty.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // isEmpty treats both null and "" as empty, so in either case nothing is parsed
                // and no callback runs.
                if (!TextUtils.isEmpty(result)) {
                    parseJson(result);
                }
            });
        });
        executor.shutdown();
    }

    private void parseJson(String str) {
        try {
            // All four keys must be present with the right types; a missing key throws
            // JSONException, which is caught below and only logged.
            JSONObject jsonObject = new JSONObject(str);
            int versionCode = jsonObject.getInt("versionCode");
            String updateMessage = jsonObject.getString("updateMessage");
            String apkUrl = jsonObject.getString("url");
            boolean required = jsonObject.getBoolean("required");

            // For example, a server versionCode of 12 against a current 11 is an update, while 11
            // against 11 takes the up-to-date branch.
            if (versionCode > CURRENT_VERSION_CODE) {
                switch (mType) {
                    case 1:
                        showDialog(mContext.get(), updateMessage, apkUrl);
                        break;
                    case 2:
                        showNotification(mContext.get(), updateMessage, apkUrl);
                        break;
                    case 3:
                        UpdateRequired(apkUrl, required, updateMessage);
                        break;
                }
            } else {
                // The no-update toast appears only when the check showed a progress dialog, so
                // silent checks stay silent.
                if (mShowProgressDialog) {
                    Toast.makeText(mContext.get(), mContext.get().getString(R.string.android_auto_update_toast_no_new_update),
                            Toast.LENGTH_SHORT).show();
                }
                if (runnableAppAlreadyUpdated != null) {
                    runnableAppAlreadyUpdated.run();
                }
            }
        } catch (Exception e) {
            Log.e("UpdateChecker", "parse json error");
            e.printStackTrace();
        }
    }

    /**
     * When required is false, the work is handed to updateNotRequired, which takes the same steps.
     */
    private void UpdateRequired(String apkUrl, boolean required, String updateMessage) {
        if (required) {
            showNotification(mContext.get(), updateMessage, apkUrl);
            if (runnableUpdateFound != null) {
                runnableUpdateFound.run();
            }
            if (new_update_message.get() != null) {
                new_update_message.get().setText(updateMessage);
            }

            if (btnDownloadUpdate.get() != null) {
                // The button disables itself before queueing, so further taps cannot enqueue
                // another download.
                btnDownloadUpdate.get().setOnClickListener(view -> {
                    view.setEnabled(false);
                    downloadUpdate(mContext.get(), apkUrl);
                });
            }

            // With download set, the download starts at once without waiting for a tap, and the
            // button is disabled to match.
            if (download) {
                if (btnDownloadUpdate.get() != null) {
                    btnDownloadUpdate.get().setEnabled(false);
                }
                downloadUpdate(mContext.get(), apkUrl);
            }
        }else {
            updateNotRequired(updateMessage, apkUrl);
        }
    }

    private void updateNotRequired(String updateMessage, String apkUrl) {
        showNotification(mContext.get(), updateMessage, apkUrl);
        if (runnableUpdateFound != null) {
            runnableUpdateFound.run();
        }
        if (new_update_message.get() != null) {
            new_update_message.get().setText(updateMessage);
        }

        if (btnDownloadUpdate.get() != null) {
            btnDownloadUpdate.get().setOnClickListener(view -> {
                view.setEnabled(false);
                downloadUpdate(mContext.get(), apkUrl);
            });
        }

        if (download) {
            if (btnDownloadUpdate.get() != null) {
                btnDownloadUpdate.get().setEnabled(false);
            }
            downloadUpdate(mContext.get(), apkUrl);
        }
    }

    private void showDialog(Context context, String updateMessage, String apkUrl) {
        UpdateDialog.show(context, updateMessage, apkUrl, null);
    }

    /**
     * Tapping the notification broadcasts to StartReceiver with the APK URL. Request code 0 with
     * FLAG_UPDATE_CURRENT makes later calls reuse the same PendingIntent and replace its url
     * extra.
     */
    private void showNotification(Context context, String updateMessage, String apkUrl) {
        Intent mIntent = new Intent(context, DownloadWorkerNew.StartReceiver.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("url", apkUrl);
        // Android 12 and later require an explicit mutability flag on every PendingIntent.
        int flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mIntent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
        // From Android O on, notifications need a channel, which the NotificationUtils constructor
        // creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils notificationUtils = new NotificationUtils(context);
            NotificationCompat.Builder nb = notificationUtils.getUpdatesChannelNotification(context.getString(R.string.android_auto_update_notify_content), updateMessage)
                    .setContentIntent(pendingIntent);
            notificationUtils.getManager().notify(101, nb.build());
        } else {
            Notification notification = new NotificationCompat.Builder(context, "M_CH_ID")
                    .setTicker(context.getString(R.string.android_auto_update_notify_ticker))
                    .setContentTitle(context.getString(R.string.android_auto_update_notify_content))
                    .setContentText(updateMessage)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentIntent(pendingIntent)
                    .build();

            // Plain assignment leaves FLAG_AUTO_CANCEL as the only flag, so a tap dismisses the
            // notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.notify(1, notification);
            }
        }
    }

    /**
     * The worker gets the URL through a static field and the request carries no input data, so the
     * field must be written before the work is enqueued.
     */
    static void downloadUpdate(Context context, String apkUrl) {
        DownloadWorkerNew.APK_DOWNLOAD_URL = apkUrl;

        WorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(DownloadWorkerNew.class).build();
        WorkManager.getInstance(context).enqueue(myWorkRequest);
    }
}
