/*
 * Tests drive TransactionsActivity, a ViewPager of tabs that each hold a paged RecyclerView of the
 * user's transactions, against the in-process shop server. Tests seed extra rows with add, open
 * the screen, take a tab's list with list and wait until rows reports the expected count. They
 * cover paging by scrolling to the end, pull-to-refresh, the search sheet and its filter extras,
 * the image toggle, a dropped connection, and recreation. list and unanswered are static so
 * TransactionDetailsActivityTest reuses them.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.w38s.utils.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import id.konter.R;
import shopserver.ShopServer;

public class TransactionsActivityTest extends ShopTestBase {

    @Before
    public void logIn() throws Exception {
        loginAs("budi", "rahasia123");
        session().setProducts(server.db.getJSONArray("products")); // as StartupActivity does
        // Images start enabled so the toggle test can see them turned off.
        session().setImageEnabled(true);
    }

    static RecyclerView list(TransactionsActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Without 100 ms of idling the pager's fragments have no views yet and getView() below
        // would be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
        // false switches tabs without the smooth-scroll animation, so no frames are needed.
        pager.setCurrentItem(tab, false);
        // The adapter's item for the tab is its fragment; its view holds that tab's RecyclerView.
        return ((TransactionsActivity.TransactionsPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.recyclerView);
    }

    static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private TransactionsActivity open(Intent intent) {
        TransactionsActivity activity = launch(TransactionsActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // first frame: the menu
        return activity;
    }

    /** The requests the app sends from now on that are not yet answered (and the answer handled). */
    static Set<Request<?>> unanswered() throws Exception {
        // requestQueue is a private static field of ApiClient, so it is read by reflection with a
        // null instance.
        Field queue = ApiClient.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        Set<Request<?>> pending = new HashSet<>();
        ((RequestQueue) queue.get(null)).addRequestEventListener((request, event) -> {
            // A request counts from when it is queued until it is finished, which the queue
            // reports after its answer has been delivered.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.add(request);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.remove(request);
        });
        return pending;
    }

    private void add(int id, int voucher) throws Exception {
        // org.json accepts this lenient text with unquoted keys and single quotes; each added row
        // belongs to user 1, is already paid (status ok) and shares one date.
        server.db.getJSONArray("transactions").put(new JSONObject("{id:" + id + ",user:1,voucher:" + voucher
                + ",customer_id:'',phone:'',quantity:1,payment:balance,status:ok,sn:'',date:'01-12-2026 10:00'}"));
    }

    @Test
    public void listsTabsPagesRefreshesAndOpens() throws Exception {
        // Six added rows plus the six the server starts with make 12: a first page of 10 and a
        // second page of 2.
        for (int i = 0; i < 6; i++) add(110 + i, 5);
        var activity = open(new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class));
        RecyclerView waiting = list(activity, 3);
        waitFor("waiting tab", () -> rows(waiting) == 2);
        assertTrue(visibleText(waiting).contains("MENUNGGU PEMBAYARAN"));
        RecyclerView all = list(activity, 0);
        waitFor("first page", () -> rows(all) == 10);
        // Scrolling far past the end makes the list ask for the next page.
        all.scrollBy(0, 100000);
        waitFor("second page", () -> rows(all) == 12);

        // A newer transaction with voucher 7 must come first once the list reloads.
        add(120, 7);
        pull((SwipeRefreshLayout) all.getParent());
        // A refresh goes back to one page of 10 rows; position 0 must also be laid out before it
        // can be read.
        waitFor("refreshed", () -> rows(all) == 10 && all.getLayoutManager().findViewByPosition(0) != null);
        View first = all.getLayoutManager().findViewByPosition(0);
        assertTrue(visibleText(first).contains("XL Data 2 GB"));
        first.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName() + " 120",
                details.getComponent().getClassName() + " " + details.getIntExtra("id", 0));
    }

    @Test
    public void searchesAndTogglesImages() throws Exception {
        var activity = open(new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.sNomor).getRootView();
        ((AutoCompleteTextView) sheet.findViewById(R.id.sProduk)).showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 3 of the product dropdown is the one whose key is "token_pln".
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(3);
        ((TextView) sheet.findViewById(R.id.sNomor)).setText("1423");
        ((TextView) sheet.findViewById(R.id.sDate1)).setText("11-12-2026");
        ((TextView) sheet.findViewById(R.id.sDate2)).setText("11-12-2026");
        // Searching starts a new TransactionsActivity carrying the filter as extras rather than
        // filtering in place.
        sheet.findViewById(R.id.sButton1).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("token_pln", search.getStringExtra("s_key"));
        var found = open(search);
        RecyclerView all = list(found, 0);
        // Only one transaction matches the product, number prefix and single day.
        waitFor("search result", () -> rows(all) == 1 && all.getLayoutManager().findViewByPosition(0) != null);
        assertTrue(visibleText(all), visibleText(all).contains("Token PLN 20.000") && visibleText(all).contains("14234567890"));

        ((MenuItemImpl) ((Toolbar) found.findViewById(R.id.toolbar)).getMenu().getItem(1)).invoke(); // hide images
        assertFalse(session().isShowImage());
        // Toggling images restarts the screen; the new instance is opened and its rows hide the
        // image view.
        RecyclerView again = list(open(shadowOf(found).getNextStartedActivity()), 0);
        waitFor("list again", () -> rows(again) == 1 && again.getLayoutManager().findViewByPosition(0) != null);
        assertEquals(View.GONE, again.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void aRefreshDropsThePageStillLoading() throws Exception {
        for (int i = 0; i < 6; i++) add(110 + i, 5);
        RecyclerView all = list(open(new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class)), 0);
        waitFor("first page", () -> rows(all) == 10);
        Set<Request<?>> unanswered = unanswered();
        // Page 2 is requested and the refresh is pulled before either reply arrives.
        all.scrollBy(0, 100000); // asks for page 2
        pull((SwipeRefreshLayout) all.getParent());
        waitFor("both replies", unanswered::isEmpty);
        // Still 10 rows after both replies shows the late page-2 reply was dropped rather than
        // appended to the refreshed list.
        assertEquals(10, rows(all));
    }

    @Test
    public void aFailedPageIsAskedForAgain() throws Exception {
        for (int i = 0; i < 6; i++) add(110 + i, 5);
        var activity = open(new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class));
        RecyclerView all = list(activity, 0);
        waitFor("first page", () -> rows(all) == 10);
        server.stop(); // the connection drops
        all.scrollBy(0, 100000);
        // The failed request ends with the progress bar hidden.
        waitFor("failed page", () -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The fresh server starts from its seed data again, so the login and the six added rows
        // are redone.
        server = new ShopServer(ShopServer.PORT).start(); // and comes back
        loginAs("budi", "rahasia123");
        for (int i = 0; i < 6; i++) add(110 + i, 5);
        // The list already sits at its end, so it is moved back a little first; scrolling again
        // then asks for page 2 anew.
        all.scrollBy(0, -100);
        all.scrollBy(0, 100000);
        waitFor("second page", () -> rows(all) == 12);
    }

    @Test
    public void aClearedFilterIsNotSentOnRefresh() throws Exception {
        // Both date extras limit the list to one day, which holds a single seeded transaction.
        var activity = open(new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class)
                .putExtra("s_from_date", "11-12-2026").putExtra("s_to_date", "11-12-2026"));
        RecyclerView all = list(activity, 0);
        waitFor("one day", () -> rows(all) == 1);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.sNomor).getRootView();
        for (int date : new int[]{R.id.sDate1, R.id.sDate2}) {
            sheet.findViewById(date).performClick(); // empties the field and opens the calendar
            // Cancelling the calendar leaves the emptied field empty.
            ShadowDialog.getLatestDialog().cancel();
        }
        sheet.findViewById(R.id.sClose).performClick();
        pull((SwipeRefreshLayout) all.getParent());
        // After the sheet closes, the refresh sends no dates, so all six seeded transactions
        // return.
        waitFor("all days", () -> rows(all) == 6);
    }

    @Test
    public void tabsComeBackWhenTheScreenIsRecreated() {
        // setup() runs create, start and resume; recreate() then destroys the activity and builds
        // a new one, as a configuration change does.
        ActivityController<TransactionsActivity> controller = Robolectric.buildActivity(TransactionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionsActivity.class)).setup();
        controller.recreate(); // as on rotation
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // The restored pager must show list text again without any further action.
        waitFor("restored list", () -> visibleText(pager).contains("Kaos Konter"));
    }
}
