/*
 * Tests the notification screen: its three-tab pager, the dialog a row tap opens, its menu
 * actions, and how it comes back after being recreated. All checks read and change the
 * notifications in the test base's server. tab picks a page and waits until its fragment has a
 * view and the progress layout is gone, so rows counts a finished load. notification finds a
 * record by id so tests can check what the screen changed. Each menu action restarts the activity,
 * so the tests relaunch from the started intent before counting again.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import id.konter.R;

public class NotificationsActivityTest extends ShopTestBase {

    /** The tab's page once its list has loaded (rows shown or the empty notice). */
    private static View tab(NotificationsActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // A one-element array lets the lambda hand the found view back, because a lambda can only
        // capture effectively final locals.
        View[] page = new View[1];
        // getItem returns the fragment for the position, and its view stays null until created. A
        // GONE progress layout marks the load as done, for both a list of rows and the empty
        // notice.
        waitFor("tab " + position, () -> (page[0] = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView()) != null
                && page[0].findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        return page[0];
    }

    private static int rows(View page) {
        return ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private JSONObject notification(int id) throws Exception {
        JSONArray all = server.db.getJSONArray("notifications");
        // A linear scan by id. It returns null when no record has the id, so callers that chain
        // getBoolean need the id to exist.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void tabsListNotificationsAndTapShowsItMarksItReadAndOpensItsPage() throws Exception {
        loginAs("budi", "rahasia123");
        NotificationsActivity activity = launch(NotificationsActivity.class, new Intent());
        View all = tab(activity, 0);
        // The seeded data gives three notifications in the first tab, two in the second and one in
        // the third. The menu test shows that the second tab empties when everything is marked
        // read, and the third tab empties when read ones are deleted.
        assertEquals(3, rows(all));
        assertEquals(2, rows(tab(activity, 1)));
        assertEquals(1, rows(tab(activity, 2)));

        View allTab = tab(activity, 0);
        RecyclerView list = allTab.findViewById(R.id.recyclerView);
        assertTrue(visibleText(list.getChildAt(2)).contains("Transaksi sukses"));
        // A tap opens a dialog with the title, message and date, and marks the record read on the
        // server. The mark is polled because it lands after the click.
        list.getChildAt(2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = visibleText(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Transaksi sukses") && shown.contains("Transaksi #101 berhasil.") && shown.contains("10-12-2026 09:16"));
        waitFor("marked read", () -> {
            try {
                return notification(1).getBoolean("read");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The negative button opens the notification's link. Idling the main looper lets that
        // start run before the next started activity is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("/akun/riwayat-transaksi/view/101"));

        // A new unread record for the same user is added on the server, so a pull to refresh must
        // fetch it and grow the first tab from three rows to four.
        server.db.getJSONArray("notifications").put(new JSONObject().put("id", 9).put("user", 1).put("title", "Deposit diterima")
                .put("message", "Deposit #302 masuk.").put("link", "").put("read", false).put("date", "13-12-2026 10:00"));
        SwipeRefreshLayout refresh = allTab.findViewById(R.id.swipeRefreshLayout);
        pull(refresh);
        waitFor("refreshed list", () -> rows(allTab) == 4 && !refresh.isRefreshing());
    }

    @Test
    public void menuDeletesReadMarksAllReadAndDeletesAll() throws Exception {
        loginAs("budi", "rahasia123");
        NotificationsActivity activity = launch(NotificationsActivity.class, new Intent());
        // Delete all asks which notifications to remove. Choosing already read removes only read
        // records, which leaves two in the first tab and none in the third.
        shadowOf(activity).clickMenuItem(R.id.delete_all);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) ask.findViewById(R.id.type)).check(R.id.already_read);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The action restarts the screen, and the started intent is launched as the new activity
        // so the following counts use reloaded data.
        activity = launch(NotificationsActivity.class, waitForStarted(activity));
        assertEquals(2, rows(tab(activity, 0)));
        assertEquals(0, rows(tab(activity, 2)));

        shadowOf(activity).clickMenuItem(R.id.mark_as_read);
        activity = launch(NotificationsActivity.class, waitForStarted(activity));
        assertEquals(0, rows(tab(activity, 1)));
        assertEquals(2, rows(tab(activity, 2)));
        // Records 1 and 2 become read, while record 4 keeps read false.
        assertTrue(notification(1).getBoolean("read") && notification(2).getBoolean("read") && !notification(4).getBoolean("read"));

        shadowOf(activity).clickMenuItem(R.id.delete_all);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with no radio choice made removes every notification the screen showed, so
        // the first tab ends empty with the info layout visible.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity = launch(NotificationsActivity.class, waitForStarted(activity));
        View all = tab(activity, 0);
        assertEquals(0, rows(all));
        assertEquals(View.VISIBLE, all.findViewById(R.id.layoutInfo).getVisibility());
        assertEquals(1, server.db.getJSONArray("notifications").length()); // sari's stays
    }

    @Test
    public void tabsComeBackWhenTheScreenIsRecreated() throws Exception {
        loginAs("budi", "rahasia123");
        // A controller is built instead of using launch, so recreate can act on this same activity
        // as a configuration change would.
        var controller = Robolectric.buildActivity(NotificationsActivity.class, new Intent()).setup();
        controller.recreate(); // as on rotation
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // After recreation the pager's pages must load the list again and show the record.
        waitFor("restored list", () -> visibleText(pager).contains("Transaksi sukses"));
    }
}
