/*
 * Robolectric tests for three ordering screens, run against the shop server replacement: a
 * voucher's details, a paged list of chosen vouchers and the favourites list. Every test except
 * the logged-out one calls startApp first, so budi is logged in and the launcher has run. Some
 * tests seed server.db before that call. Each test drives the screen by clicks, scrolls and
 * swipes, then checks the result on screen and in the app's local favorites table. The helpers
 * scroll a screen or dialog to its end so the next page loads, count adapter rows, and count
 * favorites rows under a where clause.
 */
package com.w38s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Transaction;
import com.blog.util.OrderDialog;
import com.w38s.utils.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import id.konter.R;

/** A voucher's details (ProductDetailsActivity), more vouchers of a home section (ProductChoicesActivity), favourites (FavoritesActivity). */
public class ProductScreensTest extends ShopperTestBase {

    /**
     * Scrolls to the largest offset, content height minus viewport height, so a list that loads
     * more at its bottom sees the end. For example, content 2400 and viewport 800 scroll to 1600.
     * The tree must hold a measured nestedScrollView with a child.
     */
    private static void scrollToEnd(View root) {
        NestedScrollView scroll = root.findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    /**
     * Counts the adapter's items rather than the drawn children, so rows loaded but off screen are
     * counted too.
     */
    private static int count(View root) {
        return ((RecyclerView) root.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    /**
     * where is an SQL condition without the word where, and null counts every row. A new
     * DatabaseHelper is made for each call.
     */
    private long favourites(String where) {
        return DatabaseUtils.queryNumEntries(new DatabaseHelper(session().getContext()).getReadableDatabase(), "favorites", where, null);
    }

    @Test
    public void detailsShowTheVoucherPagedListsFavouriteAndBuy() throws Exception {
        // Eleven reviews are added to voucher 10. The review count of 13 checked below takes these
        // in along with any the server already holds.
        for (int i = 1; i <= 11; i++)
            server.db.getJSONArray("reviews").put(new JSONObject().put("voucher", 10).put("user", 1).put("message", "Ulasan " + i).put("date", "11-12-2026"));
        startApp();
        ProductDetailsActivity activity = launch(ProductDetailsActivity.class, intent(ProductDetailsActivity.class).putExtra("id", 10));
        // The review count arrives with the server's reply, so waiting on it makes the checks that
        // follow read loaded details.
        waitFor("details", () -> ((TextView) activity.findViewById(R.id.review)).getText().toString().equals("13"));
        String text = screenText(activity);
        assertTrue(text, text.contains("Kaos Konter") && text.contains("Rp 75.000") && text.contains("Dikirim dari Kota Bandung, Jawa Barat")
                && text.contains("200 gr"));
        assertEquals("1", ((TextView) activity.findViewById(R.id.sold)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.carouselView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());
        // the description page's font is one the app ships
        Matcher font = Pattern.compile("file:///android_asset/(fonts/[^']+)")
                .matcher(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data);
        // AssetManager.open throws when the asset is missing, so the test fails if the font named
        // in the page isn't packaged.
        assertTrue(font.find());
        activity.getAssets().open(font.group(1)).close();

        activity.findViewById(R.id.layoutReview).performClick();
        View reviews = dialog();
        // The first page holds ten reviews, and scrolling to the end loads the remaining three (10
        // + 3 = 13).
        waitFor("first page", () -> count(reviews) == 10);
        scrollToEnd(reviews);
        waitFor("second page", () -> count(reviews) == 13);
        assertTrue(visibleText(reviews).contains("Sari Dewi\n"));
        activity.findViewById(R.id.layoutSold).performClick();
        // The buyers list marks the logged-in user with "(Anda)" and shows the phone number with
        // its end hidden.
        waitFor("buyers", () -> visibleText(dialog()).contains("Budi Santoso (Anda)\n08123456****"));

        // The first tap stores one row with the voucher, product and provider ids. The second tap
        // removes it, leaving the table empty.
        activity.findViewById(R.id.buttonFavorite).performClick();
        assertEquals("Ditambahkan ke favorit", toast());
        assertEquals(1, favourites("voucher_id=10 and product_id='barang' and provider_id=5"));
        activity.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(0, favourites(null));
        activity.findViewById(R.id.buttonBuy).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof OrderDialog);
    }

    @Test
    public void moreVouchersLoadTenAtATimeAndOpenDetailsOrTheOrderDialog() throws Exception {
        startApp();
        List<Integer> ids = new ArrayList<>();
        // The ids go 13 down to 1 and pass as List.toString text, "[13, 12, ..., 1]".
        for (int id = 13; id >= 1; id--) ids.add(id);
        ProductChoicesActivity activity = launch(ProductChoicesActivity.class, intent(ProductChoicesActivity.class)
                .putExtra("title", "Pilihan").putExtra("product", ids.toString()));
        View screen = activity.getWindow().getDecorView();
        // Ten are loaded first and the other three after the end is reached.
        waitFor("the first ten", () -> count(screen) == 10);
        scrollToEnd(screen);
        waitFor("the last three", () -> count(screen) == 13);
        click(screen, "Sewa Avanza 1 Hari");
        // The details screen receives the tapped row's Transaction as productModel, and that row
        // is voucher 13.
        assertEquals(13, ((Transaction) shadowOf(activity).getNextStartedActivity().getSerializableExtra("productModel")).getId());
        buy(screen, "Telkomsel 5.000");
        assertNotNull(dialog().findViewById(R.id.phoneNumber));
    }

    @Test
    public void moreVouchersFirstPageFailingHidesThePlaceholder() throws Exception {
        startApp();
        // The server stops before the screen opens, so the first page request fails, yet the
        // shimmer placeholder must still be hidden.
        server.stop(); // the shop can't be reached
        ProductChoicesActivity activity = launch(ProductChoicesActivity.class, intent(ProductChoicesActivity.class)
                .putExtra("title", "Pilihan").putExtra("product", "[1, 2]"));
        waitFor("the placeholder hidden", () -> activity.findViewById(R.id.shimmer).getVisibility() == View.GONE);
    }

    /** A finger drags the first row off to the left. */
    private static void swipe(RecyclerView list) {
        // The drag starts 10 px from the row's right edge at its vertical middle. It moves a tenth
        // of the width every 10 ms and lifts one full width to the left. For a 1000 px row, x goes
        // 990, 890, ..., -10.
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++)
            list.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, x - step * row.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x - row.getWidth(), y, 0));
        // One second on the paused looper lets the swipe's animation run out.
        pass(1000);
    }

