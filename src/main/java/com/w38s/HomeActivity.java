/*
 * Builds the home screen: a navigation drawer, bottom and top navigation bars, and a scrolling
 * column of sections (banner carousels, category grids, product lists and embedded web pages)
 * described by a JSON page layout held in the session. onCreate reads display settings from the
 * session and sends one API request for the account, drawer menu, unread notification count and
 * payment methods. It then waits until the top navigation card has a width, which caps banner
 * sizes, before addSections builds each section in order. Each product section sends its own
 * request for up to ten items by id and shows a shimmer placeholder until the reply arrives. The
 * list and grid widths are stored in shared fields, so the first section to be laid out sets them
 * for the rest. Taps on categories, products, banners and menu entries open other activities,
 * order dialogs or session.openUrl.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.adapters.CategoryAdapter;
import com.w38s.adapters.CategoryGridAdapter;
import com.w38s.adapters.HorizontalProductAdapter;
import com.w38s.adapters.ProductAdapter;
import com.blog.util.MessageUtil;
import com.blog.util.OrderDialog;
import com.blog.model.Category;
import com.blog.model.KeyValuePair;
import com.blog.model.Location2;
import com.blog.model.Session2;
import com.blog.model.Transaction;
import com.w38s.utils.ApiClient;
import com.w38s.utils.IconProvider;
import com.w38s.utils.JsBridge;
import com.w38s.utils.MenuNavigator;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the drawer's item listener in onCreate. Most fields are assigned in onCreate and
 * read later by section builders, which run only after the first layout pass.
 */
