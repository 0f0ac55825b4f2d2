/*
 * Shows a paged grid of vouchers whose IDs arrive as a bracketed list in the "product" intent
 * extra, fetching their details ten at a time from the get API. onCreate parses the IDs, sets up
 * the list and loads the first page; reaching the bottom of the scroll view loads later pages
 * until pageCount is reached. loadNextPage and its callbacks share loadOffset, batchCount,
 * currentPage and loading, which track what has been fetched and roll back a failed page. Tapping
 * an item opens its details, the order action opens an order dialog, and the options menu toggles
 * images by rebuilding the layout manager.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.adapters.HorizontalProductAdapter;
import com.blog.util.MessageUtil;
import com.blog.util.OrderDialog;
import com.blog.model.Session2;
import com.blog.model.Transaction;
import com.w38s.utils.ApiClient;

import id.konter.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends BaseActivity {
    Context context;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    HorizontalProductAdapter adapter;
    Session2 session;
    ApiClient apiClient;
    List<String> voucherIds;
    /**
     * loadOffset is the index of the last ID already requested, batchCount the number of IDs in
     * the latest request, and currentPage the page number with the first page counted as 1.
     * pageCount is set in onCreate, and firstVisibleItem is reused to hold the item count.
     */
    int batchCount = 0, loadOffset = 0, pageSize = 10, currentPage = 1, pageCount = 0, firstVisibleItem = 0,
            visibleThreshold = 1, lastVisibleItem = 0;
    /**
     * The scroll listener sets this before it requests a page, and both callbacks clear it, so the
     * listener starts no further page until the answer arrives.
     */
    boolean loading = false;

    private void loadNextPage() {
        int i, loadStart;
        StringBuilder queryBuilder;
        Map<String, String> params;
        // Reset on each call so that a rollback subtracts only this request's IDs.
        batchCount = 0;

        if (voucherIds.size() == 0) return;

        // Continue right after the last loaded index, or from the start
        loadStart = 0;

        if (loadOffset > 0) loadStart = loadOffset + 1;

        queryBuilder = new StringBuilder();

        // With 23 IDs, the first call loads indexes 0-9 and leaves loadOffset at 9. The next call
        // covers 10-19, and the third loads 20-22 with batchCount 3.
        for (i = loadStart; i < loadStart + pageSize; i++) {
            if (i < voucherIds.size() && batchCount < pageSize) {
                batchCount++;
                loadOffset = i;
                // Each ID is preceded by a comma, so the value sent looks like ",12,34".
                queryBuilder.append(",");
                queryBuilder.append(voucherIds.get(i));
            } else break;
        }

        params = session.getBaseParams();
        params.put("requests[vouchers_by_id][id]", queryBuilder.toString());
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                ShimmerFrameLayout shimmer;
                // Undoes the page. After a failed second page, loadOffset 19 minus 10 gives 9, so
                // the retry starts at 10 again. A failed first page gives -1, which the loadOffset
                // > 0 test treats as starting from 0.
                loadOffset -= batchCount;
                currentPage--;
                // After the rollback, 0 means the first page failed and its placeholder still shows.
                if (currentPage == 0) {
                    shimmer = findViewById(R.id.shimmer);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
                MessageUtil.showMessage(context, message, false);
                loading = false;
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                ShimmerFrameLayout shimmer;
                JSONArray array;
                Transaction product;
                JSONObject voucher;
                Map<String, String> descriptions;
                int i;

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        if (json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            array = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                            descriptions = new HashMap<>();
                            // Each voucher becomes a Transaction added to the adapter. A missing
                            // required key throws and ends the loop, and vouchers processed before
                            // it stay added.
                            for (i = 0; i < array.length(); i++) {
                                voucher = array.getJSONObject(i);
                                // Only vouchers that have a description are cached, keyed by their
                                // id as a string, and saved in one call after the loop.
                                if (voucher.has("description")) {
                                    descriptions.put(String.valueOf(voucher.getInt("id")), voucher.getString("description"));
                                }
                                product = new Transaction();
                                product.setId(voucher.getInt("id"));
                                product.setCode(voucher.getString("code"));
                                product.setName(voucher.getString("name"));
                                product.setImageThumbnail(voucher.getString("image_thumbnail"));
                                product.setPrice(voucher.getInt("price"));
                                product.setPriceStr(voucher.getString("price_str"));
                                product.setShipping(voucher.getInt("shipping"));
                                product.setWeight(voucher.getInt("weight"));
                                product.setMinQty(voucher.getInt("min_qty"));
                                product.setMaxQty(voucher.getInt("max_qty"));
                                product.setProductId(voucher.getString("product_id"));
                                product.setProviderId(voucher.getJSONObject("provider").getInt("id"));
                                product.setProviderName(voucher.getJSONObject("provider").getString("name"));
                                adapter.addProduct(product);
                            }
                            if (descriptions.size() > 0) session.saveProductDescriptions(descriptions);
                        } else
                            MessageUtil.showMessage(context, json.getJSONObject("vouchers_by_id").getString("message"), false);
                    } else MessageUtil.showMessage(context, json.getString("message"), false);
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
                // The loading flag and spinner are cleared whether parsing succeeded or not; the
                // shimmer placeholder is removed only after the first page.
                loading = false;
                if (currentPage == 1) {
                    shimmer = findViewById(R.id.shimmer);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Toolbar toolbar;
        String ids;
        final NestedScrollView nestedScrollView;
        HorizontalProductAdapter.HorizontalProductClickListener clickListener;

        super.onCreate(savedInstanceState);
        // Without both the title and product extras, the activity closes before any layout is set.
        if (getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null) {
            onBackPressed();
            return;
        }


        setContentView(R.layout.product_choices_activity);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ids = getIntent().getStringExtra("product");
        // Strips the first and last characters and splits on comma-space, so "[12, 34, 56]" yields
        // three IDs.
        ids = ids.substring(1, ids.length() - 1);
        voucherIds = Arrays.asList(ids.split(", "));
        // 23 IDs at 10 per page gives ceil(2.3) = 3 pages.
        pageCount = (int) Math.ceil((double) voucherIds.size() / pageSize);
        context = this;
        session = Session2.getInstance(context);
        apiClient = new ApiClient(this);
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing restarts the activity with the same intent instead of reloading in
                // place, which resets all paging state.
                startActivity(getIntent());
                finish();
            }
        });
        nestedScrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        // The session builds the grid for the current image setting. The menu items replace this
        // field, so the scroll listener queries whichever manager is active.
        layoutManager = session.createLayoutManager(session.isShowImage());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new HorizontalProductAdapter(context);
        clickListener = new HorizontalProductAdapter.HorizontalProductClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getProduct(position));
                startActivity(intent);
            }

            @Override
            public void onOrderClick(int position) {
                OrderDialog dialog = new OrderDialog(ProductChoicesActivity.this);
                dialog.setProduct(adapter.getProduct(position));
                // Phone and customer ID start empty; the two icon callbacks route the tapped input
                // through setTargetInput and showInputPicker.
                dialog.setPhone(null);
                dialog.setCustomerId(null);
                dialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onOrderCreated(int transactionId) {
                        // A created order opens its transaction details and closes this list.
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onPhoneIconClick(TextInputEditText phoneInput) {
                        setTargetInput(phoneInput);
                        showInputPicker();
                    }

                    @Override
                    public void onError(String message) {
                        MessageUtil.showMessage(context, message, false);
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText customerId) {
                        setTargetInput(customerId);
                        showInputPicker();
                    }
                });
                dialog.show();
            }
        };
        adapter.setClickListener(clickListener);
        recyclerView.setAdapter(adapter);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View child = v.getChildAt(0);
                // Load the next page once scrolled to the bottom
                if (scrollY == child.getMeasuredHeight() - v.getMeasuredHeight()) {
                    // The total item count goes into firstVisibleItem, so the test below asks
                    // whether the last item is within visibleThreshold of the last visible
                    // position: 10 items with position 9 visible gives 10 <= 10.
                    firstVisibleItem = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // No page beyond pageCount is requested; currentPage is advanced before the
                    // call so that onError can roll it back.
                    if (currentPage < pageCount && !loading && firstVisibleItem <= lastVisibleItem + visibleThreshold) {
                        loading = true;
                        currentPage++;
                        ProgressBar pb = findViewById(R.id.progressBar);
                        pb.setVisibility(View.VISIBLE);
                        // The posted runnable runs after the spinner's visibility change is
                        // queued, so fullScroll brings the spinner into view.
                        pb.post(new Runnable() {
                            @Override
                            public void run() {
                                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                        loadNextPage();
                    }
                }
            }
        });
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem showItem, hideItem;
        // Menu items are added only when the session allows toggling; one of the two starts
        // hidden, according to the current setting.
        if (session.isImageToggleEnabled()) {
            showItem = menu.add(getString(R.string.show_images));
            showItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            hideItem = menu.add(getString(R.string.hide_images));
            hideItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            if (session.isShowImage()) showItem.setVisible(false);
            else hideItem.setVisible(false);
            showItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Persists the choice, rebuilds the grid with images, tells the adapter and
                    // swaps which item is visible; the hide item mirrors this with false.
                    session.setShowImage(true);
                    layoutManager = session.createLayoutManager(true);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(true);
                    hideItem.setVisible(true);
                    showItem.setVisible(false);
                    return true;
                }
            });
            hideItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    session.setShowImage(false);
                    layoutManager = session.createLayoutManager(false);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(false);
                    showItem.setVisible(true);
                    hideItem.setVisible(false);
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
