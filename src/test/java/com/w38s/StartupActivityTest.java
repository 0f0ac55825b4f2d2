package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupActivityTest extends ShopTestBase {

    @Test
    public void firstRunAsksLocationOnceThenOpensLogin() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor("location request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Intent next = waitForStarted(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(session().getPreferences().getBoolean("share_location_rejected", false));
    }

    @Test
    public void secondStartDoesNotAskLocationAgain() {
        firstRunAsksLocationOnceThenOpensLogin();
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = waitForStarted(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }
}
