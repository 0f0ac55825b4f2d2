/*
 * Adds to ShopTestBase what the ordering screens' tests share. startApp logs budi in and runs the
 * launcher through a denied location request until it starts its next screen. The other helpers
 * find views by their exact text and click them. The text search goes depth first and skips hidden
 * subtrees.
 */
package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The ordering screens' tests: budi logged in, and the launcher screen has stored the shop's settings. */
public abstract class ShopperTestBase extends ShopTestBase {

    protected void startApp() throws Exception {
        loginAs("budi", "rahasia123");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The launcher asks for location first, and the reply -1, PERMISSION_DENIED, lets it go
        // on.
        waitFor("location request", () -> shadowOf(startup).getLastRequestedPermission() != null);
        startup.onRequestPermissionsResult(shadowOf(startup).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        // An intent without a component is skipped while waiting for the screen the launcher
        // opens.
        waitFor("next screen", () -> { Intent next = shadowOf(startup).getNextStartedActivity(); return next != null && next.getComponent() != null; });
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the permission request
    }

    protected static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Throws a NullPointerException if no dialog has been shown.
     */
    protected static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Moves the paused looper's fake clock forward so delayed posts run.
     */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the first visible TextView whose text equals text, in depth-first order. Returns
     * null when none matches.
     */
    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = find(((ViewGroup) view).getChildAt(i), text);
        return found;
    }

    /** Clicks the clickable view around the text, once it shows. */
    protected static void click(View root, String text) {
        waitFor(text, () -> find(root, text) != null);
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** Taps "Beli" on the voucher card showing the name. */
    protected static void buy(View list, String name) {
        waitFor(name, () -> find(list, name) != null);
        View view = find(list, name);
        while (view.findViewById(id.konter.R.id.buy) == null) view = (View) view.getParent();
        view.findViewById(id.konter.R.id.buy).performClick();
    }
}
