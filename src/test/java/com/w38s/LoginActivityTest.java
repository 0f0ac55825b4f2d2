/*
 * Checks login against the test base's server. A correct login fills the session with the
 * credentials and auth params, then goes through the startup screen to home. A wrong password
 * leaves the user on the login screen with an empty token. submit launches a fresh login screen,
 * types both fields and clicks the button, then returns the activity so tests can inspect what it
 * started.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import id.konter.R;

public class LoginActivityTest extends ShopTestBase {

    private LoginActivity submit(String user, String password) {
        LoginActivity activity = launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }

    @Test
    public void loginKeepsSessionAndStartOpensHome() throws Exception {
        // an earlier start refused location, so the start goes straight on
        session().getPreferences().edit().putBoolean("share_location_rejected", true).apply();
        // Only the username was typed, so the stored email and user id must come from the server's
        // login reply.
        LoginActivity login = submit("budi", "rahasia123");
        // Login does not open home directly: it starts the startup screen and finishes itself.
        Intent restart = waitForStarted(login);
        assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("budi@contoh.id", session().getEmail());
        assertEquals("rahasia123", session().getPassword());
        assertEquals("1", session().getUserId());
        assertEquals("budi", session().getBaseParams().get("auth_username"));
        assertEquals(session().getToken(), session().getBaseParams().get("auth_token"));

        // The intent the login screen started is launched as the startup activity, so the flow
        // carries on with the same extras.
        StartupActivity startup = launch(StartupActivity.class, restart);
        Intent next = waitForStarted(startup);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Home must be started with the startup extra set to true; the false default means a
        // missing extra fails the check.
        assertTrue(next.getBooleanExtra("startup", false));
        // the startup config is in the session
        assertEquals(server.db.getJSONArray("payments").length(), session().getPaymentMethods().size());
        assertEquals(server.db.getJSONArray("regional").length(), session().getRegionals().size());
        assertFalse(session().getCategories().isEmpty());

        HomeActivity home = launch(HomeActivity.class, next);
        // the balance needs the session's auth params
        waitFor("home with the balance", () -> screenText(home).contains("Rp 500.000"));
        assertFalse(home.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        LoginActivity login = submit("budi", "salah");
        // The server's refusal is shown in a dialog, not in the activity's layout, so the test
        // polls the visible text of the latest showing dialog.
        waitFor("the server's message", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && visibleText(dialog.getWindow().getDecorView()).contains("Username/email atau password salah");
        });
        // A failed login starts nothing and keeps the screen open, and the empty token shows no
        // session was saved.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", session().getToken());
    }
}
