package com.telnolor.adgwmsapp.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.shashank.sony.fancytoastlib.FancyToast;
import com.telnolor.adgwmsapp.R;
import com.telnolor.adgwmsapp.repository.Repository;

/**
 * Network gate in front of every server call. It reads the device's active network and runs the
 * online or the offline runnable. Both run on the main thread (at once when called from it,
 * posted otherwise), because callers start the check from worker threads and their runnables
 * touch views, toasts and dialogs. With showMessage true an offline device also shows the
 * not_connected toast.
 */
public class Connectivity {

    public static void isNetworkAvailable(boolean showMessage, Runnable online) {
        isNetworkAvailable(showMessage, online, null);
    }

    public static void isNetworkAvailable(boolean showMessage, Runnable online, Runnable offline) {
        dispatch(hasNetwork(false), showMessage, online, offline);
    }

    /**
     * Like isNetworkAvailable, but only a Wi-Fi (or wired) network counts, as the server is
     * reached on the local network.
     */
    public static void isWifiAvailable(boolean showMessage, Runnable online, Runnable offline) {
        dispatch(hasNetwork(true), showMessage, online, offline);
    }

    private static boolean hasNetwork(boolean localOnly) {
        Activity activity = Repository.getActivity();
        if (activity == null) return false;
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
        if (caps == null) return false;
        boolean local = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        return localOnly ? local
                : local || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private static void dispatch(boolean available, boolean showMessage, Runnable online, Runnable offline) {
        runOnMain(() -> {
            if (available) {
                if (online != null) online.run();
                return;
            }
            if (showMessage) {
                Activity activity = Repository.getActivity();
                if (activity != null) {
                    FancyToast.makeText(activity, activity.getString(R.string.not_connected), FancyToast.LENGTH_SHORT, FancyToast.WARNING, false).show();
                }
            }
            if (offline != null) offline.run();
        });
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
