/*
 * Shows one blog post, looked up by the numeric id or slug passed in the launching intent, with
 * its HTML body rendered in a WebView and its categories shown as buttons. onCreate fills the
 * toolbar with any title, author and date from the intent as placeholders, picks the lookup key
 * and calls loadPost. loadPost asks for the post together with the category list, and only after a
 * reply with exactly one post does it post showPost to the toolbar. showPost replaces the
 * placeholders, slides the blank cover away, loads the body and builds category buttons by
 * matching the post's category ids against the loaded categories. Failures show an error toast and
 * leave through onBackPressed, which plays the slide-out transition.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.blog.model.Item;
import com.blog.model.Order;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.JsBridge;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogSinglePostActivity extends FontActivity {

    /**
     * Set only by loadPost and read by showPost, so showPost must not run before a successful
     * reply.
     */
    Order post;
    /**
     * Starts empty, so when the reply has no blog_category block showPost still runs and every
     * category id simply goes unmatched.
     */
    ArrayList<Item> categories = new ArrayList<>();
    /**
     * Category ids as strings, in the same order as categories, so an index found here can be used
     * directly on categories.
     */
    ArrayList<String> categoryIds;
    Context context;

    /**
     * A key of "slug" sends requests[blog][slug]; any other key is treated as an id, so ("42",
     * "id") sends requests[blog][id]=42. The category list is always requested alongside.
     */
    private void loadPost(String value, String key) {
        Session2 session = Session2.getInstance(this);
        Map<String, String> requestData = session.getBaseParams();
        requestData.put("requests[0]", "blog_category");
        requestData.put(key.equals("slug") ? "requests[blog][slug]" : "requests[blog][id]", value);
        ApiClient httpRequest = new ApiClient(this);

        httpRequest.request(session.getApiUrl("get"), requestData, new ApiClient.ApiCallback() {

            @Override
            public void onError(String errorMessage) {
                Toaster.make(context, errorMessage, Toast.LENGTH_SHORT, Toaster.ERROR).show();
                // A network failure closes the screen, since there is nothing to show without the
                // post.
                onBackPressed();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);

                    if (jObject.getBoolean("success")) {
                        // Categories are rebuilt from scratch with the same Item mapping as the
                        // list screen: name as title, slug as description, total_posts as count.
                        if (jObject.has("blog_category")) {
                            JSONArray blogCategories = jObject.getJSONObject("blog_category").getJSONArray("results");
                            JSONObject categoryRow;
                            Item category;
                            categories = new ArrayList<>();

                            for (int i = 0; i < blogCategories.length(); i++) {
                                categoryRow = blogCategories.getJSONObject(i);

                                category = new Item();
                                category.setId(categoryRow.getInt("id"));
                                category.setTitle(categoryRow.getString("name"));
                                category.setDescription(categoryRow.getString("slug"));
                                category.setLegacyCount(categoryRow.getInt("total_posts"));

                                categories.add(category);
                            }
                        }

                        JSONArray postRows = jObject.getJSONObject("blog").getJSONArray("results"), postCategories;
                        JSONObject row;

                        // Exactly one result is required; zero results, such as an unknown id or
                        // slug, and more than one both end as an error that closes the screen.
                        if (postRows.length() == 1) {
                            row = postRows.getJSONObject(0);

                            // Same field mapping as the list screen: title in date, HTML content
                            // in reference, author in status and the date string in tracking
                            // number, all of which showPost reads back.
                            post = new Order();
                            post.setId(row.getInt("id"));
                            post.setDate(row.getString("title"));
                            post.setReference(row.getString("content"));
                            post.setLegacyNote(row.getString("slug"));
                            post.setStatus(row.getString("author"));
                            post.setCustomerName(row.getString("thumbnail"));

                            postCategories = row.getJSONArray("category");
                            ArrayList<String> items = new ArrayList<>();

                            for (int j = 0; j < postCategories.length(); j++) {
                                items.add(postCategories.getString(j));
                            }

                            post.setItems(items);
                            post.setItemCount(row.getInt("total_comments"));
                            post.setTrackingNumber(row. getString("date"));
                        } else {
                            Toaster.make(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT, Toaster.ERROR).show();

                            onBackPressed();

                            return;
                        }
                    } else {
                        Toaster.make(context, jObject.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();

                        onBackPressed();

                        return;
                    }
                } catch (JSONException e) {
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();

                    onBackPressed();

                    return;
                }

                // Posted to the toolbar, so it runs after the first layout, where the font
                // library resets the toolbar's subtitle, even when the reply is quick.
                findViewById(R.id.toolbar).post(BlogSinglePostActivity.this::showPost);
            }
        });
    }

    /**
     * Runs on the UI thread after a successful loadPost; the blank overlay moves down by its own
     * height over 600 ms, and only when that animation ends is the content shown and the overlay
     * removed.
     */
    private void showPost() {
        final View blank = findViewById(R.id.blank);
        blank.animate()
                .translationY(blank.getHeight())
                .setDuration(600L)
                .alpha(1.0F)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        blank.setVisibility(View.GONE);
                    }
                });

        // Rebuilt on each call so it lines up index for index with the current categories.
        categoryIds = new ArrayList<>();

        for(int i = 0; i < categories.size(); i++) {
            categoryIds.add(String.valueOf(categories.get(i).getId()));
        }

        // Overwrites the placeholder title and subtitle set in onCreate; the {AUTHOR} and {DATE}
        // tokens of posted_by are filled from status and tracking number.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(post.getDate());
            getSupportActionBar().setSubtitle(getResources().getString(R.string.posted_by)
                    .replace("{AUTHOR}", post.getStatus())
                    .replace("{DATE}", post.getTrackingNumber()));
        }

        WebView webView = findViewById(R.id.webView);
        // JavaScript is on and a JsBridge is exposed to the page's scripts under the name w38s, so
        // the post HTML can call into the app.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this), "w38s");
        webView.getSettings().setUserAgentString("WebView");
        // Each link the user follows is handed to the session's openUrl, and returning true keeps
        // the WebView itself on the post body.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                Session2.getInstance(webView.getContext()).openUrl(url);

                return true;
            }
        });
        // The body is wrapped in a minimal HTML page with a fixed viewport and a stylesheet link,
        // then UTF-8 and base64 encoded, so characters that plain loadData treats as URL syntax,
        // such as '#' or '%', come through unchanged.
        webView.loadData(Base64.encodeToString(("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></head><body>" + post.getReference() + "</body></html>").getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");

        LinearLayout categoryLayout = findViewById(R.id.category);

        // A post with no category ids gets one uncategorized button, which opens the list with
        // category "uncategorized" and closes this screen.
        if(post.getItems().size() == 0) {
            Button button = (MaterialButton) View.inflate(context, R.layout.category, null);
            button.setText(R.string.uncategorized);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BlogActivity.class);
                    intent.putExtra("category", "uncategorized");
                    startActivity(intent);
                    finish();
                }
            });
            categoryLayout.addView(button);
        } else {
            for (int i = 0; i < post.getItems().size(); i++) {
                // Ids missing from the loaded categories get no button, so a post whose categories
                // all go unmatched shows no buttons rather than the uncategorized one.
                final int index = categoryIds.indexOf(post.getItems().get(i));

                if (index >= 0) {
                    Button button = (MaterialButton) View.inflate(context, R.layout.category, null);
                    button.setText(categories.get(index).getTitle());
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, BlogActivity.class);
                            // The category's slug, held in its description, is what the list
                            // screen receives as the category extra.
                            intent.putExtra("category", categories.get(index).getDescription());
                            startActivity(intent);
                            finish();
                        }
                    });
                    categoryLayout.addView(button);
                }
            }
        }
    }

    /**
     * Error paths, the toolbar arrow and the system back key all pass through here, so each of
     * them plays the right-slide exit transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blog_single_post_activity);

        // The entry slides in from the left, matching the right-slide exit in onBackPressed.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();

        // Title, author and date from the intent show at once while the post loads; without them
        // the toolbar shows the dot3 placeholder until showPost overwrites it.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (intent.getStringExtra("title") != null) {
                getSupportActionBar().setTitle(intent.getStringExtra("title"));
            } else {
                getSupportActionBar().setTitle(R.string.dot3);
            }

            if (intent.getStringExtra("author") != null && intent.getStringExtra("date") != null) {
                getSupportActionBar().setSubtitle(getResources().getString(R.string.posted_by)
                        .replace("{AUTHOR}", intent.getStringExtra("author"))
                        .replace("{DATE}", intent.getStringExtra("date")));
            } else {
                getSupportActionBar().setSubtitle(R.string.dot3);
            }
        }

        context = this;
        String value, key = "id";

        // A non-zero id extra wins; 0 or a missing id falls back to the slug, and with neither the
        // screen shows an error and closes without making a request.
        if (intent.getIntExtra("id", 0) != 0) {
            value = String.valueOf(intent.getIntExtra("id", 0));
        } else {
            key = "slug";

            if ((intent.getStringExtra("slug")) != null) {
                value = intent.getStringExtra("slug");
            } else {
                Toaster.make(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT, Toaster.ERROR).show();

                onBackPressed();

                return;
            }
        }

       // value is always set here, because the only branch that leaves it unset returns above.
       loadPost(value, key);
    }
}
