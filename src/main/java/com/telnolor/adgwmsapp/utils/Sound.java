package com.telnolor.adgwmsapp.utils;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.telnolor.adgwmsapp.repository.Repository;

/**
 * Short audible cue for scans, alerts and errors: the device's default notification sound.
 */
public class Sound {

    public static void notification() {
        try {
            Activity activity = Repository.getActivity();
            if (activity == null) return;
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(activity.getApplicationContext(), uri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            // No current screen yet (Repository not set) or no playable sound: the cue is
            // optional, so it is skipped silently.
        }
    }
}