public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set by the first back press while the drawer is closed and cleared 2000 ms later. A second
     * press while it is set exits the app.
     */
    boolean exitPending = false;
    /**
     * Points at this activity. It is assigned in onCreate before any listener that reads it can
     * fire.
     */
    Context context;
    Session2 session;
    /**
     * Created in onCreate before the first request. Product sections reuse it for their own
     * voucher requests.
     */
    ApiClient apiClient;

    /**
     * Pixel widths measured once, from the first product section's frame and shimmer. Zero means
     * not yet measured, and every later section reuses the stored value.
     */
    int gridWidth, listWidth;
    /**
     * Width of the top navigation card, stored just before the sections are built. Wider banners
     * are scaled down to it.
     */
    long bannerMaxWidth;

    /**
     * navigationMenu is the drawer menu that server entries are added to. topNavMenu holds the
     * balance item and the navt_hidden item that keeps the check.
     */
    Menu navigationMenu, topNavMenu;

    TextView navHeaderName, navHeaderEmail;
    /**
     * animation comes from the starting intent and defaults to none. categoryLayout is read once
     * from the session and, together with showImages, decides which measured width product items
     * get.
     */
    String animation, categoryLayout;

    /**
     * Category list stored in the session. It is shown by category sections whose JSON has no
     * contents of their own.
     */
    ArrayList<Location2> categories;
    /**
     * showImages is read once in onCreate. showImageToggle decides whether each product section
     * wires its image toggle button or hides it.
     */
    boolean showImages, showImageToggle;

    /**
     * Returns a category grid section for Location2 entries, four per row. max_visible and
     * circle_icon go to CategoryGridAdapter, and its show-all callback opens the full list in a
     * bottom sheet. An empty title hides both the title row and the divider.
     */
    private View buildCategoryView(String title, ArrayList<Location2> categories, int max_visible, boolean circle_icon) {
        View view = View.inflate(context, R.layout.home_category_content, null);
        if (title.isEmpty()) {
            ((LinearLayout) view.findViewById(R.id.title).getParent()).setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(title);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        CategoryGridAdapter categoryGridAdapter = new CategoryGridAdapter(categories, max_visible, circle_icon);
        // Each section gets its own listener. Item taps open the order screen, and the show-all
        // entry opens the bottom sheet with this section's title and list.
        categoryGridAdapter.setClickListener(new CategoryGridAdapter.CategoryGridClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions index the same list that was given to the adapter. The tapped entry's
                // city is sent to OrderActivity as the key extra.
                Location2 location = categories.get(position);
                Intent intent = new Intent(context, OrderActivity.class);
                intent.putExtra("key", location.getCity());
                context.startActivity(intent);
            }

            @Override
            public void onShowAllClick(int position) {
                showAllCategories(title, categories, circle_icon);
            }
        });
        // Four columns, the same span used by the full list in showAllCategories.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(categoryGridAdapter);
        return view;
    }

    /**
     * Returns a horizontally scrolling product section for the given voucher ids. It starts with a
     * shimmer placeholder, requests the first ten ids and fills a ProductAdapter once the reply is
     * parsed. Item widths come from the two layout listeners that measure the section.
     */
    private View buildProductView(final String title, final List<Integer> product) {
        final View view = View.inflate(context, R.layout.home_product_content_horizontal, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Horizontal list that is not reversed, so items run in the order the reply lists them.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ShimmerFrameLayout shimmer = view.findViewById(R.id.shimmer);
        final FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
        final ProductAdapter productAdapter = new ProductAdapter(context);
        // The adapter gets the full id count and a ten-item cap, while the request below asks only
        // for the first ten ids.
        productAdapter.setTotalCount(product.size());
        productAdapter.setMaxItems(10);

        // Measures the list width from the shimmer. A zero width means layout has not happened
        // yet, so the listener stays registered for the next pass instead of removing itself.
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The first section whose shimmer reports a width records listWidth. Later
                // sections take the else branch and reuse that value without measuring.
                if (listWidth == 0) {
                    if (shimmer.getWidth() == 0) {
                        return;
                    }
                    listWidth = shimmer.getWidth();
                    // The listener removes itself once it has a usable width, so later layout
                    // passes cannot reset item widths.
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // In grid mode with images shown, the frame listener below supplies the width
                    // instead, so the list width is not applied.
                    if (categoryLayout.equals("grid") && showImages) {
                        return;
                    }
                    productAdapter.setItemWidth(listWidth);
                    // If the reply has not been parsed yet there is nothing to redraw. Items added
                    // later are bound with the width already set.
                    if (productAdapter.getItemCount() == 0) {
                        return;
                    }
                } else {
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (categoryLayout.equals("grid") && showImages) {
                        return;
                    }
                    productAdapter.setItemWidth(listWidth);
                    if (productAdapter.getItemCount() == 0) {
                        return;
                    }
                }
                // Redraws the items already added so they pick up the new width.
                productAdapter.notifyDataSetChanged();
            }
        });

        // Same pattern for the grid width, measured from the section's frame layout instead of the
        // shimmer.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (gridWidth == 0) {
                    if (frameLayout.getWidth() == 0) {
                        return;
                    }
                    // gridWidth is stored even when it is not applied, so the image toggle below
                    // can switch to it later.
                    gridWidth = frameLayout.getWidth();
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The grid width is applied to the adapter only when the layout is "grid" and
                    // showImages is true. In every other case the list width set by the shimmer
                    // listener is used.
                    if (!categoryLayout.equals("grid")) {
                        return;
                    }
                    if (!showImages) {
                        return;
                    }
                    productAdapter.setItemWidth(gridWidth);
                    if (productAdapter.getItemCount() == 0) {
                        return;
                    }
                } else {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!categoryLayout.equals("grid")) {
                        return;
                    }
                    if (!showImages) {
                        return;
                    }
                    productAdapter.setItemWidth(gridWidth);
                    if (productAdapter.getItemCount() == 0) {
                        return;
                    }
                }
                productAdapter.notifyDataSetChanged();
            }
        });

        // onMoreClick passes the whole id list in its toString form, for example [3, 7, 12], not
        // only the ten ids that were fetched.
        productAdapter.setClickListener(new ProductAdapter.ProductClickListener() {
            @Override
            public void onMoreClick(int position) {
                Intent intent = new Intent(context, ProductChoicesActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("product", product.toString());
                startActivity(intent);
            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                // The tapped item is handed to the details screen as the productModel extra.
                intent.putExtra("productModel", productAdapter.getItem(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                // Opens an order dialog for the tapped item with an empty phone and customer id. A
                // created order opens its transaction details and finishes HomeActivity, so back
                // does not return here.
                final OrderDialog orderDialog = new OrderDialog(HomeActivity.this);
                orderDialog.setProduct(productAdapter.getItem(position));
                orderDialog.setPhone(null);
                orderDialog.setCustomerId(null);
                orderDialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onOrderCreated(int transactionId) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        // The tapped field is recorded with setTargetInput before showInputPicker
                        // runs. The customer-id icon uses the same two calls in the same order.
                        setTargetInput(editText);
                        showInputPicker();
                    }

                    @Override
                    public void onError(String error) {
                        MessageUtil.showMessage(context, error, false);
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText editText) {
                        setTargetInput(editText);
                        showInputPicker();
                    }
                });

                orderDialog.show();
            }
        });
        // The adapter is attached while still empty. The reply handler below adds items to it.
        recyclerView.setAdapter(productAdapter);
        // When the toggle is enabled, the button flips the image setting stored in the session and
        // resizes items. Otherwise the button is hidden.
        if (showImageToggle) {
            view.findViewById(R.id.showHideImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // Taps are ignored until both widths have been measured, because a zero width
                    // would otherwise reach the adapter.
                    if (gridWidth == 0 || listWidth == 0) {
                        return;
                    }
                    if (session.isShowImage()) {
                        session.setShowImage(false);
                        productAdapter.setItemWidth(listWidth);
                        productAdapter.setShowImages(false);
                        Toaster.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, Toaster.INFO).show();
                    } else {
                        session.setShowImage(true);
                        // Turning images back on uses the grid width only when the session layout
                        // is grid. A list layout keeps listWidth.
                        productAdapter.setItemWidth(session.getCategoryLayout().equals("grid") ? gridWidth : listWidth);
                        productAdapter.setShowImages(true);
                        Toaster.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, Toaster.INFO).show();
                    }
                }
            });
        } else {
            view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }

        // Joins at most the first ten ids, each preceded by a comma. For example, ids 5, 8 and 9
        // give ",5,8,9", and an empty list gives an empty string.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < product.size(); i++) {
            if (i < 10) {
                ids.append(",").append(product.get(i));
            }
        }

        Map<String, String> params = session.getBaseParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        // The reply must report success both at the top level and inside vouchers_by_id.
        // Otherwise, and on a parse error or a request error, the whole section is hidden.
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final String result) {
                // The shimmer stays for another 400 ms after the reply arrives, and then the list
                // replaces it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setVisibility(View.VISIBLE);
                        shimmer.stopShimmer();
                        shimmer.setVisibility(View.GONE);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(result);
                            if (jsonObject.getBoolean("success")) {
                                if (jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                                    JSONArray productArray = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");

                                    Map<String, String> productDescription = new HashMap<>();
                                    for (int i = 0; i < productArray.length(); i++) {
                                        JSONObject objectProduct = productArray.getJSONObject(i);

                                        // Descriptions are collected by id as a string, so id 42
                                        // maps to "42". They are saved to the session in one call
                                        // after the loop.
                                        if (objectProduct.has("description")) {
                                            productDescription.put(String.valueOf(objectProduct.getInt("id")), objectProduct.getString("description"));
                                        }

                                        // Every listed field is required. A missing field throws
                                        // JSONException, which hides the section even though
                                        // earlier items were already added to the adapter.
                                        Transaction transaction = new Transaction();
                                        transaction.setId(objectProduct.getInt("id"));
                                        transaction.setCode(objectProduct.getString("code"));
                                        transaction.setName(objectProduct.getString("name"));
                                        transaction.setImageThumbnail(objectProduct.getString("image_thumbnail"));
                                        transaction.setPrice(objectProduct.getInt("price"));
                                        transaction.setPriceStr(objectProduct.getString("price_str"));
                                        transaction.setShipping(objectProduct.getInt("shipping"));
                                        transaction.setWeight(objectProduct.getInt("weight"));
                                        transaction.setMinQty(objectProduct.getInt("min_qty"));
                                        transaction.setMaxQty(objectProduct.getInt("max_qty"));
                                        transaction.setProductId(objectProduct.getString("product_id"));
                                        transaction.setProviderId(objectProduct.getJSONObject("provider").getInt("id"));
                                        transaction.setProviderName(objectProduct.getJSONObject("provider").getString("name"));
                                        productAdapter.addItem(transaction);
                                    }

                                    // Nothing is saved when no item had a description.
                                    if (productDescription.size() > 0) {
                                        session.saveProductDescriptions(productDescription);
                                    }
                                } else {
                                    // A failed vouchers_by_id result hides only this section;
                                    // other sections are unaffected.
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                view.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }, 400);
            }

            @Override
            public void onError(String error) {
                // The shimmer stops but the list is never shown, so the section disappears.
                shimmer.stopShimmer();
                view.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * Returns a banner carousel where each pair's key is the image URL and its value is the link
     * opened on tap. Missing config keys are written into the given config object before it is
     * read, so the caller's JSONObject is changed.
     */
    private View buildBannerView(ArrayList<KeyValuePair> keyValuePairs, JSONObject config) throws JSONException {
        if (!config.has("offset_type")) {
            config.put("offset_type", "left");
        }
        if (!config.has("scale_on_scroll")) {
            config.put("scale_on_scroll", false);
        }
        if (!config.has("auto_play")) {
            config.put("auto_play", false);
        }
        if (!config.has("hide_indicator")) {
            config.put("hide_indicator", true);
        }
        if (!config.has("current_item")) {
            config.put("current_item", 0);
        }
        if (!config.has("width")) {
            config.put("width", 280);
        }
        if (!config.has("height")) {
            config.put("height", 120);
        }
        // Sizes are in dp: at a density of 2.75 the default width of 280 becomes 770 pixels.
        float density = this.getResources().getDisplayMetrics().density;
        int width = (int) (config.getInt("width") * density);
        int height = (int) (config.getInt("height") * density);
        final boolean scaleOnScroll = config.getBoolean("scale_on_scroll");
        // scale_on_scroll forces centred items. Otherwise only offset_type left gives START, and
        // any other value is centred.
        final OffsetType offsetType = scaleOnScroll ? OffsetType.CENTER :
                config.getString("offset_type").equals("left") ? OffsetType.START : OffsetType.CENTER;
        View view = View.inflate(context, R.layout.home_banner_content, null);
        CarouselView carouselView = view.findViewById(R.id.carouselView);
        // Shrink the banner to the available width, keeping its aspect ratio
        if (width > bannerMaxWidth) {
            // The ratio is rounded to two places before the height is derived. For example, 770 by
            // 330 pixels in a 700-pixel card gives a ratio of 2.33 and a height of 300.
            double aspectRatio = new BigDecimal(String.valueOf((double) ((float) width / height))).setScale(2, RoundingMode.HALF_UP).doubleValue();
            width = (int) bannerMaxWidth;
            height = (int) (bannerMaxWidth / aspectRatio);
        }
        // Copied into final locals so the bind callback uses the scaled sizes.
        final int itemWidth = width;
        final int itemHeight = height;
        // One page per pair. The carousel calls onBindView for each position.
        carouselView.setSize(keyValuePairs.size());
        carouselView.setResource(R.layout.center_carousel_item);
        carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
        carouselView.setCarouselOffset(offsetType);
        carouselView.setSpacing(0);
        carouselView.setAutoPlay(config.getBoolean("auto_play"));
        carouselView.hideIndicator(config.getBoolean("hide_indicator"));
        carouselView.enableSnapping(true);
        carouselView.setScaleOnScroll(scaleOnScroll);
        carouselView.setCarouselViewListener(new CarouselViewListener() {
            @Override
            public void onBindView(View view, final int position) {
                MaterialCardView materialCardView = view.findViewById(R.id.materialCardView);
                ImageView imageView = view.findViewById(R.id.imageView);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) materialCardView.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                if (scaleOnScroll) {
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                } else if (offsetType == OffsetType.START) {
                    // In START mode the first item's left margin and the last item's right margin
                    // are doubled. For example, an 8-pixel start margin becomes 16 on the first
                    // banner only.
                    params.leftMargin = position == 0 ? params.getMarginStart() * 2 : params.getMarginStart();
                    params.rightMargin = position == keyValuePairs.size() - 1 ? params.getMarginEnd() * 2 : params.getMarginEnd();
                }
                // A failed load shows image_broken in place of the banner.
                RequestCreator requestCreator = Picasso.get().load(keyValuePairs.get(position).getKey());
                requestCreator.error(R.drawable.image_broken);
                requestCreator.into(imageView);

                // An empty link leaves the card without a click action. The listener is cleared
                // explicitly so a card bound earlier with a link does not keep it.
                if (!keyValuePairs.get(position).getValue().isEmpty()) {
                    materialCardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            session.openUrl(keyValuePairs.get(position).getValue());
                        }
                    });
                } else {
                    materialCardView.setOnClickListener(null);
                }
            }
        });
        carouselView.show();
        // current_item counts from one. A value of 3 selects index 2, and 0 or any negative value
        // selects the first banner.
        carouselView.setCurrentItem(config.getInt("current_item") > 0 ? config.getInt("current_item") - 1 : 0);
        return view;
    }

    /**
     * Builds one view per entry of the page JSON, in order, and appends each one to mainLayout.
     * Unknown ids, and banner or product entries with empty data, are skipped. A JSONException
     * from any entry stops the loop and keeps the sections already added.
     */
    private void addSections(LinearLayout mainLayout, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject objectSection = jsonArray.getJSONObject(i);
            View view;

            switch (objectSection.getString("id")) {
                case "banner":
                    // Each banner needs image and url strings. An empty url gives a card without a
                    // click action.
                    JSONArray arrayBanner = objectSection.getJSONArray("data");
                    if (arrayBanner.length() <= 0) {
                        continue;
                    }
                    ArrayList<KeyValuePair> keyValuePairs = new ArrayList<>();
                    for (int j = 0; j < arrayBanner.length(); j++) {
                        KeyValuePair keyValuePair = new KeyValuePair();
                        keyValuePair.setKey(arrayBanner.getJSONObject(j).getString("image"));
                        keyValuePair.setValue(arrayBanner.getJSONObject(j).getString("url"));
                        keyValuePairs.add(keyValuePair);
                    }
                    // Without config, the banner uses the defaults that buildBannerView fills in.
                    JSONObject config = objectSection.has("config") ? objectSection.getJSONObject("config") : new JSONObject();
                    view = buildBannerView(keyValuePairs, config);
                    break;
                case "category":
                    // A missing title falls back to the category string resource. An empty title
                    // hides the header.
                    String title = objectSection.has("title") ? objectSection.getString("title") : getString(R.string.category);
                    int max_visible = 0;
                    boolean circle_icon = true;
                    // get throws when data is absent, so every category entry needs a data key. A
                    // value that is not an object keeps max_visible at 0 and circle icons on.
                    if (objectSection.get("data") instanceof JSONObject) {
                        JSONObject objectData = objectSection.getJSONObject("data");
                        max_visible = objectData.getInt("max_visible");
                        circle_icon = objectData.getBoolean("circle_icon");
                    }

                    // Non-empty contents become a Category tree with nested sub_category lists.
                    // Otherwise the section shows the categories stored in the session.
                    if (objectSection.has("contents") && objectSection.getJSONArray("contents").length() > 0) {
                        ArrayList<Category> categoryArrayList = new ArrayList<>();
                        JSONArray contentsCategory = objectSection.getJSONArray("contents");
                        for (int j = 0; j < contentsCategory.length(); j++) {
                            JSONObject objectContent = contentsCategory.getJSONObject(j);
                            Category category = new Category();
                            category.setId(objectContent.getString("id"));
                            category.setTitle(objectContent.getString("title"));
                            category.setIcon(objectContent.getString("icon"));
                            category.setLink(objectContent.getString("link"));
                            if (objectContent.has("sub_category")) {
                                category.setSubCategories(parseCategories(objectContent.getJSONArray("sub_category")));
                            }
                            categoryArrayList.add(category);
                        }
                        view = buildSubcategoryView(title, categoryArrayList, max_visible, circle_icon);
                    } else {
                        view = buildCategoryView(title, categories, max_visible, circle_icon);
                    }
                    break;
                case "product":
                    JSONArray arrayProduct = objectSection.getJSONArray("data");
                    if (arrayProduct.length() <= 0) {
                        continue;
                    }
                    List<Integer> product = new ArrayList<>();
                    for (int j = 0; j < arrayProduct.length(); j++) {
                        // Ids keep their JSON order. Adding at index j appends, because j always
                        // equals the current size.
                        product.add(j, arrayProduct.getInt(j));
                    }
                    // Only the orientation value horizontal gives the scrolling list. Any other
                    // value gives the section built by buildProductGridView.
                    boolean isList = objectSection.getString("orientation").equals("horizontal");
                    String textTitle = objectSection.getString("title");
                    view = isList ? buildProductView(textTitle, product) : buildProductGridView(textTitle, product);
                    break;
                case "webview":
                    // data is the page address that buildWebView passes through session.getFullUrl
                    // and toAutoLoginUrl.
                    view = buildWebView(objectSection.getString("data"));
                    break;
                default:
                    continue;
            }

            mainLayout.addView(view);
        }
    }

    /**
     * Shows every category in a bottom sheet with the same four-column grid, passing 0 in place of
     * the section's max_visible.
     */
    private void showAllCategories(String title, final ArrayList<Location2> categories, boolean circle_icon) {
        final View view = View.inflate(context, R.layout.home_all_category_dialog, null);
        if (!title.isEmpty()) {
            ((TextView) view.findViewById(R.id.title)).setText(title);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final CategoryGridAdapter adapter = new CategoryGridAdapter(categories, 0, circle_icon);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        // Peek height, click handling and the close button are set once the sheet is shown, when
        // the inflated view has a measured height.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                // design_bottom_sheet is the container BottomSheetDialog places content in. When
                // it is not found, the peek height is left unchanged.
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    // Setting the peek height to the content height makes the sheet open at the
                    // full height of its content.
                    bottomSheetBehavior.setPeekHeight(view.getHeight());
                }
                adapter.setClickListener(new CategoryGridAdapter.CategoryGridClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The sheet closes before the order screen starts. The entry is looked up
                        // in the same list the adapter shows.
                        dialog.dismiss();
                        Location2 location = categories.get(position);
                        Intent intent = new Intent(context, OrderActivity.class);
                        intent.putExtra("key", location.getCity());
                        context.startActivity(intent);
                    }

                    @Override
                    public void onShowAllClick(int position) {
                    }
                });
                view.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Returns a section holding a WebView for pageUrl, loaded through the session's auto-login URL
     * with JavaScript and the JsBridge interface enabled. Links followed from the page open
     * through session.openUrl instead of inside the section.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private View buildWebView(final String pageUrl) {
        final View contentView = View.inflate(context, R.layout.home_webview_content, null);
        WebView webView = contentView.findViewById(R.id.webView);
        final ProgressBar progressBar = contentView.findViewById(R.id.progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The login is given only to the shop's own host.
                if (host != null && host.equalsIgnoreCase(Uri.parse(session.getFullUrl("/")).getHost())) {
                    handler.proceed(session.getAuthUsername(), session.getAuthPassword());
                } else {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both URLs get a trailing slash and the comparison ignores case. For example, a
                // full URL ending in /info and a link ending in /Info/ count as the same page, so
                // that page stays in the WebView.
                String baseUrl = session.getFullUrl(pageUrl).toLowerCase();
                if (!baseUrl.endsWith("/")) {
                    baseUrl += "/";
                }
                if (!url.endsWith("/")) {
                    url += "/";
                }
                if (url.toLowerCase().equals(baseUrl)) {
                    return false;
                }
                // Returning true stops the WebView from loading the link itself.
                session.openUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            // A resource or HTTP error of the page itself hides the whole web section; errors from
            // sub-resources on the page don't.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    contentView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame()) {
                    contentView.setVisibility(View.GONE);
                }
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The user agent string is replaced entirely, not extended, so pages see only the word
        // WebView.
        settings.setUserAgentString("WebView");
        // Page scripts can call the JsBridge methods through a global object named w38s.
        webView.addJavascriptInterface(new JsBridge(this), "w38s");
        // Cached copies are used whenever present, even if expired, and the network is used only
        // when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setSaveFormData(true);
        // Loads the auto-login form of the URL, while the override above compares links against
        // the plain full URL.
        webView.loadUrl(session.toAutoLoginUrl(pageUrl));
        return contentView;
    }

    /**
     * Recursively turns a JSON array into Category objects, nesting sub_category arrays to any
     * depth. Each entry needs id, title, icon and link strings; otherwise a JSONException
     * propagates up to addSections.
     */
    private ArrayList<Category> parseCategories(JSONArray jsonArray) throws JSONException {
        ArrayList<Category> categories = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject objectContent = jsonArray.getJSONObject(i);
            Category category = new Category();
            category.setId(objectContent.getString("id"));
            category.setTitle(objectContent.getString("title"));
            category.setIcon(objectContent.getString("icon"));
            category.setLink(objectContent.getString("link"));
            if (objectContent.has("sub_category")) {
                category.setSubCategories(parseCategories(objectContent.getJSONArray("sub_category")));
            }
            categories.add(category);
        }
        return categories;
    }

    /**
     * Returns a grid section for Category entries, four per row, with the same title handling as
     * buildCategoryView. A tap opens SubcategoryActivity when the entry has children,
     * OrderActivity when it has no link, and the link's full URL otherwise.
     */
    private View buildSubcategoryView(final String title, final ArrayList<Category> categories, int max_visible, final boolean circle_icon) {
        View view = View.inflate(context, R.layout.home_category_content, null);
        if (title.isEmpty()) {
            ((LinearLayout) view.findViewById(R.id.title).getParent()).setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(title);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final CategoryAdapter categoryAdapter = new CategoryAdapter(categories, max_visible, circle_icon, false);
        categoryAdapter.setClickListener(new CategoryAdapter.CategoryClickListener() {
            @Override
            public void onItemClick(int position) {
                Category category = categories.get(position);
                // Children take priority over link and id. An entry with sub-categories always
                // opens SubcategoryActivity with them and the left slide animation.
                if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {
                    Intent intent = new Intent(context, SubcategoryActivity.class);
                    intent.putExtra("title", category.getTitle());
                    intent.putExtra("categories", category.getSubCategories());
                    intent.putExtra("circle_icon", circle_icon);
                    intent.putExtra("animation", "left");
                    HomeActivity.this.startActivity(intent);
                } else if (category.getLink().isEmpty()) {
                    Intent intent = new Intent(context, OrderActivity.class);
                    // An id with a slash carries a provider: abc/3 sends key abc and provider_id
                    // 3. Only the first two parts are read, and a non-numeric second part makes
                    // parseInt throw NumberFormatException.
                    if (category.getId().contains("/")) {
                        String[] split = category.getId().split("/");
                        intent.putExtra("key", split[0]);
                        intent.putExtra("provider_id", Integer.parseInt(split[1]));
                    } else {
                        intent.putExtra("key", category.getId());
                    }
                    context.startActivity(intent);
                } else {
                    session.openUrl(session.getFullUrl(category.getLink()));
                }
            }

            @Override
            public void onShowAllClick(int position) {
                showAllSubcategories(title, categories, circle_icon);
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(categoryAdapter);
        return view;
    }

    /**
     * Returns a product section laid out by the session's layout manager for the current image
     * setting. A HorizontalProductAdapter is filled from the same voucher request as in
     * buildProductView, but without the 400 ms delay.
     */
    private View buildProductGridView(String title, final List<Integer> product) {
        final View view = View.inflate(context, R.layout.home_product_content, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(session.createLayoutManager(session.isShowImage()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ShimmerFrameLayout shimmer = view.findViewById(R.id.shimmer);
        final HorizontalProductAdapter horizontalProductAdapter = new HorizontalProductAdapter(context);
        horizontalProductAdapter.setClickListener(new HorizontalProductAdapter.HorizontalProductClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", horizontalProductAdapter.getProduct(position));
                HomeActivity.this.startActivity(intent);
            }

            @Override
            public void onOrderClick(int position) {
                // Same order flow as in buildProductView: a created order opens its transaction
                // details and finishes this activity.
                final OrderDialog orderDialog = new OrderDialog(HomeActivity.this);
                orderDialog.setProduct(horizontalProductAdapter.getProduct(position));
                orderDialog.setPhone(null);
                orderDialog.setCustomerId(null);
                orderDialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onOrderCreated(int transactionId) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        setTargetInput(editText);
                        showInputPicker();
                    }

                    @Override
                    public void onError(String error) {
                        MessageUtil.showMessage(context, error, false);
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText editText) {
                        setTargetInput(editText);
                        showInputPicker();
                    }
                });

                orderDialog.show();
            }
        });
        recyclerView.setAdapter(horizontalProductAdapter);
        if (showImageToggle) {
            view.findViewById(R.id.showHideImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // This toggle swaps the whole layout manager instead of an item width, so it
                    // needs no measured width and works at once.
                    if (session.isShowImage()) {
                        session.setShowImage(false);
                        recyclerView.setLayoutManager(session.createLayoutManager(false));
                        horizontalProductAdapter.setShowImages(false);
                        Toaster.make(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, Toaster.INFO).show();
                    } else {
                        session.setShowImage(true);
                        recyclerView.setLayoutManager(session.createLayoutManager(true));
                        horizontalProductAdapter.setShowImages(true);
                        Toaster.make(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, Toaster.INFO).show();
                    }
                }
            });
        } else {
            view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }

        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < product.size(); i++) {
            if (i < 10) {
                ids.append(",").append(product.get(i));
            }
        }
        // With more than ten ids, only the first ten are fetched and a view-more button opens
        // ProductChoicesActivity with the full list. The lowercased title replaces {NAME} in the
        // button text.
        if (product.size() > 10) {
            MaterialButton viewMore = view.findViewById(R.id.viewMore);
            viewMore.setText(getString(R.string.view_more).replace("{NAME}", title.toLowerCase()));
            viewMore.setVisibility(View.VISIBLE);
            viewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ProductChoicesActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("product", product.toString());
                    startActivity(intent);
                }
            });
        }

        Map<String, String> params = session.getBaseParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // The list is shown and the shimmer removed as soon as the reply arrives, before
                // parsing starts.
                recyclerView.setVisibility(View.VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray productArray = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");

                            Map<String, String> productDescription = new HashMap<>();
                            for (int i = 0; i < productArray.length(); i++) {
                                JSONObject objectProduct = productArray.getJSONObject(i);

                                if (objectProduct.has("description")) {
                                    productDescription.put(String.valueOf(objectProduct.getInt("id")), objectProduct.getString("description"));
                                }

                                // Same required fields as in the horizontal section. A missing
                                // field hides this section, leaving earlier items in the adapter.
                                Transaction transaction = new Transaction();
                                transaction.setId(objectProduct.getInt("id"));
                                transaction.setCode(objectProduct.getString("code"));
                                transaction.setName(objectProduct.getString("name"));
                                transaction.setImageThumbnail(objectProduct.getString("image_thumbnail"));
                                transaction.setPrice(objectProduct.getInt("price"));
                                transaction.setPriceStr(objectProduct.getString("price_str"));
                                transaction.setShipping(objectProduct.getInt("shipping"));
                                transaction.setWeight(objectProduct.getInt("weight"));
                                transaction.setMinQty(objectProduct.getInt("min_qty"));
                                transaction.setMaxQty(objectProduct.getInt("max_qty"));
                                transaction.setProductId(objectProduct.getString("product_id"));
                                transaction.setProviderId(objectProduct.getJSONObject("provider").getInt("id"));
                                transaction.setProviderName(objectProduct.getJSONObject("provider").getString("name"));
                                horizontalProductAdapter.addProduct(transaction);
                            }

                            if (productDescription.size() > 0) {
                                session.saveProductDescriptions(productDescription);
                            }
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        view.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                shimmer.stopShimmer();
                view.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * Bottom-sheet version of buildSubcategoryView. It lists every entry with 0 as max_visible and
     * routes taps the same way the section does.
     */
    private void showAllSubcategories(String title, final ArrayList<Category> categories, boolean circle_icon) {
        final View view = View.inflate(context, R.layout.home_all_category_dialog, null);
        if (!title.isEmpty()) {
            ((TextView) view.findViewById(R.id.title)).setText(title);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final CategoryAdapter adapter = new CategoryAdapter(categories, 0, circle_icon, false);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    bottomSheetBehavior.setPeekHeight(view.getHeight());
                }
                adapter.setClickListener(new CategoryAdapter.CategoryClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The sheet is dismissed before routing, whichever target the entry leads
                        // to.
                        dialog.dismiss();
                        Category category = categories.get(position);
                        if (category.getSubCategories() != null && category.getSubCategories().size() > 0) {
                            Intent intent = new Intent(context, SubcategoryActivity.class);
                            intent.putExtra("title", category.getTitle());
                            intent.putExtra("categories", category.getSubCategories());
                            intent.putExtra("circle_icon", circle_icon);
                            intent.putExtra("animation", "left");
                            HomeActivity.this.startActivity(intent);
                        } else if (category.getLink().isEmpty()) {
                            Intent intent = new Intent(context, OrderActivity.class);
                            if (category.getId().contains("/")) {
                                String[] split = category.getId().split("/");
                                intent.putExtra("key", split[0]);
                                intent.putExtra("provider_id", Integer.parseInt(split[1]));
                            } else {
                                intent.putExtra("key", category.getId());
                            }
                            context.startActivity(intent);
                        } else {
                            session.openUrl(session.getFullUrl(category.getLink()));
                        }
                    }

                    @Override
                    public void onShowAllClick(int position) {
                    }
                });
                view.findViewById(R.id.sClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Adds the server's drawer entries after the account reply is parsed. An empty array does
     * nothing. A JSONException stops at the failing entry and keeps the entries added before it.
     */
    private void addDrawerMenuItems(JSONArray array) {
        if (array.length() > 0) {
            try {
                IconProvider iconProvider = new IconProvider(context);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    // Each entry needs url and label strings.
                    final String url = jsonObject.getString("url");
                    final String label = jsonObject.getString("label");
                    MenuItem item;
                    // An entry with exactly this label reuses the existing navd_contact_us item
                    // instead of adding a new one, and points it at the server URL.
                    if (label.equals("Hubungi Kami")) {
                        item = navigationMenu.findItem(R.id.navd_contact_us);
                        // Returning true from an item's own click listener consumes the tap.
                        // onNavigationItemSelected is then not called, so this item no longer
                        // opens ContactUsActivity.
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                session.openUrl(session.getFullUrl(url));
                                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                                return true;
                            }
                        });
                        applyBoldTitle(item);
                    } else {
                        // Added items have no id of their own, so onNavigationItemSelected would
                        // only close the drawer. Their own listener opens the URL.
                        item = navigationMenu.add(label);
                        // The icon is chosen by IconProvider from the label text.
                        item.setIcon(iconProvider.getIcon(label));
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                session.openUrl(session.getFullUrl(url));
                                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                                return true;
                            }
                        });
                        applyBoldTitle(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the activity for one of the fixed drawer items and then closes the drawer. Any other
     * item only closes it. Returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        if (itemId == R.id.navd_profile) {
            intent = new Intent(this, AccountActivity.class);
        } else if (itemId == R.id.navd_testimonial) {
            intent = new Intent(this, TestimonialActivity.class);
        } else if (itemId == R.id.navd_blog) {
            intent = new Intent(this, BlogActivity.class);
        } else if (itemId == R.id.navd_tos) {
            intent = new Intent(this, TosActivity.class);
        } else if (itemId == R.id.navd_faq) {
            intent = new Intent(this, FaqActivity.class);
        } else if (itemId == R.id.navd_contact_us) {
            intent = new Intent(this, ContactUsActivity.class);
        } else if (itemId == R.id.navd_transaction) {
            intent = new Intent(this, TransactionsActivity.class);
        } else if (itemId == R.id.navd_balance) {
            intent = new Intent(this, BalanceActivity.class);
        } else if (itemId == R.id.navd_notification) {
            intent = new Intent(this, NotificationsActivity.class);
        } else {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            return true;
        }
        this.startActivity(intent);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Items other than navb_home go to MenuNavigator.navigate. navb_home is ignored because
     * onCreate checks it on this screen.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_home) {
            MenuNavigator.navigate(context, item);
        }
    }

    /**
     * An open drawer is closed first. Otherwise the first press shows the click2exit toast, and a
     * second press within 2000 ms exits through ExitActivity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (exitPending) {
                ExitActivity.exitApplication(context);
            } else {
                exitPending = true;
                Toaster.make(this, getString(R.string.click2exit), 2000, Toaster.INFO).show();
                // Clears the flag, so a press more than two seconds later starts over.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Sets up pull-to-refresh, the drawer and the three navigation menus, fills in cached account
     * text, requests fresh account data, and defers building sections until the top card has a
     * width. Fields read by the section builders are all assigned here before that deferred build.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        // right plays the slide-in transition. A missing extra or any other value plays none.
        animation = getIntent().getStringExtra("animation");
        if (animation == null) {
            animation = "none";
        }
        if (animation.equals("right")) {
            this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A refresh restarts the activity after one second with the same intent and finishes this
        // instance.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        // putExtra changes the current intent before it is reused, so the
                        // restarted screen plays no slide.
                        startActivity(getIntent().putExtra("animation", "none"));
                        finish();
                    }
                }, 1000);
            }
        });
        context = this;
        session = Session2.getInstance(this);
        String color = session.getBackgroundColor();
        // A null colour keeps the layout's own background. A value Color.parseColor cannot read
        // throws IllegalArgumentException.
        if (color != null) {
            swipeRefreshLayout.setBackgroundColor(Color.parseColor(color));
        }

        // These snapshots are read by every section built later.
        categories = session.getCategories();
        categoryLayout = session.getCategoryLayout();
        showImages = session.isShowImage();
        showImageToggle = session.isImageToggleEnabled();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation button to the drawer, and syncState draws the
        // icon for the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navigationMenu = navigationView.getMenu();
        // applyBoldTitle is applied to every item of the drawer, bottom and top menus.
        for (int i = 0; i < navigationMenu.size(); i++) {
            applyBoldTitle(navigationMenu.getItem(i));
        }

        BottomNavigationView navigationBottom = findViewById(R.id.navigation_bottom);
        Menu bottomMenu = navigationBottom.getMenu();
        // navb_home is checked because this screen is home.
        bottomMenu.findItem(R.id.navb_home).setChecked(true);
        for (int i = 0; i < bottomMenu.size(); i++) {
            applyBoldTitle(bottomMenu.getItem(i));
        }

        // The header views are kept in fields so the reply callback can update them.
        View headerView = navigationView.getHeaderView(0);
        navHeaderName = headerView.findViewById(R.id.navHeaderName);
        navHeaderEmail = headerView.findViewById(R.id.navHeaderEmail);

        final BottomNavigationView navigationTop = findViewById(R.id.navigation_top);
        topNavMenu = navigationTop.getMenu();
        // navt_hidden holds the check, here and again in onResume.
        topNavMenu.findItem(R.id.navt_hidden).setChecked(true);

        // Balance, name and email start from values saved by the last successful account reply, or
        // dot3 when nothing has been saved.
        topNavMenu.findItem(R.id.navt_saldo).setTitle(session.getPreferences().getString("balance_str", getString(R.string.dot3)));
        navHeaderName.setText(session.getPreferences().getString("user_name", getString(R.string.dot3)));
        navHeaderEmail.setText(session.getPreferences().getString("user_email", getString(R.string.dot3)));

        for (int i = 0; i < topNavMenu.size(); i++) {
            applyBoldTitle(topNavMenu.getItem(i));
        }

        // One request bundles four named sub-requests. The reply holds an object for each one
        // under the same name.
        Map<String, String> params = session.getBaseParams();
        apiClient = new ApiClient(this);
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "payments");
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    // A reply with success false changes nothing, so the saved placeholders stay.
                    if (jsonObject.getBoolean("success")) {
                        // The account results supply the header text, the saved preferences and
                        // the balance title.
                        JSONObject accountObject = jsonObject.getJSONObject("account").getJSONObject("results");
                        navHeaderName.setText(accountObject.getString("name"));
                        navHeaderEmail.setText(accountObject.getString("email"));
                        // A badge is added only for a non-zero count, capped in text at 99+. For
                        // example, 150 shows 99+ and 7 shows 7.
                        if (jsonObject.has("unread_notification_count")) {
                            View countView = View.inflate(context, R.layout.notification_menu_item, null);
                            int count = jsonObject.getJSONObject("unread_notification_count").getInt("result");
                            if (count != 0) {
                                String strCount = count > 99 ? "99+" : String.valueOf(count);
                                ((TextView) countView.findViewById(R.id.count)).setText(strCount);
                                // The badge goes on the third item view of the top bar, reached
                                // through the bar's first child, the menu view.
                                BottomNavigationItemView itemView = (BottomNavigationItemView) ((BottomNavigationMenuView) navigationTop.getChildAt(0)).getChildAt(2);
                                itemView.addView(countView);
                            }
                        }

                        // navigation_menu is read before the preferences are saved. If it is
                        // missing, the saved values stay unchanged.
                        JSONArray navMenuArray = jsonObject.getJSONObject("navigation_menu").getJSONArray("results");
                        // These values are saved for the placeholders above.
                        session.getPreferences().edit().putString("balance_str", accountObject.getString("balance_str")).putString("user_name", accountObject.getString("name")).putString("user_email", accountObject.getString("email")).apply();

                        // The balance item gets the fresh value and is bolded again, because its
                        // title changed.
                        MenuItem saldoButton = topNavMenu.findItem(R.id.navt_saldo);
                        saldoButton.setTitle(accountObject.getString("balance_str"));
                        applyBoldTitle(saldoButton);

                        // Drawer entries and payment methods come after the account fields. A
                        // parse failure earlier in the reply skips both.
                        addDrawerMenuItems(navMenuArray);
                        session.setPaymentMethods(jsonObject.getJSONObject("payments").getJSONArray("results"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request leaves the placeholders and the drawer as built from the layout.
            @Override
            public void onError(String error) {
            }
        });

        // The card around the top bar gives the available width for banners.
        final MaterialCardView card = (MaterialCardView) navigationTop.getParent();
        card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A zero width means there has been no layout yet, so the listener stays until a
                // pass gives a width.
                if (card.getWidth() == 0) {
                    return;
                }
                card.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // This must be set before addSections runs, because buildBannerView compares
                // banner widths against it.
                bannerMaxWidth = card.getWidth();
                String pages;
                JSONArray jsonArray;
                try {
                    // session.getPages supplies the page layout as a JSON array string. A parse
                    // error leaves the home screen without sections.
                    pages = session.getPages();
                    LinearLayout mainLayout = findViewById(R.id.pages);
                    jsonArray = new JSONArray(pages);
                    addSections(mainLayout, jsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Requests a layout pass so the listener above runs.
        card.requestLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the activity returns to the foreground, the check moves back to navt_hidden,
        // as set in onCreate.
        topNavMenu.findItem(R.id.navt_hidden).setChecked(true);
    }
}
