package com.pelranix.autoupdate_library;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Settings handed to the update checks through static fields; they must be set before a check
 * starts.
 */
public class Constants {

    /** Address of the update JSON, read by CheckUpdateTask (CheckUpdates copies it from Setting). */
    public static String UPDATE_URL;

    /** Context the background CheckUpdateWorker checks with. */
    public static WeakReference<Context> CONTEXT;
}
