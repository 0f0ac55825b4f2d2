/*
 * Shows one product and lets the user favorite it, buy it, and browse its sales and reviews.
 * Launched with a serialized Transaction, it binds that product at once and then refreshes it from
 * the API. Launched with only an id, bindProductDetails runs once loadProductDetails has built the
 * Transaction from the response. The favorite button reads and writes a local SQLite "favorites"
 * table through a handle that onDestroy closes. The sold and review counts open bottom sheets that
 * page through data. Both sheets share the paging fields currentPage, pageCount and isLoading and
 * the shared views, so only the most recently opened sheet has live paging state.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.d.ReviewsAdapter;
import com.w38s.d.TransactionsAdapter;
import com.blog.util.MessageUtil;
import com.blog.util.OrderDialog;
import com.blog.model.Location2;
import com.blog.model.ReviewItem;
import com.blog.model.Session2;
import com.blog.model.Transaction;
import com.blog.model.Verification;
import com.w38s.utils.ApiClient;
import com.w38s.utils.DatabaseHelper;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends BaseActivity {

    /**
     * Shared Session2 instance, set in onCreate. It supplies request parameters, the API URL,
     * cached product info and descriptions, and the image preference.
     */
    Session2 session;
    /**
     * Null until it is read from the intent extra or built from the first details response.
     * bindProductDetails and both sheet loaders dereference it.
     */
    Transaction product;

    /**
     * Mirrors whether the favorites table holds a row for this product's numeric id. Each tap of
     * the favorite button flips it.
     */
    boolean isFavorite;

    CarouselView carouselView;

    WebView webView;

    /**
     * Display size measured in onCreate. Its width minus one sets the height of the carousel
     * header and of each carousel image, so both come out roughly square.
     */
    Point screenSize;

    /**
     * Set to this activity in onCreate so anonymous callbacks can build toasts, intents and
     * dialogs.
     */
    Context context;

    /**
     * List inside whichever sheet was opened last. Each sheet reassigns it.
     */
    RecyclerView recyclerView;

    /**
     * Each adapter is created fresh when its sheet opens, so a reopened sheet starts empty and
     * pages are appended from page 1.
     */
    TransactionsAdapter transactionsAdapter;
    ReviewsAdapter reviewsAdapter;

    /**
     * Most recently built bottom sheet. Its close button dismisses it.
     */
    BottomSheetDialog sheet;

    /**
     * Counts from the latest details response. They stay 0 until that response arrives, which
     * keeps taps on the sold and review rows inert.
     */
    private int totalTransactions = 0,
            totalReviews = 0;

    /**
     * One-based page of the open sheet. It is reset to 1 when a sheet opens and raised by one
     * before each further request.
     */
    int currentPage;

    /**
     * Total pages reported by the last page response. It is 0 until the first page answers, so no
     * further page can be requested before then.
     */
    int pageCount;

    /**
     * Full-sheet loader, hidden once the page 1 request finishes or fails.
     */
    RelativeLayout progressLayout;

    /**
     * Small loader at the bottom of the sheet, shown only while page 2 or later is being fetched.
     */
    ProgressBar progressBar;

    /**
     * Taken from the intent extras and possibly null. They are passed to OrderDialog unchanged.
     */
    String customerId, phoneNumber;

    /**
     * True while a page request is pending. Both scroll listeners check it, so the open sheet
     * sends at most one page request at a time.
     */
    boolean isLoading;

    /**
     * firstVisibleItem actually holds the adapter item count. With n items and last visible
     * position p, more loads only when n <= p + loadThreshold; for example, 20 items with position
     * 19 visible gives 20 <= 20.
     */
    int lastVisibleItem, firstVisibleItem, loadThreshold = 1;

    /**
     * Client reused for sheet page requests; loadProductDetails creates its own.
     */
    ApiClient apiClient;

    /**
     * Assigned in each sheet's onShow and used by loadMoreReviews and loadMoreTransactions to
     * scroll the new loader into view.
     */
    NestedScrollView scrollView;

    /**
     * Opened in bindProductDetails and kept open for the favorite toggles, which insert and delete
     * rows through it. It stays null if binding never ran.
     */
    SQLiteDatabase db;

    /**
     * Multiplies by 10, rounds half up to a whole number, and divides back. For example, 1.25
     * becomes 12.5, rounds to 13, and returns 1.3.
     */
    private double roundToOneDecimal(double value) {
        double scale = Math.pow(10, 1);
        return Math.round(value * scale) / scale;
    }

    /**
     * Requests product_details for the id from the "get" endpoint. When product is still null, it
     * builds the Transaction from the results and binds it. It then always applies the shipping
     * city, image carousel, counts and description. A failure flag at either level shows the
     * message and leaves the screen. A JSON parse error only shows a toast.
     */
    private void loadProductDetails(int id) {
        // Session base parameters plus the request key in the bracketed form the endpoint reads.
        final Map<String, String> params = session.getBaseParams();
        params.put("requests[product_details][id]", String.valueOf(id));
        new ApiClient(this).request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The spinner is hidden before parsing, so it disappears even when the response is
                // malformed.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        if (json.getJSONObject("product_details").getBoolean("success")) {
                            JSONObject product_details = json.getJSONObject("product_details").getJSONObject("results");
                            // Taken only on an id-only launch. With a serialized product, the
                            // intent's fields are kept and only the parts below are refreshed.
                            if (product == null) {
                                product = new Transaction();
                                product.setId(product_details.getInt("id"));
                                product.setCode(product_details.getString("code"));
                                product.setName(product_details.getString("name"));
                                product.setImageThumbnail(product_details.getString("image_thumbnail"));
                                product.setPrice(product_details.getInt("price"));
                                product.setPriceStr(product_details.getString("price_str"));
                                product.setShipping(product_details.getInt("shipping"));
                                product.setShippingFrom(product_details.getString("shipping_from"));
                                product.setWeight(product_details.getInt("weight"));
                                product.setMinQty(product_details.getInt("min_qty"));
                                product.setMaxQty(product_details.getInt("max_qty"));
                                product.setProductId(product_details.getString("product_id"));
                                // Provider id and name come from a nested "provider" object in the
                                // results.
                                product.setProviderId(product_details.getJSONObject("provider").getInt("id"));
                                product.setProviderName(product_details.getJSONObject("provider").getString("name"));
                                // Binding runs after every setter because bindProductDetails reads
                                // the product id, name, price string, shipping and weight.
                                bindProductDetails();
                            }
                            // The shipping row stays hidden unless the server sends a non-empty
                            // city, which replaces the {CITY} placeholder in the string resource.
                            if (!product_details.getString("shipping_from").isEmpty()) {
                                TextView shippingAddress = findViewById(R.id.shippingAddress);
                                shippingAddress.setText(getString(R.string.shipping_from).replace("{CITY}", product_details.getString("shipping_from")));
                                ((RelativeLayout) shippingAddress.getParent()).setVisibility(View.VISIBLE);
                            }
                            final JSONArray jsonArray = product_details.getJSONArray("images");
                            // The carousel is filled only when the session's image setting is on
                            // and at least one image URL exists. Page i binds the i-th array
                            // entry.
                            if (session.isShowImage() && jsonArray.length() > 0) {
                                carouselView.setSize(jsonArray.length());
                                carouselView.setResource(R.layout.product_details_carousel_item);
                                carouselView.setAutoPlay(false);
                                carouselView.hideIndicator(true);
                                carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
                                carouselView.setCarouselOffset(OffsetType.CENTER);
                                carouselView.setCarouselViewListener(new CarouselViewListener() {
                                    @Override
                                    public void onBindView(View view, int position) {
                                        ImageView imageView = view.findViewById(R.id.imageView);
                                        // Matches the header height set in onCreate, so each image
                                        // fills the square header.
                                        imageView.getLayoutParams().height = screenSize.x - 1;
                                        try {
                                            // Picasso loads asynchronously, showing a placeholder
                                            // and then the broken-image drawable if loading fails.
                                            // A non-string entry goes to the catch and shows that
                                            // drawable directly.
                                            RequestCreator requestCreator = Picasso.get().load(jsonArray.getString(position));
                                            requestCreator.placeholder(R.drawable.image_default);
                                            requestCreator.error(R.drawable.image_broken);
                                            requestCreator.into(imageView);
                                        } catch (JSONException e) {
                                            imageView.setImageResource(R.drawable.image_broken);
                                        }
                                    }
                                });
                                carouselView.show();
                                carouselView.setVisibility(View.VISIBLE);
                            }
                            // Stored in fields so the sold and review tap handlers can decide
                            // whether to open a sheet.
                            totalTransactions = product_details.getInt("total_transactions");
                            totalReviews = product_details.getInt("total_reviews");
                            ((TextView) findViewById(R.id.sold)).setText(String.valueOf(totalTransactions));
                            ((TextView) findViewById(R.id.review)).setText(String.valueOf(totalReviews));
                            // The description is cached in the session under the requested id. It
                            // is rendered only if the panel is still hidden, so when
                            // bindProductDetails already showed a cached text, the fresh one is
                            // saved without re-rendering.
                            if (!product_details.getString("description").isEmpty()) {
                                final Map<String, String> descriptions = new HashMap<>();
                                descriptions.put(String.valueOf(id), product_details.getString("description"));
                                session.saveProductDescriptions(descriptions);
                                LinearLayout descriptionLayout = findViewById(R.id.description);
                                if (descriptionLayout.getVisibility() == View.GONE) {
                                    descriptionLayout.setVisibility(View.VISIBLE);
                                    // Wraps the server HTML, inserted as is, in a page with a
                                    // fixed viewport, an external stylesheet and a font face
                                    // loaded from the app's assets.
                                    String data = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}body{font-family: 'OpenSans-Regular';}</style></head><body>" + product_details.getString("description") + "</body></html>";
                                    // The asset base URL lets the font's file URL resolve. Link
                                    // clicks inside go through the WebViewClient set in onCreate.
                                    webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
                                }
                            }
                        } else {
                            // Inner failure: show the server's message and close the screen.
                            Toaster.make(context, json.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                            ProductDetailsActivity.this.onBackPressed();
                        }
                    } else {
                        // Outer failure: show the top-level message and close the screen.
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        ProductDetailsActivity.this.onBackPressed();
                    }
                } catch (JSONException e) {
                    // Malformed JSON keeps the screen open with whatever was already bound.
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
            }

            @Override
            public void onError(String error) {
                // A network error also keeps the screen open.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Toaster.make(context, error, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        });
    }

    /**
     * Session product info for the product's string id. Null makes bindProductDetails close the
     * screen.
     */
    Location2 provider;

    /**
     * Runs once per activity, either from onCreate with a serialized product or from the first
     * details response. It requires product to be set and the session to hold its product info,
     * and leaves otherwise. It fills the toolbar, cached description, favorite state, labels and
     * buy button, and wires the sheet taps.
     */
    private void bindProductDetails() {
        provider = session.getProductInfo(product.getProductId());
        if (provider == null) {
            // Returning here keeps every later step from dereferencing a null provider.
            onBackPressed();
            return;
        }
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(product.getName());
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The cached description is looked up by both the string id and the numeric id. If found,
        // it is rendered immediately, before the network answers.
        final String description = session.getProductDescription(product.getProductId(), product.getId());
        if (description != null && !description.isEmpty()) {
            findViewById(R.id.description).setVisibility(View.VISIBLE);
            String data = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}body{font-family: 'OpenSans-Regular';}</style></head><body>" + description + "</body></html>";
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        }
        db = new DatabaseHelper(this).getReadableDatabase();
        // Counts favorites rows whose voucher_id equals the numeric id. Any non-zero count means
        // favorited. The layout's default icon shows the unfavorited state, so only the favorited
        // state changes it.
        isFavorite = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + product.getId(), null) != 0;
        final ImageButton buttonFavorite = findViewById(R.id.buttonFavorite);
        if (isFavorite) buttonFavorite.setImageDrawable(getDrawable(R.drawable.ic_favorite_primary_24dp));
        buttonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unfavoriting deletes every row with this voucher_id. Favoriting inserts one row
                // holding the string product id, provider id and numeric id. The icon and toast
                // follow the new state.
                if (isFavorite) {
                    isFavorite = false;
                    db.delete("favorites", "voucher_id=" + product.getId(), null);
                    buttonFavorite.setImageDrawable(getDrawable(R.drawable.ic_favorite_border_black_24dp));
                    Toaster.make(view.getContext(), view.getContext().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                } else {
                    isFavorite = true;
                    ContentValues values = new ContentValues();
                    values.put("product_id", product.getProductId());
                    values.put("provider_id", product.getProviderId());
                    values.put("voucher_id", product.getId());
                    db.insert("favorites", null, values);
                    buttonFavorite.setImageDrawable(getDrawable(R.drawable.ic_favorite_primary_24dp));
                    Toaster.make(view.getContext(), view.getContext().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                }
            }
        });
        // A transparent expanded title makes the toolbar title appear only once the header
        // collapses. getBoldTypeface is inherited.
        CollapsingToolbarLayout toolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        toolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        toolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
        toolbarLayout.setExpandedTitleTypeface(getBoldTypeface());
        // The view with id productName shows getCountry() from the session product info. Tapping
        // its row opens OrderActivity with only the string product id.
        TextView providerName = findViewById(R.id.productName);
        providerName.setText(session.getProductInfo(product.getProductId()).getCountry());
        ((RelativeLayout)providerName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, OrderActivity.class);
                intent.putExtra("id", product.getProductId());
                startActivity(intent);
            }
        });
        ((TextView) findViewById(R.id.providerName)).setText(product.getProviderName());
        ((TextView) findViewById(R.id.voucher)).setText(product.getName());
        ((TextView) findViewById(R.id.price)).setText(product.getPriceStr());
        ((TextView) findViewById(R.id.paymentAmount)).setText(product.getPriceStr());
        // Weight is shown only for products with non-zero shipping. Below 1000 it is shown in
        // grams, otherwise in kilograms to one decimal. For example, 850 gives "850 gr", 1000
        // gives "1.0 kg" and 1250 gives "1.3 kg".
        if (product.getShipping() != 0) {
            TextView weight = findViewById(R.id.weight);
            weight.setText(product.getWeight() < 1000 ? product.getWeight() + " gr" : roundToOneDecimal((double)product.getWeight()/1000) + " kg");
            weight.setVisibility(View.VISIBLE);
        }
        // Shows getZipCode() from the session product info. Tapping its row opens OrderActivity
        // with both the product id and the provider id.
        if (provider != null) {
            TextView labelProviderName = findViewById(R.id.labelProviderName);
            labelProviderName.setText(provider.getZipCode());
            ((RelativeLayout)labelProviderName.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, OrderActivity.class);
                    intent.putExtra("id", product.getProductId());
                    intent.putExtra("provider_id", product.getProviderId());
                    startActivity(intent);
                }
            });
        }
        MaterialButton buttonBuy = findViewById(R.id.buttonBuy);
        // The button label is picked by prefix, first match wins: a product id starting "rental"
        // or "sewa", then "donasi", then a lowercased name starting "cek" or "bayar". Anything
        // else keeps the layout's default text.
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
            buttonBuy.setText(R.string.rent);
        } else if (product.getProductId().startsWith("donasi")) {
            buttonBuy.setText(R.string.donation);
        } else if (product.getName().toLowerCase().startsWith("cek")) {
            buttonBuy.setText(R.string.cek);
        } else if (product.getName().toLowerCase().startsWith("bayar")) {
            buttonBuy.setText(R.string.bayar);
        }
        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens an OrderDialog prefilled from the intent extras. A created order opens
                // TransactionDetailsActivity with the new id and finishes this screen, so Back
                // skips it. Errors go to MessageUtil.
                OrderDialog orderDialog = new OrderDialog(ProductDetailsActivity.this);
                orderDialog.setProduct(product);
                orderDialog.setCustomerId(customerId);
                orderDialog.setPhone(phoneNumber);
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
                    public void onCustomerIdIconClick(TextInputEditText editText) {
                        // Hands the tapped field to the inherited setTargetInput before opening
                        // the inherited picker, so the picked value has a destination.
                        setTargetInput(editText);
                        showInputPicker();
                    }

                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        setTargetInput(editText);
                        showInputPicker();
                    }
                });
                orderDialog.show();
            }
        });
        // The sheet opens only when the latest details response reported at least one transaction.
        findViewById(R.id.layoutSold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalTransactions != 0) showTransactionsSheet();
            }
        });
        // The reviews sheet opens only when the latest details response reported at least one
        // review.
        findViewById(R.id.layoutReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalReviews != 0) showReviewsSheet();
            }
        });
    }

    /**
     * Requests page currentPage of voucher_reviews for the numeric id and appends each result to
     * reviewsAdapter. It updates pageCount from the response. isLoading is cleared after success,
     * parse failure or network error alike, so paging can resume.
     */
    private void loadReviews() {
        isLoading = true;
        final Map<String, String> params = session.getBaseParams();
        params.put("requests[voucher_reviews][id]", String.valueOf(product.getId()));
        params.put("requests[voucher_reviews][page]", String.valueOf(currentPage));
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Page 1 uses the full-sheet loader. Later pages use the bottom progressBar,
                // hidden below.
                if (currentPage == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONArray jsonArray = json.getJSONObject("voucher_reviews").getJSONArray("results");
                        // Refreshed on every page, since the scroll listeners compare currentPage
                        // against it.
                        pageCount = json.getJSONObject("voucher_reviews").getInt("pages");
                        // Items are appended in server order, so page 2 lands after page 1's
                        // items.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ReviewItem reviewItem = new ReviewItem();
                            reviewItem.setIsUser(jsonObject.getBoolean("is_user"));
                            reviewItem.setName(jsonObject.getString("name"));
                            reviewItem.setPhone(jsonObject.getString("phone"));
                            reviewItem.setMessage(jsonObject.getString("message"));
                            reviewItem.setDate(jsonObject.getString("date"));
                            reviewsAdapter.add(reviewItem);
                        }
                    } else {
                        // A failed page keeps already-loaded items and only shows the message.
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                } catch (JSONException e) {
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                if (currentPage == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                Toaster.make(context, error, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        });
    }

    /**
     * Same flow as loadReviews for voucher_transactions. Each result becomes a Verification
     * carrying customer_id instead of a message and is appended to transactionsAdapter.
     */
    private void loadTransactions() {
        isLoading = true;
        final Map<String, String> params = session.getBaseParams();
        params.put("requests[voucher_transactions][id]", String.valueOf(product.getId()));
        params.put("requests[voucher_transactions][page]", String.valueOf(currentPage));
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (currentPage == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // pageCount and items change only on success. A failure keeps the previous
                    // page count and list.
                    if (json.getBoolean("success")) {
                        JSONArray jsonArray = json.getJSONObject("voucher_transactions").getJSONArray("results");
                        pageCount = json.getJSONObject("voucher_transactions").getInt("pages");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            Verification verification = new Verification();
                            verification.setIsUser(jsonObject.getBoolean("is_user"));
                            verification.setName(jsonObject.getString("name"));
                            verification.setPhone(jsonObject.getString("phone"));
                            verification.setCustomerId(jsonObject.getString("customer_id"));
                            verification.setDate(jsonObject.getString("date"));
                            transactionsAdapter.add(verification);
                        }
                    } else {
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                } catch (JSONException e) {
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                if (currentPage == 1) {
                    progressLayout.setVisibility(View.GONE);
                }
                Toaster.make(context, error, Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        });
    }

    /**
     * Sets isLoading at once so a second scroll event cannot trigger again while the post is
     * pending. Posting to the progress bar runs after it is laid out, so the scroll reveals it.
     * Then the page is raised and fetched; for example, after page 1 of 3, page 2 is requested.
     */
    final void loadMoreReviews() {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                currentPage++;
                loadReviews();
            }
        });
    }

    /**
     * Same as loadMoreReviews but fetches the next transactions page.
     */
    final void loadMoreTransactions() {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                currentPage++;
                loadTransactions();
            }
        });
    }

    /**
     * Resets the shared paging state, builds the list and starts the page 1 request before the
     * sheet appears. Listeners that need sizes or the scroll view are attached in onShow.
     */
    private void showReviewsSheet() {
        currentPage = 1;
        isLoading = false;
        pageCount = 0;
        lastVisibleItem = 0;
        firstVisibleItem = 0;
        // Inflated without a parent because the dialog supplies its own container.
        @SuppressLint("InflateParams") final View view = View.inflate(context, R.layout.product_reviews_dialog, null);
        progressLayout = view.findViewById(R.id.progressLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        final LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        reviewsAdapter = new ReviewsAdapter();
        recyclerView.setAdapter(reviewsAdapter);
        loadReviews();
        sheet = new BottomSheetDialog(context);
        sheet.setContentView(view);
        sheet.setCancelable(true);
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // design_bottom_sheet is the Material container inside the dialog. Setting its
                // peek height to the content height makes the sheet open fully instead of half.
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                scrollView = view.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldX, int oldY) {
                        // The bottom is reached when scrollY equals content height minus viewport
                        // height. For example, 2400 px of content in a 1600 px viewport reaches it
                        // at scrollY 800.
                        int lastChild = v.getChildAt(0).getMeasuredHeight();
                        // Reached the bottom of the sheet: fetch the next page if there is one
                        if (scrollY == (lastChild - v.getMeasuredHeight())) {
                            firstVisibleItem = manager.getItemCount();
                            lastVisibleItem = manager.findLastVisibleItemPosition();
                            // Loads only when pages remain, no request is pending, and the last
                            // item is within loadThreshold of being visible.
                            if (currentPage < pageCount && !isLoading && firstVisibleItem <= lastVisibleItem + loadThreshold) {
                                loadMoreReviews();
                            }
                        }
                    }
                });
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Covers a list no taller than the scroll container, where the outer view
                        // cannot scroll. RecyclerView also calls onScrolled with zero deltas after
                        // layout changes its visible range.
                        if (currentPage < pageCount && !isLoading && recyclerView.getHeight() <= scrollView.getHeight()) {
                            loadMoreReviews();
                        }
                    }
                });
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing leaves the shared fields as they are until the next sheet
                        // resets them.
                        sheet.dismiss();
                    }
                });
            }
        });
        sheet.show();
    }

    /**
     * Same setup as showReviewsSheet with the transactions layout and adapter. Because the paging
     * fields are shared, opening it discards any reviews paging state.
     */
    private void showTransactionsSheet() {
        currentPage = 1;
        isLoading = false;
        pageCount = 0;
        lastVisibleItem = 0;
        firstVisibleItem = 0;
        @SuppressLint("InflateParams") final View view = View.inflate(context, R.layout.product_transactions_dialog, null);
        progressLayout = view.findViewById(R.id.progressLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        final LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        transactionsAdapter = new TransactionsAdapter();
        recyclerView.setAdapter(transactionsAdapter);
        loadTransactions();
        sheet = new BottomSheetDialog(context);
        sheet.setContentView(view);
        sheet.setCancelable(true);
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // Peek height equal to the content height makes the transactions sheet open
                    // fully expanded.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                scrollView = view.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldX, int oldY) {
                        // Same exact-bottom test as the reviews sheet, here triggering the next
                        // transactions page.
                        int lastChild = v.getChildAt(0).getMeasuredHeight();
                        // Reached the bottom of the sheet: fetch the next page if there is one
                        if (scrollY == (lastChild - v.getMeasuredHeight())) {
                            firstVisibleItem = manager.getItemCount();
                            lastVisibleItem = manager.findLastVisibleItemPosition();
                            if (currentPage < pageCount && !isLoading && firstVisibleItem <= lastVisibleItem + loadThreshold) {
                                loadMoreTransactions();
                            }
                        }
                    }
                });
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Fetches the next page while the list still fits inside the scroll
                        // container.
                        if (currentPage < pageCount && !isLoading && recyclerView.getHeight() <= scrollView.getHeight()) {
                            loadMoreTransactions();
                        }
                    }
                });
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sheet.dismiss();
                    }
                });
            }
        });
        sheet.show();
    }

    /**
     * Sets or clears only the given bits in the window's layout flags. For example, on = false
     * with FLAG_TRANSLUCENT_STATUS clears that bit and leaves the others unchanged.
     */
    public void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // Reassigning the attributes is what applies the changed flags to the window.
        win.setAttributes(winParams);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.product_details_activity);
        // A layout-fullscreen decor with a transparent, non-translucent status bar lets the header
        // draw behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");
        context = this;
        session = Session2.getInstance(this);
        apiClient = new ApiClient(this);
        carouselView = findViewById(R.id.carouselView);
        webView = findViewById(R.id.webView);
        webView.getSettings().setUserAgentString("WebView");
        // Link clicks in the description go to session.openUrl instead of loading inside the
        // WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                session.openUrl(url);
                return true;
            }
        });
        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        ((LinearLayout)findViewById(R.id.carouselHeader)).getLayoutParams().height = screenSize.x - 1;
        // Without a serialized product, an id extra of 0 counts as missing: the screen shows an
        // error and closes.
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) == 0) {
                Toaster.make(context, getString(R.string.error), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                ProductDetailsActivity.this.onBackPressed();
                return;
            } else {
                loadProductDetails(getIntent().getIntExtra("id", 0));
            }
        } else {
            // A serialized product is bound at once, then refreshed by the details request.
            product = (Transaction) getIntent().getSerializableExtra("productModel");
            bindProductDetails();
            loadProductDetails(product.getId());
        }
    }

    @Override
    protected void onDestroy() {
        // db is opened only once bindProductDetails has run, hence the null check.
        super.onDestroy();
        if (db != null) db.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (session.isImageToggleEnabled()) {
            MenuItem imageToggle;
            if (session.isShowImage()) {
                imageToggle = menu.add(getString(R.string.hide_images));
                imageToggle.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                imageToggle.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        session.setShowImage(false);
                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            } else {
                imageToggle = menu.add(getString(R.string.show_images));
                imageToggle.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                imageToggle.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        session.setShowImage(true);
                        Intent intent = getIntent();
                        intent.putExtra("animation", "");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

}
