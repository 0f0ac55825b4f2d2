package com.w38s;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.RuntimeEnvironment;

import com.blog.model.Session2;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;
import com.w38s.utils.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import id.konter.R;
import shopserver.ShopServer;

/** Starts the shop server replacement for each test and gives the app a fresh session. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ShopTestBase {
    /**
     * A new server is started for every test and stopped after it.
     */
    protected ShopServer server;

    @Before
    public void startServer() throws Exception {
        // the host creates the manifest's content providers at start; Robolectric leaves them to the test
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "id.konter.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "id.konter.com.squareup.picasso");
        // These statics outlive a single test. Clearing them makes the next getInstance and
        // request queue build on this test's application.
        resetStatic(Session2.class, "instance");
        resetStatic(ApiClient.class, "requestQueue");
        // The port comes from base_url, so the app's requests reach this server.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.base_url)).getPort();
        server = new ShopServer(port).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected Session2 session() {
        return Session2.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Logs a seeded user in as LoginActivity does, with a token the server gave. */
    protected void loginAs(String username, String password) throws Exception {
        org.json.JSONObject user = null;
        for (int i = 0; i < server.db.getJSONArray("users").length(); i++)
            if (server.db.getJSONArray("users").getJSONObject(i).getString("username").equals(username))
                user = server.db.getJSONArray("users").getJSONObject(i);
        session().saveLogin(user.getString("email"), password, String.valueOf(user.getInt("id")), username,
                server.tokenFor(username));
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 15-second deadline uses wall-clock time, because replies come from the server on
        // other threads.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // In PAUSED mode, main-looper tasks run only when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // A real sleep gives the network threads time. An interrupt restores the flag, and
                // the loop keeps going until the deadline.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the activity starts another one and returns its intent. */
    protected static Intent waitForStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the first non-null value is
        // kept in the array, which the lambda can assign.
        waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup runs the full lifecycle from create through visible.
        return controller.setup().get();
    }

    /** Launches the screen with its first reply taken before it is first drawn, as when the server answers at once. */
    protected static <T extends Activity> T launchAnsweredAtOnce(Class<T> type, Intent intent, Predicate<T> answered) {
        // Only create runs now. The remaining lifecycle steps run after the reply is taken.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        waitFor("reply", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); // a frame for what shows first (a loading dialog)
            return answered.test(controller.get());
        });
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Pull to refresh: what SwipeRefreshLayout calls at the end of the pull gesture. */
    protected static void pull(SwipeRefreshLayout refresh) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing does not call the listener, so the listener is fetched from the private
        // field and called directly, as the gesture would.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    /** The visible text of a view tree, one line per TextView. */
    protected static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden and gone subtrees add nothing, including their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The text of the latest toast, "" when none was shown. */
    protected static String toast() {
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    protected static String screenText(Activity activity) {
        assertNotNull(activity);
        return visibleText(activity.getWindow().getDecorView());
    }
}
