package com.telnolor.adgwmsapp.utils;

import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pelranix.autoupdate_library.CheckUpdateWorker;
import com.pelranix.autoupdate_library.Constants;
import com.pelranix.autoupdate_library.UpdateChecker;
import com.telnolor.adgwmsapp.BuildConfig;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.repository.Repository;

import java.lang.ref.WeakReference;

public class CheckUpdates extends Repository {

    /**
     * The first check runs after 10 minutes, not immediately, and then reschedules itself forever.
     * new Handler() binds to the calling thread's Looper, so the caller must have one. Always
     * returns true.
     */
    public static boolean check(Runnable runnable) {
        final Handler handler = new Handler();
        Runnable runnableCheck = new Runnable() {
            @Override
            public void run() {
                getUpdates(runnable);
                handler.postDelayed(this, 600000); // 10 min.
            }
        };
        handler.postDelayed(runnableCheck, 600000); // 10 min.
        return true;
    }


    // Manual update check triggered by the user. No runnable is called after this.
    public static void checkForUpdates() {
        Connectivity.isNetworkAvailable(true,() -> {
            String updateUrl = Setting.read().UpdateUrl;
            Constants.UPDATE_URL = updateUrl;
            // As with CURRENT_VERSION_CODE in getUpdates, every call in this class passes the app's
            // version code.
            UpdateChecker.checkForRequired(getActivity(), null, BuildConfig.VERSION_CODE);
        });
    }

    /**
     * This method checks for updates triggered by the user.
     * @param runnableAppAlreadyUpdated   Run if the app is already on the latest version.
     * @param runnableUpdateFound   Run if an update is found.
     * @param previewTV The text view that shows the update status.
     * @param buttonUpdate The button used to download the update.
     * @param allowUserToUpdatePhone Passed to the update checker as the download flag.
     */
    public static void checkForUpdates(Runnable runnableAppAlreadyUpdated, Runnable runnableUpdateFound, TextView previewTV, Button buttonUpdate, boolean allowUserToUpdatePhone) {
        Connectivity.isNetworkAvailable(true,() ->  {
            UpdateChecker.checkForRequired(getActivity(),
                    Setting.read().UpdateUrl,
                    runnableAppAlreadyUpdated,
                    runnableUpdateFound,
                    previewTV,
                    buttonUpdate,
                    allowUserToUpdatePhone,
                    BuildConfig.VERSION_CODE
            );
        });
    }


    /**
     * Returns quietly if there is no setting, the update URL is blank, or there is no Activity.
     * Only this path trims the URL.
     */
    public static void checkInBackground(Runnable runnable) {
        Setting setting = Setting.read();
        if(setting == null || setting.UpdateUrl == null || setting.UpdateUrl.trim().isEmpty() || getActivity() == null) {
            return;
        }

        Connectivity.isNetworkAvailable(false, () -> {
            Constants.UPDATE_URL = setting.UpdateUrl.trim();
            UpdateChecker.checkForRequired(getActivity(), runnable, BuildConfig.VERSION_CODE);
        });
    }

    /**
     * The worker's settings are handed over through static fields. They must be set before the
     * request is enqueued.
     */
    private static void getUpdates(Runnable runnable){
        Connectivity.isNetworkAvailable(false, () -> {
            String updateUrl = Setting.read().UpdateUrl;
            Constants.UPDATE_URL = updateUrl;
            Constants.CONTEXT = new WeakReference<>(getActivity());
            CheckUpdateWorker.runnable = runnable;
            CheckUpdateWorker.CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE;

            WorkManager workManager = WorkManager.getInstance();
            OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(CheckUpdateWorker.class).build();
            workManager.enqueue(oneTimeWorkRequest);
        });
    }


}
