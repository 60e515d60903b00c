/*
 * Robolectric tests of the update flow against the test update server. Each test rewrites the
 * first "Releases" row to publish version 89, then checks how one part of the app reacts: the
 * update screen, its notification, or the dashboard's own check. A @Before step empties
 * FileProvider's static folder cache so content URIs use the current test's files folder. The
 * download test then opens the saved update.apk as a zip to confirm it is the published release.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.telnolor.adgwmsapp.activities.v2.settings.UpdateActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.zip.ZipFile;

/** Updates: the update screen, the download, and the dashboard's own check. */
public class UpdateJobTest extends AppTestSupport {

    /** FileProvider keeps each authority's folders in a static cache, and each test has its own files folder. */
    @Before
    public void forgetTheFoldersOfTheLastTest() throws ReflectiveOperationException {
        // sCache is a private static field, so it is read through reflection with get(null); once
        // it is emptied, the next URI lookup rebuilds its folder map from this test's context.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Publishes version 89 on the update server, as a new release would. */
    private static void publishNewerRelease(boolean required) {
        // The first release row is changed in place, so whether a test calls this before login or
        // after opening the screen decides when the app first sees the newer version.
        JsonObject release = server.rows("Releases").get(0);
        release.addProperty("VersionCode", 89);
        release.addProperty("UpdateMessage", "Versión 9.8: conteo por pasillo.");
        // The dashboard test passes true; the two screen tests pass false.
        release.addProperty("Required", required);
        release.addProperty("File", "adgwms-89.apk");
    }

    @Test
    public void theScreenSaysUpToDateThenOffersTheNewerVersionAndDownloadsIt() throws Exception {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        selectDrawerEntry(dashboard, R.id.nav_update);
        UpdateActivity update = openStarted(dashboard, UpdateActivity.class);
        // Before anything is published, the server's release does not count as newer, so the
        // screen must first show the up-to-date title.
        waitUntil(() -> text(update, R.id.new_update_tittle).equals(update.getString(R.string.app_already_updated)));

        // The screen is already open, so only the search button below can pick up the new release.
        publishNewerRelease(false);
        update.findViewById(R.id.btnSearchUpdate).performClick();
        waitUntil(() -> text(update, R.id.new_update_tittle).equals(update.getString(R.string.update_found_tittle)));
        assertEquals("Versión 9.8: conteo por pasillo.", text(update, R.id.new_update_message));

        update.findViewById(R.id.btnDownloadUpdate).performClick();
        // This waits for both the 100% progress and a queued activity; peek leaves the intent
        // queued, so getNextStartedActivity below still receives it.
        waitUntil(() -> "100%".equals(text(update, R.id.progress_percent)) && shadowOf(update.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(update.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent carries a content URI from the app's FileProvider authority, not a
        // plain file path.
        assertEquals("com.telnolor.adgwmsapp.fileprovider", install.getData().getAuthority());
        // The download's location is recomputed the same way: the external files folder when one
        // exists, otherwise internal storage.
        File dir = update.getExternalFilesDir(null) != null ? update.getExternalFilesDir(null) : update.getFilesDir();
        try (ZipFile apk = new ZipFile(new File(dir, "update.apk"))) {
            // The downloaded file is read as a zip, and its release.json must contain VersionCode
            // 89.
            assertTrue(new String(apk.getInputStream(apk.getEntry("release.json")).readAllBytes()).contains("\"VersionCode\":89"));
        }
    }

    @Test
    public void tappingTheUpdateNotificationDownloadsTheNewerVersion() throws Exception {
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        // The release is published before the screen opens, so the screen finds it on arrival
        // without a button click.
        publishNewerRelease(false);
        selectDrawerEntry(dashboard, R.id.nav_update);
        UpdateActivity update = openStarted(dashboard, UpdateActivity.class);
        waitUntil(() -> text(update, R.id.new_update_tittle).equals(update.getString(R.string.update_found_tittle)));

        NotificationManager notifications = (NotificationManager) update.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing notification 101's content intent must lead to the same install intent that the
        // download button produces.
        shadowOf(notifications).getNotification(101).contentIntent.send();
        waitUntil(() -> shadowOf(update.getApplication()).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(update.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void theDashboardOpensTheUpdateScreenWhenANewerVersionIsPublished() {
        // The release is published before login and marked required, so the dashboard's check at
        // startup sees it.
        publishNewerRelease(true);
        V5DashboardTaskActivity dashboard = loginToDashboard("admin", "1234");
        Intent intent = waitForStarted(dashboard, UpdateActivity.class);
        // The dashboard passes the flag as the string "1", not as a boolean, and then finishes
        // itself.
        assertEquals("1", intent.getStringExtra("search_update"));
        assertTrue(dashboard.isFinishing());
    }
}
