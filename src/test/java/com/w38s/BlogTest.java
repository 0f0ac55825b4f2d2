/*
 * Robolectric tests of the blog list and single-post screens, run against the fake server whose
 * JSON store (server.db) each test edits before launching. The list test adds posts so the list
 * needs a second page, scrolls to the end to load it, then taps a row to check the intent that
 * opens the post. The post tests read the action bar, and they read the web view's HTML through
 * page(). They also follow a category link and check that an unknown slug closes the screen.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import id.konter.R;

public class BlogTest extends ShopperTestBase {

    @Test
    public void listPagesPostsWithTheirCategoriesAndATapOpensThePost() throws Exception {
        loginAs("budi", "rahasia123");
        JSONArray posts = server.db.getJSONArray("blog");
        // Nine posts, ids 4 to 12, all in category 1 and dated after the stored posts, so the list
        // has more than one page of ten.
        for (int i = 4; i <= 12; i++)
            posts.put(new JSONObject().put("id", i).put("title", "Info " + i).put("slug", "info-" + i).put("author", "Redaksi")
                    .put("thumbnail", "/assets/blog-1.png").put("category", new JSONArray().put(1)).put("total_comments", 0)
                    .put("date", "10-12-2026").put("content", "<p>Isi " + i + "</p>"));
        BlogActivity blog = launch(BlogActivity.class, new Intent());
        RecyclerView list = blog.findViewById(R.id.recyclerView);
        // The first page holds ten rows; waitFor polls until the adapter reports them.
        waitFor("first page", () -> list.getAdapter().getItemCount() == 10);
        pass(100);
        String text = screenText(blog);
        // Category id 1 is shown by its name, Promo. The byline reads "Oleh <author> pada <date>"
        // and the content appears as an excerpt. Promo Akhir Tahun, an older post, must not be on
        // the first page.
        assertTrue(text, text.contains("Info 12") && text.contains("Promo") && text.contains("Oleh Redaksi pada 10-12-2026")
                && text.contains("Isi 12") && !text.contains("Promo Akhir Tahun"));

        // scrolled to the end: the next page comes
        NestedScrollView scroll = blog.findViewById(R.id.nestedScrollView);
        // Brings the bottom of the scrolled content level with the bottom of the viewport, the
        // position at which the list asks for its next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        // Twelve rows after the second page: the ten already shown plus the two stored posts that
        // were left over.
        waitFor("second page", () -> list.getAdapter().getItemCount() == 12);
        pass(100);
        text = screenText(blog);
        assertTrue(text, text.contains("Tips Hemat Kuota") && text.contains("Tips") && text.contains("Oleh Admin pada 01-12-2026"));

        click(list, "Promo Akhir Tahun");
        // The row tap starts the post screen with id, title, author and date as extras, so it can
        // fill its header before the post arrives.
        Intent post = shadowOf(blog).getNextStartedActivity();
        assertEquals(BlogSinglePostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(1, post.getIntExtra("id", 0));
        assertEquals("Promo Akhir Tahun", post.getStringExtra("title"));
        assertEquals("Admin", post.getStringExtra("author"));
        assertEquals("01-12-2026", post.getStringExtra("date"));
    }

    @Test
    public void postShowsTitleAuthorDateAndContentItsCategoryLeadsToTheListUnknownPostCloses() throws Exception {
        loginAs("budi", "rahasia123");
        // as the list opens it
        BlogSinglePostActivity post = launchAnsweredAtOnce(BlogSinglePostActivity.class, new Intent().putExtra("id", 2)
                .putExtra("title", "Tips Hemat Kuota").putExtra("author", "Admin").putExtra("date", "05-12-2026"), a -> a.post != null);
        // Content turns visible only once the server's post has been loaded; the title and
        // subtitle already come from the extras.
        waitFor("post shown", () -> post.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("Tips Hemat Kuota", post.getSupportActionBar().getTitle());
        assertEquals("Oleh Admin pada 05-12-2026", post.getSupportActionBar().getSubtitle());
        String html = page(post.findViewById(R.id.webView));
        assertTrue(html, html.contains("<p>Matikan pembaruan otomatis saat memakai data seluler.</p>"));

        click(post.findViewById(R.id.category), "Tips");
        Intent list = shadowOf(post).getNextStartedActivity();
        assertEquals(BlogActivity.class.getName(), list.getComponent().getClassName());
        // The category link passes the category's slug rather than its id, and the post screen
        // finishes itself.
        assertEquals("tips", list.getStringExtra("category"));
        assertTrue(post.isFinishing());

        // a slug (as a /blog/<slug> link opens it) the server doesn't know
        BlogSinglePostActivity unknown = launch(BlogSinglePostActivity.class, new Intent().putExtra("slug", "tidak-ada"));
        // The server has no post with that slug, so the screen toasts the generic error and
        // finishes.
        waitFor("closed", unknown::isFinishing);
        assertEquals("Terjadi kesalahan", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    /** The page the web view makes of the loaded data (a data: URL: base64, or else %-escaped and ending at a '#'). */
    static String page(WebView view) {
        // Example: with encoding "base64" the bytes are decoded as UTF-8. Otherwise everything
        // from the first literal '#' is dropped before %-decoding, so a '#' sent escaped as %23
        // survives.
        ShadowWebView.LoadData load = shadowOf(view).getLastLoadData();
        return "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(load.data.split("#")[0]);
    }

    @Test
    public void postContentWithPercentAndHashShowsWhole() throws Exception {
        loginAs("budi", "rahasia123");
        // Post index 1 gets a literal '%' and '#', which would break a data URL if left unescaped.
        // The check runs through </body> to show nothing was cut off at the '#'.
        server.db.getJSONArray("blog").getJSONObject(1).put("content", "<p>Hemat 50% kuota dengan paket #malam.</p><p>Selesai.</p>");
        BlogSinglePostActivity post = launchAnsweredAtOnce(BlogSinglePostActivity.class, new Intent().putExtra("id", 2), a -> a.post != null);
        waitFor("post shown", () -> post.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        String html = page(post.findViewById(R.id.webView));
        assertTrue(html, html.contains("<p>Hemat 50% kuota dengan paket #malam.</p><p>Selesai.</p></body>"));
    }
}
