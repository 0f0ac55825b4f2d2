/*
 * Tests where StartupActivity leads on each kind of start: the location request on a first run,
 * the GPS prompt, the PIN lock, unverified users, notification extras, stored regions and the
 * splash image. Fresh-start tests answer the permission request themselves. startLoggedIn logs a
 * seeded user in with a server token and marks location as refused beforehand, so no request is
 * made. Robolectric records started activities instead of running them, so each test reads the
 * next screen from the intent waitForStarted returns.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import id.konter.R;
import in.arjsna.passcodeview.PassCodeView;

import java.time.Duration;

public class StartupActivityTest extends ShopTestBase {

    @Test
    public void firstRunAsksLocationOnceThenOpensLogin() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor("location request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Denying stores share_location_rejected as true and opens login.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Intent next = waitForStarted(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(session().getPreferences().getBoolean("share_location_rejected", false));
    }

    @Test
    public void secondStartDoesNotAskLocationAgain() {
        // Reuses the first test's run, and clears its recorded intents so only the second run's
        // intents are read.
        firstRunAsksLocationOnceThenOpensLogin();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the first run's permission request
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = waitForStarted(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The stored refusal means no second request is made.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void grantedLocationChecksGpsThenOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is disabled before launch, so granting location leads to the GPS dialog.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor("location request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        // The app's permission state is granted too, so it agrees with the result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // GPS off: the dialog sends to the location settings
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleText(dialog.getWindow().getDecorView()).contains("Untuk melanjutkan silakan aktifkan layanan lokasi."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings;
        // Intents started for a result are taken in order until the one for the location settings.
        do settings = shadowOf(activity).getNextStartedActivityForResult(); // the permission request comes first
        while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.intent.getAction()));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is turned on before the result arrives, so the check after settings passes.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(LoginActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        // The default is true, so false means false was stored.
        assertFalse(session().getPreferences().getBoolean("share_location_rejected", true));
    }

    /** Starts the app for a user who logged in earlier (and refused location then). */
    private StartupActivity startLoggedIn(String user, String password, Intent intent) throws Exception {
        loginAs(user, password);
        // Marking location as refused keeps these starts free of a permission request.
        session().getPreferences().edit().putBoolean("share_location_rejected", true).apply();
        return launch(StartupActivity.class, intent);
    }

    private static Intent start() {
        return new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class);
    }

    private static void type(View view, String digits) {
        // Taps each digit's key button in turn.
        for (char digit : digits.toCharArray()) key(view, String.valueOf(digit)).performClick();
    }

    private static Button key(View view, String label) {
        // Unlike find, this search doesn't skip hidden views. It returns the first matching button
        // depth first, or null.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = key(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void pinLockWrongPinShowsErrorRightPinGoesOn() throws Exception {
        session().savePin("1234");
        StartupActivity activity = startLoggedIn("budi", "rahasia123", start());
        waitFor("PIN screen", () -> activity.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE);
        PassCodeView pin = activity.findViewById(R.id.pass_code_view);
        TextView slot = (TextView) ((ViewGroup) pin.getChildAt(0)).getChildAt(0);
        // The first slot's color before input is the baseline, and a change after a wrong PIN
        // shows the error.
        int normal = slot.getCurrentTextColor();
        type(pin, "567890");
        assertTrue("error shown", slot.getCurrentTextColor() != normal);
        // A wrong PIN starts no next screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        type(pin, "1234");
        Intent next = waitForStarted(activity);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Home is told it was opened from startup.
        assertTrue(next.getBooleanExtra("startup", false));
    }

    @Test
    public void forgotPinOffersRelogin() throws Exception {
        session().savePin("1234");
        StartupActivity activity = startLoggedIn("budi", "rahasia123", start());
        waitFor("PIN screen", () -> activity.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.forgot_pin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleText(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.reset_pin_message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        // Choosing to log in again finishes the lock screen as well.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unverifiedUserGoesToVerifications() throws Exception {
        // andi is a seeded user who isn't verified, so startup sends him to verification with a
        // toast.
        StartupActivity activity = startLoggedIn("andi", "andi12345", start());
        Intent next = waitForStarted(activity);
        assertEquals(VerificationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Silakan verifikasi akun Anda terlebih dahulu",
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void startExtrasOpenTransactionAndDepositDetails() throws Exception {
        // action picks the details screen, and data "101" arrives there as the int extra id 101.
        StartupActivity activity = startLoggedIn("budi", "rahasia123",
                start().putExtra("action", "transaction_details").putExtra("data", "101"));
        Intent next = waitForStarted(activity);
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("id", 0));

        StartupActivity again = launch(StartupActivity.class, start().putExtra("action", "deposit_details").putExtra("data", "301"));
        next = waitForStarted(again);
        assertEquals(DepositDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(301, next.getIntExtra("id", 0));
    }

    @Test
    public void regionalsStoredAtTheFirstStartStayAtTheNext() throws Exception {
        // The first start stores regions fetched from the server.
        waitForStarted(startLoggedIn("budi", "rahasia123", start()));
        assertTrue(session().getRegionals().size() > 0);
        waitForStarted(launch(StartupActivity.class, start())); // asks no regionals this time
        // The second start keeps all of them, one for each entry in the server's regional array.
        assertEquals(server.db.getJSONArray("regional").length(), session().getRegionals().size());
    }

    @Test
    public void startWithASplashImageFromTheServerOpensHome() throws Exception {
        // The splash image path and timeout are set in the server's settings before the app
        // starts.
        server.db.getJSONObject("settings").getJSONObject("splash_screen").put("image_url", "/assets/splash.png").put("timeout", 1);
        StartupActivity activity = startLoggedIn("budi", "rahasia123", start());
        Intent[] next = new Intent[1];
        waitFor("home", () -> {
            System.gc(); // a collection may come while the image loads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the splash's time
            return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
