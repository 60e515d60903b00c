/*
 * Runs the required-update check as a WorkManager job. It takes its Context from Constants.CONTEXT
 * and its runnable and version code from static fields, which must be set before the work runs. It
 * then returns success with a fixed message.
 */
package com.pelranix.autoupdate_library;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class CheckUpdateWorker extends Worker {

    private final static String WORK_RESULT = "work_result";
    public static Runnable runnable;
    public static int CURRENT_VERSION_CODE;

    public CheckUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // When Constants.CONTEXT or its referent is missing, null is passed and checkForRequired
        // only logs an error.
        UpdateChecker.checkForRequired(Constants.CONTEXT != null ? Constants.CONTEXT.get() : null, runnable, CURRENT_VERSION_CODE);

        Data output = new Data.Builder().putString(WORK_RESULT, "Jobs Finished").build();
        return Result.success(output);
    }
}
