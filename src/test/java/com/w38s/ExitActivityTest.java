/*
 * Robolectric tests of the app's two ways out, both ending in ExitActivity: the exit button of the
 * startup error dialog when the server is down, and a second back press on Home. assertExits
 * checks that the intent targets ExitActivity with FLAG_ACTIVITY_CLEAR_TASK, and that the activity
 * finishes during onCreate.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.konter.R;

public class ExitActivityTest extends ShopTestBase {

    private StartupActivity startLoggedIn() throws Exception {
        loginAs("budi", "rahasia123");
        // Sets the share_location_rejected preference before startup runs.
        session().getPreferences().edit().putBoolean("share_location_rejected", true).apply();
        return launch(StartupActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class));
    }

    /** The app leaves through ExitActivity, which clears the task and ends itself. */
    private static void assertExits(Intent exit) {
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // The clear-task flag is one bit of the intent's flags.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Building ExitActivity only as far as create shows that it is already finishing after
        // onCreate.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).create().get().isFinishing());
    }

    @Test
    public void startupErrorDialogExitsWhenServerIsDown() throws Exception {
        // With the server stopped, startup's request fails and the error dialog appears.
        server.stop();
        StartupActivity activity = startLoggedIn();
        waitFor("error dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Waits for the dialog with a close button specifically, not just any showing dialog.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.close) != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit), ((TextView) dialog.findViewById(R.id.close)).getText().toString());
        dialog.findViewById(R.id.close).performClick();
        assertExits(waitForStarted(activity));
    }

    @Test
    public void homeDoubleBackExits() throws Exception {
        HomeActivity home = launch(HomeActivity.class, waitForStarted(startLoggedIn()));
        // The first back press only shows the click2exit toast and starts nothing; the second
        // starts ExitActivity.
        home.onBackPressed();
        assertEquals(home.getString(R.string.click2exit), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
        home.onBackPressed();
        assertExits(shadowOf(home).getNextStartedActivity());
    }
}
