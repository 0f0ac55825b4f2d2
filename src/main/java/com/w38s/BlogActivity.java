/*
 * Shows a paged list of blog posts fetched from the API and appends further pages as the user
 * scrolls to the bottom. onCreate wires the views, the adapter and two scroll listeners, then
 * calls loadPosts for page 1; loadNextPage raises the page and calls loadPosts again. The
 * listeners and the request callback share page, totalPages and loading: loading blocks a second
 * request while one is running, and page is rolled back when a later page fails so that the same
 * page is asked for again. The category list is requested only while the adapter has none.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.w38s.adapters.PostAdapter;
import com.blog.util.MessageUtil;
import com.blog.model.Item;
import com.blog.model.Order;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;

import id.konter.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends FontActivity {

    NestedScrollView scrollView;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    PostAdapter adapter;
    ApiClient httpRequest;
    Session2 session;
    /**
     * page is the 1-based page last requested; totalPages stays 0 until the first successful
     * reply, so page < totalPages is false and no further page is loaded before then.
     */
    int page = 1, totalPages = 0;
    boolean loading = false;
    Context context;
    /**
     * threshold is how many items the last visible position may sit short of the end and still
     * count as the bottom; firstVisible is assigned the item count, not a position.
     */
    int threshold = 1, firstVisible = 0, lastVisible = 0;

    /**
     * Sends the session's base params plus the page to the "get" endpoint; every callback path
     * ends by clearing loading and hiding the bottom progress bar, whether the network failed, the
     * server refused or parsing threw.
     */
    private void loadPosts() {
        Map<String, String> requestData = session.getBaseParams();

        // Categories are asked for only until the adapter holds them, so after a successful first
        // reply later pages request just the blog list.
        if (adapter.getCategories() == null) {
            requestData.put("requests[0]", "blog_category");
        }

        requestData.put("requests[blog][page]", String.valueOf(page));

        httpRequest.request(session.getApiUrl("get"), requestData, new ApiClient.ApiCallback() {

            @Override
            public void onError(String errorMessage) {
                // On page 1 the full-screen progress layout is hidden so the error is visible; on
                // later pages the counter steps back, so after a failed page 3 the next scroll
                // asks for page 3 again rather than 4.
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    page--;
                }

                MessageUtil.showMessage(context, errorMessage, false);

                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                try {
                    JSONObject jObject = new JSONObject(response);

                    if (jObject.getBoolean("success")) {
                        // Each category becomes an Item with name as title, slug as description
                        // and total_posts as its count.
                        if (jObject.has("blog_category")) {
                            ArrayList<Item> categories = new ArrayList<>();
                            JSONArray categories_array = jObject.getJSONObject("blog_category").getJSONArray("results");
                            JSONObject row;
                            Item category;

                            for (int i = 0; i < categories_array.length(); i++) {
                                row = categories_array.getJSONObject(i);

                                category = new Item();
                                category.setId(row.getInt("id"));
                                category.setTitle(row.getString("name"));
                                category.setDescription(row.getString("slug"));
                                category.setLegacyCount(row.getInt("total_posts"));

                                categories.add(category);
                            }

                            adapter.setCategories(categories);
                        }

                        // totalPages gates both scroll listeners; with pages = 1 no further
                        // request is ever made.
                        totalPages = jObject.getJSONObject("blog").getInt("pages");

                        // Each post is stored in an Order: title in date, content in reference,
                        // slug in legacy note, author in status, thumbnail in customer name,
                        // category ids in items, total_comments in item count and the date string
                        // in tracking number.
                        JSONArray posts_array = jObject.getJSONObject("blog").getJSONArray("results"), post_categories;
                        JSONObject row;
                        Order post;

                        for (int i = 0; i < posts_array.length(); i++) {
                            row = posts_array.getJSONObject(i);

                            post = new Order();
                            post.setId(row.getInt("id"));
                            post.setDate(row.getString("title"));
                            post.setReference(row.getString("content"));
                            post.setLegacyNote(row.getString("slug"));
                            post.setStatus(row.getString("author"));
                            post.setCustomerName(row.getString("thumbnail"));

                            post_categories = row.getJSONArray("category");
                            ArrayList<String> items = new ArrayList<>();

                            for (int j = 0; j < post_categories.length(); j++) {
                                items.add(post_categories.getString(j));
                            }

                            post.setItems(items);
                            post.setItemCount(row.getInt("total_comments"));
                            post.setTrackingNumber(row.getString("date"));

                            // Each post reaches the adapter as soon as it is parsed, so a
                            // JSONException partway through a page leaves that page's earlier
                            // posts in the list.
                            adapter.addPost(post);
                        }
                    } else {
                        // A refusal from the server on a later page steps page back just like a
                        // network error; on page 1 the counter stays at 1.
                        if (page > 1) {
                            page--;
                        }
                        MessageUtil.showMessage(context, jObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    if (page > 1) {
                        page--;
                    }
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }

                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * loading is set first so that the scroll listeners, which can fire again during the scroll
     * below, cannot start a second request.
     */
    private void loadNextPage() {
        loading = true;

        progressBar.setVisibility(View.VISIBLE);
        // The scroll and the request are posted to the bar's message queue, so they run after the
        // visibility change; page is incremented only inside this runnable.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);

                page++;
                loadPosts();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blog_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        context = this;
        session = Session2.getInstance(this);

        httpRequest = new ApiClient(this);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Pull-to-refresh relaunches this activity with its own intent and finishes this instance,
        // so all state starts again at page 1.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });

        scrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new PostAdapter();
        recyclerView.setAdapter(adapter);

        // Triggers only when the scroll offset equals content height minus viewport height; e.g. a
        // 3000 px child in a 1200 px view reaches it at scrollY 1800.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if(scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    firstVisible = layoutManager.getItemCount();
                    lastVisible = layoutManager.findLastVisibleItemPosition();

                    // With threshold 1, 20 items and last visible position 19, 20 <= 20 holds and
                    // the next page is requested.
                    if(page < totalPages && !loading && firstVisible <= lastVisible + threshold) {
                        loadNextPage();
                    }
                }
            }
        });

        // Covers a list no taller than the scroll view, where the bottom check above may never
        // fire; then any scroll of the RecyclerView loads another page until totalPages is
        // reached.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                if(page < totalPages && !loading && rv.getHeight() <= scrollView.getHeight()) {
                    loadNextPage();
                }
            }
        });

        loadPosts();
    }
}
