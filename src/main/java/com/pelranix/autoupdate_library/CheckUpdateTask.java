package com.pelranix.autoupdate_library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Update check against Constants.UPDATE_URL, whose JSON carries "versionCode". Type 1 (dialog)
 * and type 2 (notification) are handed to CheckUpdateTaskNew, which does exactly that. Type 3
 * (required) only reports that a newer version exists: the runnable is posted to the main thread
 * and the caller opens the update screen, which shows and downloads it.
 */
public class CheckUpdateTask {

    private final int currentVersionCode;
    private WeakReference<Context> context;
    private int type;
    private boolean showDialog;
    private Runnable runnableUpdateFound;

    public CheckUpdateTask(int currentVersionCode) {
        this.currentVersionCode = currentVersionCode;
    }

    public void SetData(Context context, int type, boolean showDialog) {
        SetData(context, type, showDialog, null);
    }

    public void SetData(Context context, int type, boolean showDialog, Runnable runnableUpdateFound) {
        this.context = new WeakReference<>(context);
        this.type = type;
        this.showDialog = showDialog;
        this.runnableUpdateFound = runnableUpdateFound;
    }

    public void execute() {
        Context c = context != null ? context.get() : null;
        if (c == null) return;
        final String url = Constants.UPDATE_URL;

        if (type != 3) {
            CheckUpdateTaskNew task = new CheckUpdateTaskNew(currentVersionCode);
            task.SetData(c, type, showDialog, url, null, null, null, null, false);
            task.execute();
            return;
        }

        final Runnable found = runnableUpdateFound;
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String result = HttpUtils.get(url);
            int latestVersionCode = -1;
            try {
                if (result != null) latestVersionCode = new JSONObject(result).getInt("versionCode");
            } catch (Exception e) {
                Log.e("UpdateChecker", "parse json error");
            }
            // "required" true or false is handled alike, as in CheckUpdateTaskNew.
            if (latestVersionCode > currentVersionCode && found != null) {
                handler.post(found);
            }
        });
        executor.shutdown();
    }
}
