/*
 * Entry point for printing a product label that picks a printer driver from the stored user's
 * PrinterModel. printLabel first stores the activity, the settings and a freshly read user in
 * static fields, so other code can fetch them through the getters while the print runs. It then
 * hands the product to the Datecs, Zebra or one of the two 2Connect label classes.
 */
package com.telnolor.adgwmsapp.printer;

import android.app.Activity;

import com.telnolor.adgwmsapp.models.Product;
import com.telnolor.adgwmsapp.models.Setting;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.printer.dpp.DatecsLabels;
import com.telnolor.adgwmsapp.printer.printer2Connect.P58C2ConnectLabels;
import com.telnolor.adgwmsapp.printer.printer2Connect.P80C2ConnectLabels;
import com.telnolor.adgwmsapp.printer.zebra.ZebraLabels;

import java.lang.ref.WeakReference;

public class PrinterRepository {
    /**
     * Held weakly so that a finished activity can still be garbage collected while a print job
     * lingers.
     */
    private static WeakReference<Activity> activity;
    private static Setting globalSettings;
    private static User user;

    /**
     * Does nothing when product is null; otherwise the static state is replaced on every call, so
     * overlapping prints share the most recent activity, settings and user.
     */
    public static void printLabel(Activity activitySent, Setting globalSettingsSent, Product product) {
        if (product != null) {
            setActivity(activitySent);
            setGlobalSettings(globalSettingsSent);

            // Re-read on each call so that a changed printer model takes effect without
            // restarting.
            setUser(User.readUser());
            // Values other than 2 to 5 match no case, so nothing is printed and no error is
            // raised.
            switch (user.PrinterModel) {
                case 2: {
                    DatecsLabels.Print(activitySent, product, globalSettingsSent, user);
                    break;
                }
                case 3: {
                    new ZebraLabels(product).printLabel();
                    break;
                }
                // Both 2Connect models print on a new background thread, so this method returns
                // before their printing finishes.
                case 4: {
                    new Thread(new P80C2ConnectLabels(product)).start();
                    break;
                }
                case 5: {
                    new Thread(new P58C2ConnectLabels(product)).start();
                    break;
                }
            }
        }
    }

    /**
     * Returns null once the activity has been collected, and requires setActivity to have run
     * first because the reference field starts out null.
     */
    public static Activity getActivity() {
        return activity.get();
    }

    public static void setActivity(Activity activity) {
        PrinterRepository.activity = new WeakReference<>(activity);
    }

    public static Setting getGlobalSettings() {
        return globalSettings;
    }

    public static void setGlobalSettings(Setting globalSettings) {
        PrinterRepository.globalSettings = globalSettings;
    }

    public static User getUser() {
        return user;
    }

    public static void setUser(User user) {
        PrinterRepository.user = user;
    }
}
