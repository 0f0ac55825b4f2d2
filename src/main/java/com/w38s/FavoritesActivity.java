/*
 * Shows the user's favorite vouchers. It keeps their ids in the local SQLite "favorites" table and
 * fetches their details from the API in pages of ten. onCreate checks the session, works out
 * pageCount from the row count, collects every id through loadFavoritesFromDatabase and then calls
 * loadNextPage for the first page. Reaching the bottom of the NestedScrollView asks for further
 * pages, guarded by the shared loading flag and page counter. A swipe removes a row from the
 * adapter at once but deletes it from the table only when the undo snackbar is dismissed, with
 * pendingVoucherId passing the id between the callbacks. Pull-to-refresh and delete-all both
 * restart the activity with an empty animation extra.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.adapters.HorizontalProductAdapter;
import com.blog.util.MessageUtil;
import com.blog.util.OrderDialog;
import com.blog.model.Session2;
import com.blog.model.Transaction;
import com.w38s.utils.ApiClient;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.MenuNavigator;
import com.w38s.utils.SwipeUtils;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends BaseActivity {
    ProgressBar progressBar;
    HorizontalProductAdapter adapter;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    SQLiteDatabase database;
    ApiClient apiClient;
    /**
     * Holds every favorite voucher id in table order; loadedVoucherIds holds only the ids
     * requested for the current page, and its last element marks where the next page starts.
     */
    ArrayList<Integer> voucherIds = new ArrayList<>();
    ArrayList<Integer> loadedVoucherIds = new ArrayList<>();
    Context context;
    Session2 session;
    BottomNavigationView bottomNavigation;
    String transitionType;
    /**
     * page starts at 1 because onCreate loads the first page itself; pageCount is set in onCreate;
     * pendingVoucherId is 0 when no swiped row is waiting to be deleted.
     */
    int pageSize = 10, page = 1, pageCount = 0, prefetchThreshold = 1, firstVisiblePosition = 0, lastVisiblePosition = 0, pendingVoucherId;
    /**
     * Set by the scroll listener before a request and cleared by both API callbacks, so only one
     * page request runs at a time.
     */
    boolean loading = false;

    private void setupSwipeToDelete() {
        // A drag flag of 0 turns off reordering (onMove also refuses it), and rows can be swiped
        // left or right.
        ItemTouchHelper.SimpleCallback mCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The position is captured before removal so the undo action can put the same
                // product back at the same index.
                int position = viewHolder.getAdapterPosition();
                final Transaction product = adapter.getProduct(position);
                adapter.removeProduct(position);
                Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.deleted_from_favorites, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Zeroing the pending id makes the later onDismissed skip the database
                        // delete, so undo only has to restore the adapter row.
                        pendingVoucherId = 0;
                        adapter.insertProduct(position, product);
                    }
                });
                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onShown(Snackbar sb) {
                        super.onShown(sb);
                        // The id to delete is recorded once the snackbar is on screen, and
                        // onDismissed reads it.
                        pendingVoucherId = product.getId();
                        // Slides the bottom navigation down by its own height so it does not cover
                        // the snackbar.
                        bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1.0f).setListener(null);
                    }

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        if (pendingVoucherId != 0) {
                            // The row is deleted only here, on dismissal, so an undo never has to
                            // restore database data; the id is concatenated into the where clause.
                            database.delete("favorites", "voucher_id=" + pendingVoucherId, null);
                            // Shows the empty view once the last favorite row is gone.
                            if (DatabaseUtils.queryNumEntries(database, "favorites") == 0)
                                findViewById(R.id.empty).setVisibility(View.VISIBLE);
                        }
                        // Brings the bottom navigation back whether the snackbar ended by undo,
                        // timeout or another cause.
                        bottomNavigation.animate().translationY(0).alpha(1.0f).setListener(null);
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints the danger colour and a delete icon behind the row as it is swiped,
                // before the default drawing moves the row itself.
                new SwipeUtils.SwipeActionDrawer(context, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive).addBackgroundColor(ContextCompat.getColor(context, R.color.danger)).addActionIcon(R.drawable.ic_delete_forever_white_24dp).create().decorate();
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        new ItemTouchHelper(mCallback).attachToRecyclerView(recyclerView);
    }

    private void showDeleteAllDialog() {
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_all)
                .setMessage(getString(R.string.clear_favorite_message))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null where clause deletes every row in the favorites table.
                        database.delete("favorites", null, null);
                        Toaster.make(context, getString(R.string.favorites_deleted_all), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                        // Relaunches with the same intent; the empty animation value matches
                        // neither "right" nor "left", so no custom transition runs, and the new
                        // instance starts with the empty list.
                        startActivity(getIntent().putExtra("animation", ""));
                        finish();
                    }
                })
                .show();
    }

    private void loadFavoritesFromDatabase() {
        // Rows come ordered by last_order ascending, then by id descending, and that order fixes
        // which ids land on which page.
        Cursor cursor = database.rawQuery("select * from favorites order by last_order, id desc", null);
        int count = cursor.getCount();
        cursor.moveToFirst();
        // Loops over the row count rather than checking moveToNext, so an empty table adds nothing
        // and leaves voucherIds empty.
        for (int i = 0; i < count; i++) {
            voucherIds.add(cursor.getInt(cursor.getColumnIndex("voucher_id")));
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Builds one page of up to pageSize ids and requests their details. For example, with 23 ids
     * the first call takes indexes 0 to 9, the second finds the last loaded id at index 9 and
     * takes 10 to 19, and the third takes 20 to 22.
     */
    private void loadNextPage() {
        // With no favorites there is no request, so the shimmer is not stopped here and the
        // loading flag is not touched.
        if (voucherIds.size() == 0) return;
        int startIndex = 0;
        // Continue after the last voucher id of the previous page
        if (loadedVoucherIds.size() != 0) {
            // indexOf finds the first occurrence, so the next page starts after the first match of
            // the previous page's last id.
            startIndex = voucherIds.indexOf(loadedVoucherIds.get(loadedVoucherIds.size() - 1)) + 1;
            loadedVoucherIds.clear();
        }
        int endIndex = startIndex;
        int voucherIdsSize = voucherIds.size();
        StringBuilder ids = new StringBuilder();
        // The upper bound is startIndex plus pageSize, and the size check skips indexes past the
        // end of the list, so a short last page simply adds fewer ids.
        for (int i = startIndex; i < pageSize + endIndex; i++) {
            if (voucherIdsSize > i) {
                if (loadedVoucherIds.size() < pageSize) {
                    loadedVoucherIds.add(voucherIds.get(i));
                    // Each id is preceded by a comma, so three ids give a string such as
                    // ",5,9,12".
                    ids.append(",").append(voucherIds.get(i));
                } else {
                    break;
                }
            }
        }
        Map<String, String> params = session.getBaseParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // The shimmer placeholder is used only for the first page; later pages show the
                // progress bar instead.
                if (page == 1) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
                MessageUtil.showMessage(context, message, false);
                // Clears the loading flag so a later scroll can try again, then restores the
                // bottom navigation and hides the progress bar.
                loading = false;
                bottomNavigation.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                if (page == 1) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray jsonArray = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptions = new HashMap<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                // A result whose id is not among the ids requested for this page
                                // has its favorites row deleted.
                                if (!loadedVoucherIds.contains(json.getInt("id")))
                                    database.delete("favorites", "voucher_id=" + json.getInt("id"), null);
                                // Descriptions are gathered by id string and saved to the session
                                // in one call after the loop.
                                if (json.has("description"))
                                    descriptions.put(String.valueOf(json.getInt("id")), json.getString("description"));
                                Transaction product = new Transaction();
                                product.setId(json.getInt("id"));
                                product.setCode(json.getString("code"));
                                product.setName(json.getString("name"));
                                product.setImageThumbnail(json.getString("image_thumbnail"));
                                product.setPrice(json.getInt("price"));
                                product.setPriceStr(json.getString("price_str"));
                                product.setShipping(json.getInt("shipping"));
                                product.setWeight(json.getInt("weight"));
                                product.setMinQty(json.getInt("min_qty"));
                                product.setMaxQty(json.getInt("max_qty"));
                                product.setProductId(json.getString("product_id"));
                                product.setProviderId(json.getJSONObject("provider").getInt("id"));
                                product.setProviderName(json.getJSONObject("provider").getString("name"));
                                // Products are appended in the order the server returns them, not
                                // in the table order.
                                adapter.addProduct(product);
                            }
                            if (descriptions.size() > 0)
                                session.saveProductDescriptions(descriptions);
                        } else {
                            MessageUtil.showMessage(context, jsonObject.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        MessageUtil.showMessage(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
                // Runs after a success, an error reply or a JSON parse failure alike, so the
                // loading flag is cleared after every response.
                loading = false;
                bottomNavigation.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void menuClickListener(MenuItem item) {
        int itemId = item.getItemId();
        // Selecting the favorites item does nothing since this screen is already showing; the
        // other items go through MenuNavigator.
        if (itemId != R.id.navb_favorite) {
            MenuNavigator.navigate(context, item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the entry animation: a screen opened with "right" leaves with the
        // left animations, and the reverse holds too.
        if (transitionType.equals("right")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else if (transitionType.equals("left")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);
        context = this;
        session = Session2.getInstance(this);
        // Without a token or user id the screen closes and opens login; the return skips all
        // setup, so the other fields stay unset.
        if (session.getToken().isEmpty() || session.getUserId().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        apiClient = new ApiClient(this);

        transitionType = getIntent().getStringExtra("animation");
        // Defaults to "none" so the equals checks here and in onBackPressed never run on null.
        if (transitionType == null) transitionType = "none";
        if (transitionType.equals("right")) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } else if (transitionType.equals("left")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }

        setupToolbar(findViewById(R.id.toolbar));

        database = new DatabaseHelper(context).getReadableDatabase();
        long favoriteCount = DatabaseUtils.queryNumEntries(database, "favorites");
        // Rounds up, so 23 favorites give 3 pages and 0 favorites give 0 pages.
        pageCount = (int) Math.ceil((double) favoriteCount / pageSize);
        // With no favorites the list is hidden and the empty view shown; loadNextPage later
        // returns early because voucherIds is empty.
        if (favoriteCount == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            findViewById(R.id.nestedScrollView).setVisibility(View.GONE);
        }

        bottomNavigation = findViewById(R.id.navigation_bottom);
        Menu menu = bottomNavigation.getMenu();
        MenuItem menuItem = menu.findItem(R.id.navb_favorite);
        menuItem.setChecked(true);
        // Applies bold titles to every top-level item and to each item of any submenu.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyBoldTitle(subMenuItem);
                }
            }
            applyBoldTitle(item);
        }

        progressBar = findViewById(R.id.progressBar);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh relaunches the activity instead of reloading in place, which resets
                // page, both id lists and the adapter.
                startActivity(getIntent().putExtra("animation", ""));
                finish();
            }
        });

        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);

        recyclerView = findViewById(R.id.recyclerView);
        // The layout manager depends on the image setting and is replaced when images are toggled
        // in the options menu.
        layoutManager = session.createLayoutManager(session.isShowImage());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new HorizontalProductAdapter(context);
        adapter.setClickListener(new HorizontalProductAdapter.HorizontalProductClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getProduct(position));
                startActivity(intent);
            }

            @Override
            public void onOrderClick(int position) {
                // The dialog starts with no phone or customer id; a created order opens its
                // transaction details and closes this screen.
                OrderDialog orderDialog = new OrderDialog(FavoritesActivity.this);
                orderDialog.setProduct(adapter.getProduct(position));
                orderDialog.setPhone(null);
                orderDialog.setCustomerId(null);
                orderDialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onOrderCreated(int id) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(String message) {
                        MessageUtil.showMessage(context, message, false);
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText customerIdEditText) {
                        // Both icon clicks name their field as the picker's target and open the picker.
                        setTargetInput(customerIdEditText);
                        showInputPicker();
                    }

                    @Override
                    public void onPhoneIconClick(TextInputEditText phoneEditText) {
                        setTargetInput(phoneEditText);
                        showInputPicker();
                    }
                });
                orderDialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
        setupSwipeToDelete();

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Fires only when scrolled fully to the bottom, that is when scrollY equals the
                // content height minus the viewport height.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    // Despite its name, this field receives the total item count, which is
                    // compared with the last visible position.
                    firstVisiblePosition = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // With 10 items and the last visible position at 9, 10 <= 9 + 1 holds, so page
                    // 2 is requested if pageCount is above 1 and no request is in flight.
                    if (page < pageCount && !loading && firstVisiblePosition <= lastVisiblePosition + prefetchThreshold) {
                        loading = true;
                        // page is increased before the request, and the error callback does not
                        // lower it.
                        page++;
                        loadNextPage();
                        progressBar.setVisibility(View.VISIBLE);
                        bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1.0f).setListener(null);
                    }
                }
            }
        });

        // The ids must be read from the table first, because loadNextPage slices its page out of
        // voucherIds.
        loadFavoritesFromDatabase();
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both toggle items are added, and the one matching the current setting is hidden so only
        // the opposite action is offered.
        if (session.isImageToggleEnabled()) {
            final MenuItem showImagesItem = menu.add(getString(R.string.show_images));
            showImagesItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            final MenuItem hideImagesItem = menu.add(getString(R.string.hide_images));
            hideImagesItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            showImagesItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showImagesItem.setVisible(false);
                    hideImagesItem.setVisible(true);
                    session.setShowImage(true);
                    Toaster.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, Toaster.INFO).show();
                    // Replacing the field too keeps the scroll listener reading the layout manager
                    // that is actually attached.
                    layoutManager = session.createLayoutManager(true);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(true);
                    return true;
                }
            });
            hideImagesItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    hideImagesItem.setVisible(false);
                    showImagesItem.setVisible(true);
                    session.setShowImage(false);
                    Toaster.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, Toaster.INFO).show();
                    layoutManager = session.createLayoutManager(false);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(false);
                    return true;
                }
            });
            if (session.isShowImage()) showImagesItem.setVisible(false);
            else hideImagesItem.setVisible(false);
        }
        // Delete-all is always added, whether or not the image toggle is enabled.
        menu.add(getString(R.string.delete_all)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showDeleteAllDialog();
                return true;
            }
        });
        return true;
    }
}
