/*
 * Keeps one process-wide session in a single private SharedPreferences file. It holds the login
 * credentials and tokens written by saveLogin, which getBaseParams reads back into the params each
 * API call starts from. Server configuration is stored as raw JSON array text and parsed into
 * model objects on every read, and voucher caches are stored per product under keys that start
 * with "vouchers_". URLs are built from the base_url resource, whose trailing slashes are cut once
 * in the constructor so getApiUrl and getFullUrl join with one slash. getInstance must first be
 * reached with a non-null context; writes go through apply, so later reads through the same
 * preferences object see them at once.
 */
package com.blog.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.recyclerview.widget.GridLayoutManager;

import com.w38s.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import id.konter.R;

/**
 * The app's single session store: login data, cached server configuration and user settings,
 * all kept in one SharedPreferences file. It also builds the API and website URLs from the
 * string resource base_url, and opens links.
 */
public class Session2 {
    /**
     * Name of the one preferences file; renaming it would leave every stored value behind in the
     * old file.
     */
    private static final String PREFS_NAME = "session";

    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_AUTH_USERNAME = "auth_username";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_PIN = "pin";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_REGIONALS = "regionals";
    private static final String KEY_MAIN_PAGE = "main_page";
    private static final String KEY_PRODUCTS = "products";
    private static final String KEY_PAYMENTS = "payments";
    private static final String KEY_IMAGE_TOGGLE = "image_toggle";
    private static final String KEY_SHOW_IMAGE = "show_image";
    private static final String KEY_BG_COLOR = "main_page_bgcolor";
    private static final String KEY_PRODUCT_LAYOUT = "product_layout";
    private static final String KEY_DESCRIPTIONS = "descriptions";
    /**
     * The product key is appended to this prefix, e.g. "vouchers_" + "token_pln" gives
     * "vouchers_token_pln"; logout and clearCache find these entries by the prefix, so any other
     * key starting with it would be removed too.
     */
    private static final String KEY_VOUCHERS_PREFIX = "vouchers_";
    private static final String KEY_VALIDATORS = "validators";
    private static final String KEY_SORT_BY_PRICE = "sort_by_price";
    private static final String KEY_LAST_FEEDBACK_TIME = "last_feedback_time";
    private static final String KEY_LAST_CONFIRM_TIME = "last_confirm_time";

    /**
     * Created lazily by getInstance under its lock and kept for the life of the process.
     */
    private static Session2 instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final String baseUrl;

    private Session2(Context context) {
        // Keeps the application context rather than the caller's, so the static instance does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String url = this.context.getString(R.string.base_url);
        // Strips every trailing slash so the URL builders can append "/..." without doubling it; a
        // value ending in "//" loses both slashes.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.baseUrl = url;
    }

