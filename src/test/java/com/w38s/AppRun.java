package com.w38s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import id.konter.R;

/**
 * Starts the app as its host does: the manifest's launcher activity, against the shop server
 * replacement already running at the base_url setting; each activity it starts is started in turn.
 * Prints the visible text of the screen it reaches and writes a screenshot to target/app-screen.png.
 * A permission the app asks for is refused, as this run's user answers. With -Dapp.user=NAME
 * -Dapp.password=PASS the log-in screen is filled in and sent.
 * Run: mvn -B -ntp test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppRun {

    @Test
    public void run() throws Exception {
        // the host creates the manifest's content providers at start; Robolectric leaves them to the run
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "id.konter.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "id.konter.com.squareup.picasso");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        String user = System.getProperty("app.user");
        // Follows at most 8 started activities, so screens that keep starting others cannot loop
        // forever. Stops when one starts nothing within settle's 4 s.
        for (int hop = 0; intent != null && hop < 8; hop++) {
            // Throws if the component's class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("== " + type.getSimpleName());
            intent = settle(activity);
            // The log-in form is sent only once; clearing user keeps a later LoginActivity from
            // being filled again.
            if (intent == null && activity instanceof LoginActivity && user != null) {
                ((EditText) activity.findViewById(R.id.username)).setText(user);
                ((EditText) activity.findViewById(R.id.password)).setText(System.getProperty("app.password", ""));
                activity.findViewById(R.id.loginButton).performClick();
                user = null;
                intent = settle(activity);
            }
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println(ShopTestBase.visibleText(decor));
        // Draws the final screen at the configured 360x720 dp size; the decor view must have a
        // non-zero width and height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/app-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * The last request answered. It is static so that later settle calls do not answer the same
     * request again.
     */
    private static ShadowActivity.PermissionsRequest answered;

    /** Runs the main looper for a few seconds; returns the activity it started, if any. */
    private static Intent settle(Activity activity) throws InterruptedException {
        // 4 s of wall time, checked every 50 ms. Each pass idles the looper so work posted from
        // other threads gets to run.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // the host's permission dialog: this run's user says no
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                System.out.println("== permission asked: " + String.join(", ", asked.requestedPermissions) + " (denied)");
                int[] denied = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(denied, android.content.pm.PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Only intents naming a component count, since the loop builds the next activity from
            // its class name.
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(50);
        }
        return null;
    }
}