    /**
     * Performs every item whose title matches, and does nothing if none does.
     */
    private static void menu(FavoritesActivity activity, String title) {
        MenuBuilder menu = (MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) menu.performItemAction(menu.getItem(i), 0);
    }

    @Test
    public void favouritesListSwipeWithUndoImagesAndDeleteAll() throws Exception {
        startApp();
        // The rows hold only ids, so the names the list shows come from the screen's own lookup.
        new DatabaseHelper(session().getContext()).getWritableDatabase().execSQL("insert into favorites (product_id, provider_id, voucher_id) values ('pulsa', 1, 2), ('barang', 5, 10)");
        FavoritesActivity activity = launch(FavoritesActivity.class, intent(FavoritesActivity.class));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor("favourites", () -> visibleText(list).contains("Kaos Konter") && visibleText(list).contains("Telkomsel 10.000"));
        swipe(list);
        // The swipe shows "Batal", and tapping it brings the row back.
        click(activity.getWindow().getDecorView(), "Batal");
        waitFor("row back", () -> list.getAdapter().getItemCount() == 2);
        pass(4000);
        // Four seconds after undoing, both rows are still stored, so undo stopped the delete.
        assertEquals(2, favourites(null));
        swipe(list);
        pass(4000);
        // Without undo, the swiped first row, Kaos Konter, leaves the database and the list.
        waitFor("row deleted", () -> favourites("voucher_id=10") == 0 && !visibleText(list).contains("Kaos Konter"));

        boolean shown = session().isShowImage();
        // The menu title depends on the current setting, so the toggle works whichever way it
        // starts.
        menu(activity, shown ? "Sembunyikan gambar" : "Tampilkan gambar");
        assertEquals(!shown, session().isShowImage());
        menu(activity, "Hapus semua");
        // "Hapus semua" asks first, and "Ya" confirms.
        click(dialog(), "Ya");
        waitFor("all deleted", () -> favourites(null) == 0);
        assertEquals("Semua favorit telah dihapus", toast());
    }

    @Test
    public void favouritesLoggedOutSendToLogin() {
        // With no startApp there is no login, so the screen sends the user to LoginActivity.
        FavoritesActivity activity = launch(FavoritesActivity.class, intent(FavoritesActivity.class));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
