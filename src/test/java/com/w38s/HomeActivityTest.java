/*
 * Robolectric tests of the home dashboard, built from the fake server's main_page sections, and of
 * navigation out of it. Covered are section taps, the image toggle, subcategory levels, the bottom
 * bar between five screens, the drawer menu, the banner carousel's margins and links, and the web
 * section's login and error handling. startHome() logs in, runs StartupActivity, launches
 * HomeActivity with the intent startup started, and waits for the account header and products.
 * Tests then find a section by its index in R.id.pages, tap views by their text with click(), and
 * read each started intent with next() or opened(), which take it off the queue.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Transaction;
import com.blog.util.OrderDialog;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import id.konter.R;

public class HomeActivityTest extends ShopTestBase {

    /** Starts the app from the launcher with budi logged in (who once refused location); returns Home. */
    HomeActivity startHome() throws Exception {
        loginAs("budi", "rahasia123");
        session().getPreferences().edit().putBoolean("share_location_rejected", true).apply();
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents without a component
        // are passed over until one naming a screen comes.
        waitFor("home", () -> (next[0] = shadowOf(startup).getNextStartedActivity()) != null && next[0].getComponent() != null);
        HomeActivity home = launch(HomeActivity.class, next[0]);
        // Waits for the drawer header's name and for a product from the row and grid sections, so
        // both the account and the sections have loaded.
        waitFor("account and sections", () -> text(home, R.id.navHeaderName).equals("Budi Santoso")
                && screenText(home).contains("Kaos Konter") && screenText(home).contains("XL 5.000"));
        return home;
    }

    static View section(Activity home, int index) {
        // Sections are children of R.id.pages in server order; these tests use index 0 for the
        // banners, 3 for the row, 4 for the grid and 5 for the web section.
        return ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(index);
    }

    /** Clicks the clickable view around the (first) view showing the text. */
    static boolean click(View view, String text) {
        // Only an exact text match counts; the search then climbs parents until it reaches a
        // clickable view to click.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            while (!view.isClickable()) view = (View) view.getParent();
            // "|| true" makes a match count as found even when performClick returns false.
            return view.performClick() || true;
        }
        // Depth-first over children in order, so the first match in that order is the one clicked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = launch(type, intent);
        // Runs queued main-looper work so the new activity's content is built before it is used.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static Intent next(Activity activity) {
        // Removes the intent from the queue; each call sees the next started intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String opened(Activity activity) {
        return next(activity).getComponent().getClassName();
    }

    @Test
    public void dashboardShowsTheServerSectionsAndOpensThem() throws Exception {
        HomeActivity home = startHome();
        assertEquals("budi@contoh.id", text(home, R.id.navHeaderEmail));
        // The badge shows the server's notification count, 2, and tapping the bell opens the
        // notifications screen.
        assertEquals("2", text(home, R.id.count));
        home.findViewById(R.id.navt_notification).performClick();
        assertEquals(NotificationsActivity.class.getName(), opened(home));
        String text = screenText(home);
        // screenText joins view texts with newlines, hence "Kategori\nPulsa" for the title and its
        // first item.
        assertTrue(text, text.contains("Rp 500.000") && text.contains("Kategori\nPulsa") && text.contains("Layanan")
                && text.contains("Produk Pilihan") && text.contains("Pulsa Murah"));

        home.findViewById(R.id.materialCardView).performClick();
        // The banner card opens the blog post's full URL.
        assertEquals(session().getFullUrl("/blog/promo-akhir-tahun"), next(home).getStringExtra("url"));
        click(section(home, 1), "Token PLN");
        assertEquals("token_pln", next(home).getStringExtra("key"));
        click(section(home, 2), "PLN");
        Intent order = next(home);
        // Example: the PLN item gives key token_pln and provider_id 4, joined here as
        // "token_pln/4".
        assertEquals("token_pln/4", order.getStringExtra("key") + "/" + order.getIntExtra("provider_id", 0));
        click(section(home, 2), "Paket");
        assertEquals(SubcategoryActivity.class.getName(), opened(home));

        click(section(home, 3), "Kaos Konter");
        // Product taps carry the product model; 10 and 3 are the ids of the tapped products.
        assertEquals(10, ((Transaction) next(home).getSerializableExtra("productModel")).getId());
        click(section(home, 4), "XL 5.000");
        assertEquals(3, ((Transaction) next(home).getSerializableExtra("productModel")).getId());
        click(section(home, 4), "Beli");
        // The buy button opens an OrderDialog in place rather than another screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof OrderDialog);
        // The web section loads /info through the session's auto-login URL.
        assertEquals(session().toAutoLoginUrl("/info"), shadowOf((WebView) home.findViewById(R.id.webView)).getLastLoadedUrl());

        // pull to refresh rebuilds the screen, which then shows the server's new count
        JSONArray notes = server.db.getJSONArray("notifications");
        // 100 copies with ids 100 to 199 push the count past 99.
        for (int i = 0; i < 100; i++) notes.put(new JSONObject(notes.getJSONObject(0).toString()).put("id", 100 + i));
        // Pulling to refresh finishes Home and starts a new one; its badge caps the count at
        // "99+".
        pull(home.findViewById(R.id.swipeRefreshLayout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.isFinishing());
        HomeActivity again = launch(HomeActivity.class, next(home));
        waitFor("badge", () -> again.findViewById(R.id.count) != null && text(again, R.id.count).equals("99+"));
    }

    static int images(View section) {
        RecyclerView list = section.findViewById(R.id.recyclerView);
        int shown = 0;
        // Counts only rows the RecyclerView has attached, so this is a count of visible images,
        // not of all products.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.image).getVisibility() == View.VISIBLE) shown++;
        return shown;
    }

    protected static String toast() {
        // Runs posted work first, so a toast shown through the looper is present.
        shadowOf(Looper.getMainLooper()).idle();
        return ShopTestBase.toast();
    }

    @Test
    public void imageToggleHidesAndShowsProductImages() throws Exception {
        HomeActivity home = startHome();
        View row = section(home, 3), grid = section(home, 4);
        assertTrue(images(row) > 0 && images(grid) > 0);
        row.findViewById(R.id.showHideImage).performClick();
        // The row's toggle hides images; the grid's toggle shows them again. The setting is
        // shared, so both sections follow it and session().isShowImage() ends up true.
        assertEquals("Gambar disembunyikan", toast());
        assertEquals(0, images(row));
        grid.findViewById(R.id.showHideImage).performClick();
        assertEquals("Gambar ditampilkan", toast());
        assertTrue(images(grid) > 0 && session().isShowImage());

        // a server that doesn't offer the toggle hides it, and the images with it
        server.db.getJSONObject("settings").put("show_hide_image", false);
        // A fresh Home after the settings change; the toggle is gone and no images show.
        View plain = section(startHome(), 3);
        assertEquals(View.GONE, plain.findViewById(R.id.showHideImage).getVisibility());
        assertEquals(0, images(plain));
    }

    @Test
    public void subcategoriesOpenTheNextLevelTheOrderScreenOrTheLink() throws Exception {
        // Gives the first subcategory of main_page[2], item 2, two children. "data/1" has no link,
        // so it leads to the order screen; "info" has a link, so it leads to that URL.
        server.db.getJSONArray("main_page").getJSONObject(2).getJSONArray("contents").getJSONObject(2)
                .getJSONArray("sub_category").getJSONObject(0).put("sub_category", new JSONArray()
                .put(new JSONObject().put("id", "data/1").put("title", "Data Telkomsel").put("icon", "").put("link", ""))
                .put(new JSONObject().put("id", "info").put("title", "Info Paket").put("icon", "").put("link", "/info")));
        HomeActivity home = startHome();
        click(section(home, 2), "Paket");
        SubcategoryActivity paket = open(SubcategoryActivity.class, next(home));
        // Each level lists its title first, then its items.
        assertTrue(screenText(paket), screenText(paket).startsWith("Paket\nPaket Data\nBarang"));
        click(paket.getWindow().getDecorView(), "Paket Data");
        SubcategoryActivity data = open(SubcategoryActivity.class, next(paket));
        assertTrue(screenText(data), screenText(data).startsWith("Paket Data\nData Telkomsel\nInfo Paket"));
        click(data.getWindow().getDecorView(), "Data Telkomsel");
        Intent order = next(data);
        // The id "data/1" splits into key "data" and provider_id 1.
        assertEquals("data/1", order.getStringExtra("key") + "/" + order.getIntExtra("provider_id", 0));
        click(data.getWindow().getDecorView(), "Info Paket");
        assertEquals(session().getFullUrl("/info"), next(data).getStringExtra("url"));
    }

    @Test
    public void bottomBarOpensEachScreenFromEveryScreenWithTheBar() throws Exception {
        // Item order matches the screens in from, so index t names the same screen in both arrays.
        int[] items = {R.id.navb_home, R.id.navb_favorite, R.id.navb_transaksi, R.id.navb_saldo, R.id.navb_akun};
        Activity[] from = {startHome(), launch(FavoritesActivity.class, new Intent()),
                launch(TransactionsActivity.class, new Intent()), launch(BalanceActivity.class, new Intent()),
                launch(AccountActivity.class, new Intent())};
        // Every ordered pair of distinct screens: 5 × 4 = 20 taps.
        for (int f = 0; f < 5; f++)
            for (int t = 0; t < 5; t++) {
                if (f == t) continue;
                from[f].findViewById(R.id.navigation_bottom).findViewById(items[t]).performClick();
                Intent intent = next(from[f]);
                assertEquals(from[t].getClass().getName(), intent.getComponent().getClassName());
                // A target further right slides in with "left", one further left with "right".
                assertEquals(t > f ? "left" : "right", intent.getStringExtra("animation"));
                // Home stays open; every other screen finishes when the bar leaves it.
                assertEquals(f != 0, from[f].isFinishing());
            }
    }

    @Test
    public void drawerOpensItsScreensAndTheServerMenu() throws Exception {
        HomeActivity home = startHome();
        MenuBuilder menu = (MenuBuilder) ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        Class<?>[] screens = {AccountActivity.class, TransactionsActivity.class, BalanceActivity.class,
                NotificationsActivity.class, TestimonialActivity.class, BlogActivity.class, TosActivity.class,
                FaqActivity.class, ContactUsActivity.class, WebViewActivity.class};
        // Ten fixed entries map to screens in order; item 9 is the server's Info Promo link and
        // item 10 an external link.
        assertEquals(11, menu.size());
        for (int i = 0; i < 11; i++) {
            MenuItem item = menu.getItem(i);
            menu.performItemAction(item, 0);
            Intent intent = next(home);
            if (i < screens.length) assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (i == 9) {
                assertEquals("Info Promo " + session().getFullUrl("/info"), item.getTitle() + " " + intent.getStringExtra("url"));
                assertEquals(R.drawable.ic_menu_promo, shadowOf(item.getIcon()).getCreatedFromResId());
            }
            // Item 10 opens its address as the intent's data.
            if (i == 10) assertEquals(Uri.parse("https://example.org/"), intent.getData());
        }
    }

    @Test
    public void bannerMarginsAndLinksStayAsScrolledBannersAreBoundAgain() throws Exception {
        JSONArray banners = server.db.getJSONArray("main_page").getJSONObject(0).getJSONArray("data");
        // Six copies of banner 1 make eight banners, so the last is at position 7.
        for (int i = 0; i < 6; i++) banners.put(new JSONObject(banners.getJSONObject(1).toString()));
        HomeActivity home = startHome();
        RecyclerView list = (RecyclerView) ((ViewGroup) ((ViewGroup) section(home, 0).findViewById(R.id.carouselView)).getChildAt(0)).getChildAt(0);
        // step / 10 % 2 scrolls right for ten steps, then left for ten, 200 px each time.
        for (int step = 0; step < 60; step++) { // to the last banner and back, three times
            list.scrollBy(step / 10 % 2 == 0 ? 200 : -200, 0);
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i).findViewById(R.id.materialCardView);
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
                int position = list.getChildAdapterPosition(list.getChildAt(i));
                // 6dp, twice at the outer edges; only the first banner has a link
                assertEquals("banner " + position, (position == 0 ? 12 : 6) + "/" + (position == 7 ? 12 : 6), margins.leftMargin + "/" + margins.rightMargin);
                card.performClick();
                // Only position 0 starts an activity; next() takes it, so the queue is empty for
                // the next card.
                assertEquals("banner " + position, position == 0, next(home) != null);
            }
        }
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void bannersTakeTheirSizeAtAFractionalDensity() throws Exception {
        ViewGroup.LayoutParams card = section(startHome(), 0).findViewById(R.id.materialCardView).getLayoutParams();
        // 280 × 1.5 = 420 and 120 × 1.5 = 180; the size in pixels must not be rounded off before
        // it is scaled.
        assertEquals("280x120 dp at 1.5", "420x180", card.width + "x" + card.height);
    }

    @Test
    public void webSectionGivesTheLoginOnlyToTheShopsHost() throws Exception {
        HomeActivity home = startHome();
        WebView web = home.findViewById(R.id.webView);
        String[] given = new String[1];
        // Records the credentials given, or "cancelled".
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username + ":" + password;
            }

            @Override
            public void cancel() {
                given[0] = "cancelled";
            }
        };
        // A request from a foreign host is cancelled; the shop's host receives the username and
        // the session token.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "example.org", "Login");
        assertEquals("cancelled", given[0]);
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, Uri.parse(session().getFullUrl("/")).getHost(), "Login");
        assertEquals("budi:" + session().getToken(), given[0]);
    }

    @Test
    public void webSectionStaysWhenAnImageOnThePageFails() throws Exception {
        HomeActivity home = startHome();
        WebView web = home.findViewById(R.id.webView);
        // A 404 for a side resource such as the favicon leaves the section visible; a 500 for the
        // page itself hides it.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, WebViewActivityTest.request(session().getFullUrl("/favicon.ico"), false),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, section(home, 5).getVisibility());
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, WebViewActivityTest.request(session().toAutoLoginUrl("/info"), true),
                new WebResourceResponse("text/html", "UTF-8", 500, "Server Error", null, null));
        assertEquals(View.GONE, section(home, 5).getVisibility());
    }
}