    /**
     * Returns the one session. The first call needs a context; later calls may pass null.
     */
    public static synchronized Session2 getInstance(Context context) {
        // Only the first call's context is used and later ones are ignored; a null context on the
        // first call fails in the constructor at getApplicationContext.
        if (instance == null) {
            instance = new Session2(context);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    // ---------------------------------------------------------------- login

    public void saveLogin(String email, String password, String userId, String authUsername, String authToken) {
        // All five values go through one editor so they are stored together; apply writes to disk
        // in the background.
        preferences.edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_USER_ID, userId)
                .putString(KEY_AUTH_USERNAME, authUsername)
                .putString(KEY_AUTH_TOKEN, authToken)
                .apply();
    }

    public void logout() {
        // Removes the credentials, PIN, descriptions and validators, plus three user keys written
        // elsewhere; the push token, server configuration, display settings and the feedback and
        // confirm times stay.
        SharedPreferences.Editor editor = preferences.edit()
                .remove(KEY_EMAIL)
                .remove(KEY_PASSWORD)
                .remove(KEY_USER_ID)
                .remove(KEY_AUTH_USERNAME)
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_PIN)
                .remove(KEY_DESCRIPTIONS)
                .remove(KEY_VALIDATORS)
                .remove("balance_str")
                .remove("user_name")
                .remove("user_email");
        // Voucher caches are keyed per product, so they are found by scanning every stored key;
        // the removals are queued on the same editor and applied in one step.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(KEY_VOUCHERS_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public String getEmail() {
        return preferences.getString(KEY_EMAIL, "");
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, "");
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, "");
    }

    /**
     * "" once signed out, since logout removes the key.
     */
    public String getToken() {
        return preferences.getString(KEY_AUTH_TOKEN, "");
    }

    public String getAuthUsername() {
        return preferences.getString(KEY_AUTH_USERNAME, "");
    }

    /** The password for HTTP authentication on the shop's pages is the session token. */
    public String getAuthPassword() {
        return getToken();
    }

    public String getPin() {
        return preferences.getString(KEY_PIN, "");
    }

    public void savePin(String pin) {
        preferences.edit().putString(KEY_PIN, pin).apply();
    }

    public String getFcmToken() {
        return preferences.getString(KEY_FCM_TOKEN, "");
    }

    public void setFcmToken(String token) {
        preferences.edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    /**
     * The params every API call starts from: the signed-in user's credentials and the push token.
     * A new map on each call, so callers can add to it or remove from it.
     */
    public Map<String, String> getBaseParams() {
        // When signed out the three entries hold "" rather than being absent, because each getter
        // defaults to "".
        Map<String, String> params = new HashMap<>();
        params.put("auth_username", getAuthUsername());
        params.put("auth_token", getToken());
        params.put("fcm_token", getFcmToken());
        return params;
    }

    // ---------------------------------------------------------------- urls

    public String getApiUrl(String endpoint) {
        // E.g. endpoint "payments" gives the base URL + "/api/v2/payments"; the endpoint is
        // appended as given, so a leading "/" would double the slash.
        return baseUrl + "/api/v2/" + endpoint;
    }

    /** An absolute URL on the shop's site for a path, with or without a leading slash. */
    public String getFullUrl(String path) {
        // Absolute http and https URLs pass through unchanged, even when they point at another
        // host.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // Drops every leading slash so "/page" and "page" give the same URL.
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return baseUrl + "/" + path;
    }

    /** Wraps a site URL in the auto-login URL, so a web view opens it signed in. */
    public String toAutoLoginUrl(String url) {
        String target = getFullUrl(url);
        try {
            // Each value is URL-encoded so "&", "=" or "?" inside the token or target cannot break
            // the query; the target is first made absolute by getFullUrl.
            return getApiUrl("autologin")
                    + "?auth_username=" + URLEncoder.encode(getAuthUsername(), "UTF-8")
                    + "&auth_token=" + URLEncoder.encode(getToken(), "UTF-8")
                    + "&redirect=" + URLEncoder.encode(target, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** The site's host in lower case, without a leading "www.". */
    public String getHost() {
        // Uri.parse of a base URL without a scheme gives a null host, which is returned as "".
        String host = Uri.parse(baseUrl).getHost();
        if (host == null) {
            return "";
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }

    /**
     * Opens a link: pages of the shop's own site open in WebViewActivity, anything else in the
     * browser. A relative path is taken as a page of the shop's site.
     */
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        // A string with no scheme, e.g. "/news", is resolved against the base URL before its host
        // is read.
        if (uri.getScheme() == null) {
            uri = Uri.parse(getFullUrl(url));
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        Intent intent;
        if (host.equals(getHost())) {
            intent = new Intent(context, WebViewActivity.class);
            // Passes the resolved URI, not the raw argument, so a relative path reaches the web
            // view as an absolute URL.
            intent.putExtra("url", uri.toString());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // Needed because context is the application context, which can only start an activity in a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- server configuration

    public void setMainPage(JSONArray mainPage) {
        // Stored as JSON text; getPages hands it back unparsed for the caller to read.
        preferences.edit().putString(KEY_MAIN_PAGE, mainPage.toString()).apply();
    }

    public void clearMainPage() {
        preferences.edit().remove(KEY_MAIN_PAGE).apply();
    }

    /** The main page sections as JSON array text ("[]" when none are stored). */
    public String getPages() {
        return preferences.getString(KEY_MAIN_PAGE, "[]");
    }

    public void setProducts(JSONArray products) {
        preferences.edit().putString(KEY_PRODUCTS, products.toString()).apply();
    }

    public void clearProducts() {
        preferences.edit().remove(KEY_PRODUCTS).apply();
    }

    /** The stored products ("products.results"), in server order. */
    public ArrayList<Location2> getCategories() {
        ArrayList<Location2> list = new ArrayList<>();
        // Parsed again on each call; a missing or corrupt value reads as an empty array and gives
        // an empty list, and entries that are not objects are skipped.
        JSONArray array = readArray(KEY_PRODUCTS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                list.add(toProduct(object));
            }
        }
        return list;
    }

    /** The stored product with the given key, or null when there is none. */
    public Location2 getProductInfo(String key) {
        // Linear search that returns the first product whose "key" equals the argument, parsed
        // fresh from the stored text.
        JSONArray array = readArray(KEY_PRODUCTS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && object.optString("key").equals(key)) {
                return toProduct(object);
            }
        }
        return null;
    }

    private Location2 toProduct(JSONObject object) {
        Location2 product = new Location2();
        product.setCity(object.optString("key"));
        product.setCountry(object.optString("name"));
        product.setIcon(object.optString("icon"));
        // isNull is true for both a missing field and an explicit JSON null, so either gives a
        // null label, meaning no customer id is asked for; optString alone would turn an explicit
        // null into text.
        product.setLabel(object.isNull("customer_id_label") ? null : object.optString("customer_id_label"));
        product.setZipCode(object.optString("provider_label"));
        product.setStreet(object.optString("voucher_label"));
        return product;
    }

    public void setRegionals(JSONArray regionals) {
        preferences.edit().putString(KEY_REGIONALS, regionals.toString()).apply();
    }

    public void clearRegionals() {
        preferences.edit().remove(KEY_REGIONALS).apply();
    }

    /** The stored provinces ("regional.results"), each with its cities. */
    public ArrayList<Wallet> getRegionals() {
        ArrayList<Wallet> provinces = new ArrayList<>();
        JSONArray array = readArray(KEY_REGIONALS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            Wallet province = new Wallet();
            // A province's id and name go into Wallet's balance and currency fields, and its
            // cities into its options as Choice items.
            province.setBalance(object.optInt("id"));
            province.setCurrency(object.optString("name"));
            ArrayList<Choice> cities = new ArrayList<>();
            JSONArray cityArray = object.optJSONArray("cities");
            // A province without a "cities" array still gets an empty city list rather than null.
            if (cityArray != null) {
                for (int j = 0; j < cityArray.length(); j++) {
                    JSONObject cityObject = cityArray.optJSONObject(j);
                    if (cityObject != null) {
                        Choice city = new Choice();
                        city.setId(cityObject.optInt("id"));
                        city.setLabel(cityObject.optString("name"));
                        cities.add(city);
                    }
                }
            }
            province.setOptions(cities);
            provinces.add(province);
        }
        return provinces;
    }

    public void setPaymentMethods(JSONArray payments) {
        preferences.edit().putString(KEY_PAYMENTS, payments.toString()).apply();
    }

    public void clearPayments() {
        preferences.edit().remove(KEY_PAYMENTS).apply();
    }

    /** The stored payment methods ("payments.results"); an empty list when there are none. */
    public ArrayList<Preferences> getPaymentMethods() {
        ArrayList<Preferences> methods = new ArrayList<>();
        JSONArray array = readArray(KEY_PAYMENTS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                Preferences method = new Preferences();
                method.setLanguage(object.optString("id"));
                method.setCurrency(object.optString("name"));
                // optBoolean gives false when the field is missing, so a method is selectable and
                // not confirmable in the app unless the server says otherwise.
                method.setDarkMode(object.optBoolean("disabled"));
                method.setNotificationsEnabled(object.optBoolean("confirm"));
                methods.add(method);
            }
        }
        return methods;
    }

    /** Whether the server offers the show/hide images toggle ("show_hide_image"). */
    public void setImageEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_IMAGE_TOGGLE, enabled).apply();
    }

    public boolean isImageToggleEnabled() {
        // Off until the server configuration turns it on.
        return preferences.getBoolean(KEY_IMAGE_TOGGLE, false);
    }

    /** The user's own choice to show product images. */
    public void setShowImage(boolean show) {
        preferences.edit().putBoolean(KEY_SHOW_IMAGE, show).apply();
    }

    public boolean isShowImage() {
        // Images are shown until the user turns them off.
        return preferences.getBoolean(KEY_SHOW_IMAGE, true);
    }

    public void setMainPageBgColor(String color) {
        // A null colour removes the key, so getBackgroundColor returns null instead of an earlier
        // colour.
        if (color == null) {
            preferences.edit().remove(KEY_BG_COLOR).apply();
        } else {
            preferences.edit().putString(KEY_BG_COLOR, color).apply();
        }
    }

    /** The main page background colour ("#rrggbb"), or null when the server gives none. */
    public String getBackgroundColor() {
        return preferences.getString(KEY_BG_COLOR, null);
    }

    public void setProductLayout(String layout) {
        preferences.edit().putString(KEY_PRODUCT_LAYOUT, layout).apply();
    }

    /** "list" or "grid". */
    public String getCategoryLayout() {
        return preferences.getString(KEY_PRODUCT_LAYOUT, "list");
    }

    /**
     * The layout manager for product lists: two columns for the "grid" layout with images shown,
     * otherwise one column of rows.
     */
    public GridLayoutManager createLayoutManager(boolean showImages) {
        // E.g. "grid" with images gives 2 columns, "grid" without images gives 1, and "list" or
        // any other stored value gives 1 either way.
        int spanCount = getCategoryLayout().equals("grid") && showImages ? 2 : 1;
        return new GridLayoutManager(context, spanCount);
    }

    // ---------------------------------------------------------------- product caches

    public void saveVouchers(String productKey, JSONArray vouchers) {
        // One entry per product key; saving again replaces that product's previous cache.
        preferences.edit().putString(KEY_VOUCHERS_PREFIX + productKey, vouchers.toString()).apply();
    }

    /** The cached vouchers of a product; an empty list when none are cached. */
    public ArrayList<Transaction> getVouchers(String productKey) {
        ArrayList<Transaction> vouchers = new ArrayList<>();
        JSONArray array = readArray(KEY_VOUCHERS_PREFIX + productKey);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            // Missing numbers read as 0 and missing text as ""; provider id and name stay unset
            // when there is no "provider" object.
            Transaction voucher = new Transaction();
            voucher.setId(object.optInt("id"));
            voucher.setCode(object.optString("code"));
            voucher.setName(object.optString("name"));
            voucher.setImageThumbnail(object.optString("image_thumbnail"));
            voucher.setPrice(object.optInt("price"));
            voucher.setPriceStr(object.optString("price_str"));
            voucher.setShipping(object.optInt("shipping"));
            voucher.setShippingFrom(object.optString("shipping_from"));
            voucher.setWeight(object.optInt("weight"));
            voucher.setMinQty(object.optInt("min_qty"));
            voucher.setMaxQty(object.optInt("max_qty"));
            voucher.setProductId(object.optString("product_id"));
            JSONObject provider = object.optJSONObject("provider");
            if (provider != null) {
                voucher.setProviderId(provider.optInt("id"));
                voucher.setProviderName(provider.optString("name"));
            }
            vouchers.add(voucher);
        }
        return vouchers;
    }

    public void saveValidators(JSONArray validators) {
        preferences.edit().putString(KEY_VALIDATORS, validators.toString()).apply();
    }

    /** The cached provider validators; an empty array when none are cached. */
    public JSONArray getValidators() {
        return readArray(KEY_VALIDATORS);
    }

    /** Drops the cached vouchers of every product and the validators. */
    public void clearCache() {
        // Only the validators and the voucher caches are dropped; descriptions, login data and
        // configuration are kept.
        SharedPreferences.Editor editor = preferences.edit().remove(KEY_VALIDATORS);
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(KEY_VOUCHERS_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Adds descriptions (HTML) keyed by voucher id to the stored ones. */
    public void saveProductDescriptions(Map<String, String> descriptions) {
        // Merges into the stored object: new entries overwrite those with the same id and all
        // others stay.
        JSONObject stored = readObject(KEY_DESCRIPTIONS);
        try {
            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                stored.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            // A null key makes put throw; it is rethrown unchecked before anything is saved.
            throw new IllegalStateException(e);
        }
        preferences.edit().putString(KEY_DESCRIPTIONS, stored.toString()).apply();
    }

    /**
     * The stored description of a voucher, else the one stored for its product, else "".
     */
    public String getProductDescription(String productId, int voucherId) {
        JSONObject stored = readObject(KEY_DESCRIPTIONS);
        // The voucher id as decimal text is the key, e.g. 42 reads "42"; optString gives "" when
        // absent, so a missing or empty description falls through to the product's.
        String description = stored.optString(String.valueOf(voucherId));
        if (description.isEmpty() && productId != null) {
            description = stored.optString(productId);
        }
        return description;
    }

    public boolean isSortByPrice() {
        return preferences.getBoolean(KEY_SORT_BY_PRICE, false);
    }

    public void setSortByPrice(boolean sortByPrice) {
        preferences.edit().putBoolean(KEY_SORT_BY_PRICE, sortByPrice).apply();
    }

    // ---------------------------------------------------------------- misc

    /** Unix seconds of the last complaint sent. */
    public long getLastFeedbackTime() {
        // 0 when nothing has been sent yet.
        return preferences.getLong(KEY_LAST_FEEDBACK_TIME, 0L);
    }

    public void setLastFeedbackTime(long time) {
        preferences.edit().putLong(KEY_LAST_FEEDBACK_TIME, time).apply();
    }

    /** Unix seconds of the last payment confirmation sent. */
    public long getLastConfirmTime() {
        return preferences.getLong(KEY_LAST_CONFIRM_TIME, 0L);
    }

    public void setLastConfirmTime(long time) {
        preferences.edit().putLong(KEY_LAST_CONFIRM_TIME, time).apply();
    }

    /** Receipt paper sizes a printer can take. */
    public List<String> getPaperSizes() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove sizes.
        return Arrays.asList("58mm", "80mm");
    }

    /** A price as rupiah text, e.g. 5000 -> "Rp 5.000". */
    public String formatPrice(double price) {
        // Separators are set explicitly so the result does not depend on the platform's locale
        // data: 5000 gives "Rp 5.000", 1234.5 gives "Rp 1.234,5", and more than two decimals are
        // rounded half-even, e.g. 0.125 gives "Rp 0,12".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("in", "ID"));
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        DecimalFormat format = new DecimalFormat("#,##0.##", symbols);
        return "Rp " + format.format(price);
    }

    /**
     * A missing key parses "[]", and unparseable text also gives an empty array instead of an
     * exception, so each list getter falls back to empty.
     */
    private JSONArray readArray(String key) {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Same for objects: missing or corrupt text gives an empty object, so description lookups
     * return "".
     */
    private JSONObject readObject(String key) {
        try {
            return new JSONObject(preferences.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
