/*
 * Checks the login screen: a seeded user reaches the V5 dashboard and stores its user and
 * warehouses locally, while a wrong password, no network or blank fields keep the user on the
 * login screen.
 */
package com.telnolor.adgwmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.material.textfield.TextInputLayout;
import com.telnolor.adgwmsapp.activities.LoginActivity;
import com.telnolor.adgwmsapp.activities.v5.tasks.V5DashboardTaskActivity;
import com.telnolor.adgwmsapp.models.User;
import com.telnolor.adgwmsapp.models.Warehouse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Logging in with a seeded user. */
public class LoginJobTest extends AppTestSupport {

    @Test
    public void seededUserLogsInAndTheDashboardOpens() {
        LoginActivity login = submitLogin("admin", "1234");
        waitForStarted(login, V5DashboardTaskActivity.class);
        assertTrue(login.isFinishing());
        // After login the stored user has id 1 and both of its warehouses are saved.
        assertEquals(1, User.readUser().UserId);
        assertEquals(2, Warehouse.readAll().size());
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() {
        LoginActivity login = submitLogin("admin", "9999");
        waitUntil(() -> latestDialogText().contains("incorrectos"));
        // No activity is started and the login button is enabled again for another try.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertTrue(login.findViewById(R.id.button_login).isEnabled());
    }

    @Test
    public void withoutNetworkTheLoginStopsAndSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the login stops and shows the not connected toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = submitLogin("admin", "1234");
        waitUntil(() -> login.findViewById(R.id.button_login).isEnabled());
        assertEquals(login.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        // A password of only a space is treated as missing, so both fields show errors.
        LoginActivity login = submitLogin("", " ");
        assertNotNull(((TextInputLayout) login.findViewById(R.id.user_layout)).getError());
        assertNotNull(((TextInputLayout) login.findViewById(R.id.password_layout)).getError());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
