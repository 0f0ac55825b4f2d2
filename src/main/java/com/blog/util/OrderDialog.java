/*
 * Runs an order flow for one product as a bottom sheet that picks one screen per show() call from
 * the fields set so far: the empty-shipping prompt, quantity entry, phone and customer id entry,
 * the saved shipping list, or the order details. Input screens store what the user entered in
 * fields and call reopen(), which builds a fresh OrderDialog carrying those values, so show()
 * picks the next screen. On the details screen the buy button runs prepareOrder, which builds the
 * request params, may add a GPS fix through addLocation, and hands them to submitOrder, which
 * waits on a broadcast token when the server asks for one. When an OrderListener is set it
 * receives errors and the created order id; otherwise errors appear as messages, and success opens
 * the transaction details and finishes the activity. setProduct must run before show(), because
 * show() reads product and labels.
 */
package com.blog.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.widgets.LoadingDialog;
import com.w38s.utils.ApiClient;
import com.w38s.utils.DatabaseHelper;
import com.blog.model.BankAccount;
import com.blog.model.Location2;
import com.blog.model.Preferences;
import com.blog.model.ShippingAddress2;
import com.blog.model.Session2;
import com.blog.model.Transaction;

import id.konter.R;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the order state across one screen, and reopen() carries it to the next instance. The
 * loading dialog and token receiver fields are shared by the location wait and the order request,
 * so one spinner covers both.
 */
public class OrderDialog extends BottomSheetDialog {
    private Session2 session;
    private SQLiteDatabase database;
    private OrderListener listener;
    /**
     * Loaded from session.getProductInfo in setProduct. When its getLabel() is not null, a
     * customer id is required and shown; its other getters supply captions on the details screen.
     */
    private Location2 labels;
    private Transaction product;
    /**
     * Null until a row is tapped in the shipping list, then passed on through reopen(). When set,
     * prepareOrder adds the shipping params, showDetails fills the shipment section, and show()
     * stops offering the shipping list.
     */
    private ShippingAddress2 shippingAddress;
    /**
     * Set by tapping a row in the courier picker. showDetails reads it whenever shippingAddress is
     * set, so reopen() carries the two together.
     */
    BankAccount courier;
    /**
     * Zero means no quantity chosen yet. Both requests send "1" in that case, and show() asks for
     * a quantity only while this is outside getMinQty()..getMaxQty() and getMaxQty() is above 1.
     */
    private int quantity;
    /**
     * An empty phone or customerId counts as not entered in show(). The two initial values only
     * prefill the phone input screen, and reopen() does not copy them.
     */
    private String customerId = "", phone = "", initialCustomerId, initialPhone;
    /**
     * showDetails resets this to "balance", and a tap in the payment picker replaces it with that
     * method's getLanguage(). prepareOrder sends "" if it is still null.
     */
    String paymentMethod;
    private Drawable productImage, paymentIcon;
    private Activity activity;
    private LoadingDialog loadingDialog;
    /**
     * Holds the payment or courier picker that is open. Both adapters dismiss it on a tap, so only
     * the most recently created picker is dismissed.
     */
    AlertDialog dialog;
    /**
     * Non-null only while a GPS fix is pending. The fix callback and the 5 s timeout each clear it
     * before they submit, and each acts only if it is still set, so the order goes out once.
     */
    private LocationListener locationListener;
    /**
     * Registered on the first submitOrder of a chain and reused by token resubmits. Every path
     * that ends the chain unregisters it and sets it to null.
     */
    private BroadcastReceiver tokenReceiver;

    /**
     * quantity starts at 0 so show() can ask for it. The readable database opened here serves the
     * shipping_address count in show() and the list in showShippingList().
     */
    public OrderDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        session = Session2.getInstance(activity);
        quantity = 0;
        database = new DatabaseHelper(activity).getReadableDatabase();
    }

    // The database is read only while show() picks the screen, and each dialog is shown once,
    // so it is closed when the dialog is dismissed.
    @Override
    protected void onStop() {
        super.onStop();
        database.close();
    }

    private void setCourier(BankAccount courier) {
        this.courier = courier;
    }

    private void setShippingAddress(ShippingAddress2 shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Lists every payment method, including those the adapter greys out and disables. nameView is
     * the label of the selected-payment row on the details screen, and the adapter updates it when
     * a method is picked.
     */
    private void showPaymentDialog(ArrayList<Preferences> items, TextView nameView) {
        View content = View.inflate(getContext(), R.layout.order_payment_dialog, null);
        RecyclerView recyclerView = content.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new PaymentAdapter(items, nameView));

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setCancelable(true);
        builder.setView(content);

        // Kept in the shared dialog field so that PaymentAdapter can dismiss the picker once a
        // method is tapped.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The lint suppression relies on prepareOrder, which routes here only below API 23 or when
     * fine location has been granted. Shows the spinner, then either waits for one GPS fix (at
     * most 5 s) before submitting, or submits at once when the GPS provider is off.
     */
    @SuppressLint("MissingPermission")
    private void addLocation(final Map<String, String> params) {
        // The spinner is built lazily and stored in the field that submitOrder checks, so
        // submitOrder reuses the spinner that is already showing instead of opening a second one.
        if (loadingDialog == null) {
            LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(getContext());
            builder.setMessage(getContext().getString(R.string.processing));
            builder.setCancelable(false);
            loadingDialog = builder.build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Removing updates and clearing the field first tells the pending timeout that
                    // the fix has already submitted.
                    manager.removeUpdates(this);
                    locationListener = null;
                    // The coordinates are added as strings to the same map that submitOrder sends,
                    // next to the params from prepareOrder.
                    params.put("latitude", String.valueOf(location.getLatitude()));
                    params.put("longitude", String.valueOf(location.getLongitude()));
                    submitOrder(params);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String s) {

                }

                @Override
                public void onProviderDisabled(String s) {

                }
            };
            // 2000 ms is the minimum interval between updates and 0 m the minimum distance; only
            // the first callback is used.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000,
                    0, locationListener);
            // Submit without coordinates if no fix arrives in time
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Still set means no fix arrived within 5000 ms, so updates stop and the order
                    // goes out without latitude and longitude. If the fix came first, this does
                    // nothing.
                    if (locationListener != null) {
                        manager.removeUpdates(locationListener);
                        locationListener = null;
                        submitOrder(params);
                    }
                }
            }, 5000);
        }
        else {
            // With the GPS provider off there is no wait, and the params carry no coordinates.
            submitOrder(params);
        }
    }

    /**
     * Turns each shipping cost into a BankAccount whose fields hold courier data: account holder
     * gets id, branch gets name, legacy code gets cost, bank name gets cost_str, account number
     * gets the estimation text, legacy flag gets payment_amount, and swift code gets
     * payment_amount_str. CourierAdapter, showDetails and prepareOrder read these getters back.
     */
    private void showCourierDialog(JSONArray jCosts) {
        String estimationText = getContext().getResources().getString(R.string._estimation_);
        ArrayList<BankAccount> items = new ArrayList<>();
        try {
            for (int i = 0; i < jCosts.length(); i++) {
                JSONObject jCost = jCosts.getJSONObject(i);
                BankAccount item = new BankAccount();
                item.setAccountHolder(jCost.getString("id"));
                item.setBranch(jCost.getString("name"));
                item.setLegacyCode(jCost.getInt("cost"));
                item.setBankName(jCost.getString("cost_str"));
                // The etd value replaces {EST} in the _estimation_ string. For example, an etd of
                // "2-3" is put where {EST} stood, and showDetails later shows this text from its
                // sixth character on.
                item.setAccountNumber(estimationText.replace("{EST}", jCost.getString("etd")));
                item.setLegacyFlag(jCost.getInt("payment_amount"));
                item.setSwiftCode(jCost.getString("payment_amount_str"));
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View content = View.inflate(getContext(), R.layout.order_courier_dialog, null);
        RecyclerView recyclerView = content.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new CourierAdapter(items));

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setCancelable(true);
        builder.setView(content);

        // Stored in the shared dialog field so that CourierAdapter can dismiss the picker before
        // it reopens.
        dialog = builder.create();
        dialog.show();
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Posts params to the order endpoint. A created order (success and status both true) saves the
     * phone and hands on the id. A response with status false and need_token true keeps the
     * spinner and receiver waiting, and a token broadcast adds "token" to the same map and calls
     * this method again. Every other outcome tears down the receiver and spinner and reports an
     * error.
     */
    private void submitOrder(final Map<String, String> params) {
        if (loadingDialog == null) {
            LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(getContext());
            builder.setMessage(getContext().getString(R.string.processing));
            builder.setCancelable(false);
            loadingDialog = builder.build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        // Resubmits the order once a token is broadcast
        if (tokenReceiver == null) {
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without a token ends the wait quietly: the receiver is
                    // unregistered and the spinner closed, with no error shown.
                    if (intent.getStringExtra("token") != null) {
                        params.put("token", intent.getStringExtra("token"));
                        submitOrder(params);
                    }
                    else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        loadingDialog.dismiss();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.w38s.TOKEN_RECEIVER");
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it does not
            // take broadcasts from other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(tokenReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                activity.registerReceiver(tokenReceiver, intentFilter);
            }
        }

        // The whole map is sent on every call, so a resubmit after a token repeats every earlier
        // param and adds the token.
        new ApiClient(activity).request(session.getApiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                activity.unregisterReceiver(tokenReceiver);
                tokenReceiver = null;
                loadingDialog.dismiss();
                showError(error);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jResponse = new JSONObject(response);
                    // Two flags are checked: "success" at the top level, then "status". Only both
                    // being true counts as a created order.
                    if (jResponse.getBoolean("success")) {
                        if (jResponse.getBoolean("status")) {
                            activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;
                            loadingDialog.dismiss();
                            // Only a created order stores the phone as last_phone, which
                            // showPhoneInput uses as its fallback prefill. This stores the phone
                            // field, not the shipping phone that prepareOrder may have sent.
                            session.getPreferences().edit().putString("last_phone", phone).apply();
                            int id = jResponse.getJSONObject("results").getInt("id");
                            // With no listener, the new order id goes to
                            // TransactionDetailsActivity as the "id" extra and the host activity
                            // is finished.
                            if (listener == null) {
                                Intent intent = new Intent(getContext(), TransactionDetailsActivity.class);
                                intent.putExtra("id", id);
                                getContext().startActivity(intent);
                                activity.finish();
                            }
                            else {
                                listener.onOrderCreated(id);
                            }

                        }
                        // When a token is needed, keep waiting for the receiver
                        else if (!jResponse.has("need_token") || (jResponse.has("need_token") && !jResponse.getBoolean("need_token"))) {
                            activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;
                            loadingDialog.dismiss();
                            showError(jResponse.getString("message"));
                        }
                    }
                    else {
                        // A top-level failure shows the server's message after the same teardown
                        // as the other end paths.
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        loadingDialog.dismiss();
                        showError(jResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or any key that is read here but missing, also ends the
                    // chain and shows the parser's message.
                    activity.unregisterReceiver(tokenReceiver);
                    tokenReceiver = null;
                    loadingDialog.dismiss();
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the courier options for the chosen shippingAddress. On success,
     * shipping_costs.results goes to showCourierDialog; a failure at either success level, or bad
     * JSON, goes to showError.
     */
    private void requestShippingCosts() {
        LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(getContext());
        builder.setMessage(getContext().getString(R.string.processing));
        builder.setCancelable(false);
        // This spinner is a local that hides the field, so it is separate from the one submitOrder
        // and addLocation share.
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();

        // The cost request is sent to the "get" endpoint, with every key nested under
        // requests[shipping_costs].
        Map<String, String> params = session.getBaseParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(product.getId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
        // A quantity of 0 means none was asked, since show() skips quantity entry when getMaxQty()
        // is 1 or less, so one unit is priced.
        params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        new ApiClient(activity).request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                showError(error);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jResponse = new JSONObject(response);
                    if (jResponse.getBoolean("success")) {
                        JSONObject jShippingCosts = jResponse.getJSONObject("shipping_costs");
                        if (jShippingCosts.getBoolean("success")) {
                            JSONArray jResults = jShippingCosts.getJSONArray("results");
                            showCourierDialog(jResults);
                        }
                        else {
                            showError(jShippingCosts.getString("message"));
                        }
                    }
                    else {
                        showError(jResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces this sheet with a fresh instance so that show() chooses the next screen from the
     * updated fields. Not copied: paymentIcon, the initial customer id and phone, and
     * paymentMethod, which showDetails resets.
     */
    final void reopen() {
        if (super.isShowing()) {
            dismiss();
        }
        OrderDialog dialog = new OrderDialog(activity);
        dialog.setQuantity(quantity);
        // setProduct also reloads labels for the new instance.
        dialog.setProduct(product);
        dialog.setCustomerId(customerId);
        // setPhone normalises the phone again here. For example, a typed "+62 812-34" becomes
        // "6281234" and then "081234".
        dialog.setPhone(phone);
        dialog.setProductImage(productImage);
        dialog.setCourier(courier);
        dialog.setShippingAddress(shippingAddress);
        dialog.setListener(listener);
        dialog.show();
    }

    /**
     * With a listener set, the error goes to onError and nothing is shown here; otherwise it
     * appears through MessageUtil.
     */
    private void showError(String error) {
        if (listener == null) {
            MessageUtil.showMessage(getContext(), error, false);
        }
        else {
            listener.onError(error);
        }
    }

    /**
     * Builds the order params from the current fields, then picks whether a location fix is
     * attempted before submitOrder.
     */
    private void prepareOrder() {
        Map<String, String> params = session.getBaseParams();
        params.put("voucher_id", String.valueOf(product.getId()));
        // setCustomerId already turns null into "", so this in practice passes the customer id as
        // it stands.
        params.put("id_plgn", customerId == null || customerId.isEmpty() ? "" : customerId);
        params.put("phone", phone);
        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        if (shippingAddress != null) {
            // When a shipping address is set, its phone replaces the phone typed on the phone
            // screen.
            params.put("phone", shippingAddress.getPhone());
            params.put("shipping[name]", shippingAddress.getReceiverName());
            params.put("shipping[phone]", shippingAddress.getPhone());
            params.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            params.put("shipping[postal_code]", shippingAddress.getPostalCode());
            params.put("shipping[address]", shippingAddress.getAddress());
        }
        if (courier != null) {
            // The courier id comes from the account holder field, which showCourierDialog filled
            // from the cost's "id".
            params.put("shipping[courier_id]", courier.getAccountHolder());
        }
        // An empty payment value is sent only if showDetails never ran on this instance.
        params.put("payment", paymentMethod == null ? "" : paymentMethod);

        // Only API 23 and above without fine location permission skip the GPS step. Lower API
        // levels and granted permission go through addLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            submitOrder(params);
        }
        else {
            addLocation(params);
        }
    }

    /**
     * Shown when the product needs shipping but no address is saved. Adding one opens
     * ShippingAddressActivity, and this sheet is not reopened afterwards.
     */
    private void showEmptyShipping() {
        final View view = View.inflate(getContext(), R.layout.order_empty_shipping_dialog, null);

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDialog.super.dismiss();
            }
        });

        view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
            }
        });

        // show() sets the content view through one of these screen builders before it calls
        // super.show().
        super.setContentView(view);

        // The content height is only known after layout, so the peek height is set in onShow.
        // Matching it to the content shows the whole screen when the sheet first opens.
        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout frameLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (frameLayout != null) {
                    BottomSheetBehavior.from(frameLayout).setPeekHeight(view.getHeight());
                }
            }
        });
    }

    /**
     * Fills the confirmation screen from product, labels, shippingAddress, courier, quantity,
     * phone and customerId, sets up payment selection, and wires the buy button to prepareOrder.
     */
    private void showDetails() {
        final View view = View.inflate(getContext(), R.layout.order_details_dialog, null);

        ImageView imageView = view.findViewById(R.id.imageView);
        // Without an image, the view is removed from the layout rather than left blank.
        if (productImage != null) {
            imageView.setImageDrawable(productImage);
        }
        else {
            imageView.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.productName)).setText(labels.getCountry());
        ((TextView) view.findViewById(R.id.providerName)).setText(product.getProviderName());
        ((TextView) view.findViewById(R.id.labelProviderName)).setText(labels.getZipCode());
        ((TextView) view.findViewById(R.id.voucher)).setText(product.getName());
        ((TextView) view.findViewById(R.id.labelVoucher)).setText(labels.getStreet());

        // The product description is HTML from the session and goes into a WebView. Any link tapped
        // in it closes this dialog and is opened through session.openUrl instead of inside the
        // view.
        String description = session.getProductDescription(product.getProductId(), product.getId());
        // The description block stays in its default layout visibility unless there is text to
        // load.
        if (description != null && !description.isEmpty()) {
            WebView webView = view.findViewById(R.id.webView);
            // A fixed user agent string is sent for any load made from this WebView.
            webView.getSettings().setUserAgentString("WebView");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    dismiss();
                    session.openUrl(url);
                    return true;
                }
            });

            // The asset base URL lets asset paths in the page resolve. The description is placed
            // inside the body as it is, with no escaping.
            webView.loadDataWithBaseURL(
                    "file:///android_asset/",
                    "<!DOCTYPE html>" +
                            "<html>" +
                            "<head>" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                            "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">" +
                            "<style type=\"text/css\">" +
                            "@font-face{" +
                            "font-family: 'OpenSans-Regular'; " +
                            "src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');" +
                            "}" +
                            "body{" +
                            "font-family: 'OpenSans-Regular';" +
                            "}" +
                            "</style>" +
                            "</head>" +
                            "<body>" +
                            description +
                            "</body>" +
                            "</html>",
                    "text/html", "UTF-8", null);

            view.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }

        // The shipment section and the amount come from the courier, using payment_amount_str,
        // instead of the product price.
        if (shippingAddress != null) {
            ((TextView) view.findViewById(R.id.shippingReceiver)).setText(shippingAddress.getReceiverName());
            ((TextView) view.findViewById(R.id.shippingPhone)).setText(shippingAddress.getPhone());
            // The address reads as "address city - province postalCode".
            String address = shippingAddress.getAddress() + " " + shippingAddress.getCity() + " - "
                    + shippingAddress.getProvince() + " " + shippingAddress.getPostalCode();
            ((TextView) view.findViewById(R.id.shippingAddress)).setText(address);
            ((TextView) view.findViewById(R.id.courierName)).setText(courier.getBranch());
            ((TextView) view.findViewById(R.id.courierCost)).setText(courier.getBankName());
            ((TextView) view.findViewById(R.id.etd)).setText(courier.getAccountNumber().substring(5));
            ((TextView) view.findViewById(R.id.paymentAmount)).setText(courier.getSwiftCode());
        }
        else {
            // Without shipping, the shipment section is hidden and the amount shown is the
            // product's own price text.
            view.findViewById(R.id.shipment).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.paymentAmount)).setText(product.getPriceStr());
        }

        // A zero getShipping() marks an order that needs a phone and, when labels has a label, a
        // customer id. Otherwise those rows are hidden.
        if (product.getShipping() == 0) {
            // A null label hides the customer id row and its divider, but the phone row is still
            // shown.
            if (labels.getLabel() != null) {
                ((TextView) view.findViewById(R.id.customerId)).setText(customerId);
                ((TextView) view.findViewById(R.id.labelCustomerId)).setText(labels.getLabel());
            }
            else {
                view.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
                view.findViewById(R.id.customerIdDivider).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.phoneNumber)).setText(phone);
        }
        else {
            view.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
            view.findViewById(R.id.customerIdDivider).setVisibility(View.GONE);
            view.findViewById(R.id.layoutPhone).setVisibility(View.GONE);
            view.findViewById(R.id.phoneDivider).setVisibility(View.GONE);
        }

        // For example, a price of 10000 with a quantity of 3 shows formatPrice(10000) + " x 3 = "
        // + formatPrice(30000). Quantities of 0 and 1 show the plain price text.
        if (quantity > 1) {
            String price = session.formatPrice(product.getPrice()) + " x " + quantity
                    + " = " + session.formatPrice(product.getPrice() * quantity);
            ((TextView) view.findViewById(R.id.price)).setText(price);
        }
        else {
            ((TextView) view.findViewById(R.id.price)).setText(product.getPriceStr());
        }

        // Close leaves the flow without reopening, so no later screen appears.
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderDialog.super.dismiss();
            }
        });

        // Payment defaults to "balance" in both branches, since reopen() does not carry
        // paymentMethod.
        final ArrayList<Preferences> paymentMethods = session.getPaymentMethods();
        if (paymentMethods.size() == 0) {
            // With no methods configured, balance is the only option and the selection row is
            // hidden.
            paymentMethod = "balance";
            view.findViewById(R.id.selectedPaymentLayout).setVisibility(View.GONE);
            view.findViewById(R.id.selectedPaymentDivider).setVisibility(View.GONE);
        }
        else {
            // One map holds both directions, code to name and name to code, so get("balance")
            // gives the display name of the method whose getLanguage() is "balance". A later entry
            // overwrites an earlier one with the same key.
            Map<String, String> paymentMethodsMap = new HashMap<>();
            ArrayList<String> paymentMethodsList = new ArrayList<>();
            for (int i = 0; i < paymentMethods.size(); i++) {
                Preferences preferences = paymentMethods.get(i);
                paymentMethodsMap.put(preferences.getLanguage(), preferences.getCurrency());
                paymentMethodsMap.put(preferences.getCurrency(), preferences.getLanguage());
                // Only methods whose isDarkMode() is false count as choosable; the picker still
                // shows the others, disabled.
                if (!preferences.isDarkMode()) {
                    paymentMethodsList.add(preferences.getCurrency());
                }
            }

            paymentMethod = "balance";
            final TextView nameView = view.findViewById(R.id.selectedPaymentName);
            nameView.setText(paymentMethodsMap.get("balance"));
            // For example, if the only choosable method's name equals the balance name, there is
            // nothing to choose, so the row is hidden. Any other list lets the row open the
            // picker.
            if (paymentMethodsList.size() == 1 && paymentMethodsList.get(0).equals(paymentMethodsMap.get("balance"))) {
                view.findViewById(R.id.selectedPaymentLayout).setVisibility(View.GONE);
                view.findViewById(R.id.selectedPaymentDivider).setVisibility(View.GONE);
            }
            else {
                view.findViewById(R.id.selectedPaymentLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPaymentDialog(paymentMethods, nameView);
                    }
                });
            }
        }

        MaterialButton button = view.findViewById(R.id.buttonBuy);
        // Product id prefixes are checked case-sensitively before the lowercased name prefixes,
        // and the first match sets the label. If none match, the layout's own text stays.
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
            button.setText(R.string.rent_now);
        }
        else if (product.getProductId().startsWith("donasi")) {
            button.setText(R.string.donation_now);
        }
        else if (product.getName().toLowerCase().startsWith("cek")) {
            button.setText(R.string.cek_now);
        }
        else if (product.getName().toLowerCase().startsWith("bayar")) {
            button.setText(R.string.bayar_now);
        }
        // Payment must already be chosen here, because prepareOrder reads paymentMethod when this
        // is tapped.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareOrder();
            }
        });

        super.setContentView(view);

        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout frameLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (frameLayout != null) {
                    BottomSheetBehavior.from(frameLayout).setPeekHeight(view.getHeight());
                }
            }
        });
    }

    /**
     * Collects the phone, plus a customer id when labels.getLabel() is set. The next button and
     * the keyboard Done action run the same checks, store the values and call reopen().
     */
    private void showPhoneInput() {
        final View view = View.inflate(getContext(), R.layout.order_phone_number_dialog, null);

        final TextInputEditText customerId = view.findViewById(R.id.customerId);
        // TextInputLayout wraps its edit text in an inner frame, so two getParent() steps reach
        // the layout used for hints, icons and errors.
        final TextInputLayout customerIdParent = (TextInputLayout) customerId.getParent().getParent();
        // The customer id field is shown and required only when a label exists. The label becomes
        // its hint and its name in the error message.
        if (labels.getLabel() != null) {
            customerIdParent.setHint(labels.getLabel());
            customerIdParent.setVisibility(View.VISIBLE);
            if (paymentIcon != null) {
                customerIdParent.setEndIconDrawable(paymentIcon);
            }
            // getColorStateList(int) without a theme argument is used, so the tint comes from the
            // resource as defined.
            customerIdParent.setEndIconTintList(activity.getResources().getColorStateList(R.color.colorPrimary));
        }

        final TextInputEditText phoneNumber = view.findViewById(R.id.phoneNumber);
        final TextInputLayout phoneNumberParent = (TextInputLayout) phoneNumber.getParent().getParent();

        // The end icons do something only when a listener exists. It receives the edit text so
        // that it can fill the field, for example from a picker.
        if (listener != null) {
            customerIdParent.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCustomerIdIconClick(customerId);
                }
            });

            phoneNumberParent.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPhoneIconClick(phoneNumber);
                }
            });
        }

        // The phone is prefilled from initialPhone first, else from the stored last_phone. The
        // customer id comes only from initialCustomerId. The cursor is placed at the end of the
        // prefilled text.
        String last_phone = session.getPreferences().getString("last_phone", null);
        if (initialCustomerId != null) {
            customerId.setText(initialCustomerId);
            customerId.setSelection(initialCustomerId.length());
        }
        if (initialPhone != null) {
            phoneNumber.setText(initialPhone);
            phoneNumber.setSelection(initialPhone.length());
        }
        else if (last_phone != null) {
            phoneNumber.setText(last_phone);
            phoneNumber.setSelection(last_phone.length());
        }

        phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the default action handling go on as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Editable customerIdValue = customerId.getText();
                    Editable phoneNumberValue = phoneNumber.getText();
                    if (phoneNumberValue != null) {
                        // last_phone is saved before any check, so an empty or rejected entry is
                        // stored too.
                        session.getPreferences().edit().putString("last_phone", phoneNumberValue.toString()).apply();
                    }
                    // The customer id is checked before the phone, so a tap with both fields empty
                    // marks only the customer id.
                    if (labels.getLabel() != null && (customerIdValue == null || customerIdValue.length() == 0)) {
                        customerIdParent.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", labels.getLabel()));
                    }
                    else if (phoneNumberValue == null || phoneNumberValue.length() == 0) {
                        phoneNumberParent.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", getContext().getString(R.string.phone_number)));
                        phoneNumberParent.setErrorEnabled(true);
                    }
                    else {
                        // The raw typed text is stored. setPhone, called in reopen(), normalises
                        // it on the new instance.
                        phone = phoneNumberValue.toString();
                        if (customerIdValue != null) {
                            OrderDialog.this.customerId = customerIdValue.toString();
                        }
                        reopen();
                    }
                }
                return false;
            }
        });

        // The white filter colours the button icon.
        final FloatingActionButton nextButton = view.findViewById(R.id.next);
        nextButton.setColorFilter(Color.WHITE);

        // Hide the next button while the keyboard is shown
        KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean keyboardVisible) {
                nextButton.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            }
        });

        // Same checks and effects as the Done action above, for the next button.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable customerIdValue = customerId.getText();
                Editable phoneNumberValue = phoneNumber.getText();
                if (phoneNumberValue != null) {
                    session.getPreferences().edit().putString("last_phone", phoneNumberValue.toString()).apply();
                }
                if (labels.getLabel() != null && (customerIdValue == null || customerIdValue.length() == 0)) {
                    customerIdParent.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", labels.getLabel()));
                }
                else if (phoneNumberValue == null || phoneNumberValue.length() == 0) {
                    phoneNumberParent.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", getContext().getString(R.string.phone_number)));
                    phoneNumberParent.setErrorEnabled(true);
                }
                else {
                    phone = phoneNumberValue.toString();
                    if (customerIdValue != null) {
                        OrderDialog.this.customerId = customerIdValue.toString();
                    }
                    reopen();
                }
            }
        });

        // The window can be null before the dialog is attached, so the mode is set only when it
        // exists.
        if (getWindow() != null) {
            // The keyboard opens and the sheet resizes above it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // The phone screen is shown when the details condition in show() fails, so it keeps being
        // offered until phone and, when required, customer id are entered.
        super.setContentView(view);

        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout frameLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (frameLayout != null) {
                    BottomSheetBehavior.from(frameLayout).setPeekHeight(view.getHeight());
                }
            }
        });
    }

    /**
     * Accepts a quantity from getMinQty() to getMaxQty(), both included, and starts the field at
     * getMinQty().
     */
    private void showQuantityInput() {
        // For example, with min 1 and max 10, "0" and "11" show the error. "5" sets quantity to 5
        // and reopens, and show() then passes the quantity check.
        final View view = View.inflate(getContext(), R.layout.order_quantity_dialog, null);

        final TextInputEditText quantity = view.findViewById(R.id.quantity);
        // The field starts at the minimum, which is an accepted value.
        quantity.setText(String.valueOf(product.getMinQty()));
        // setSelection(1) assumes getMinQty() has at least one digit in its text form.
        quantity.setSelection(1);

        final TextInputLayout quantityParent = (TextInputLayout) quantity.getParent().getParent();
        // The helper text doubles as the error, with {MIN} and {MAX} filled in, for example 1 and
        // 10.
        final String error = activity.getString(R.string.quantity_helper)
                .replace("{MIN}", String.valueOf(product.getMinQty()))
                .replace("{MAX}", String.valueOf(product.getMaxQty()));

        quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Editable quantityValue = quantity.getText();
                    // Integer.parseInt throws NumberFormatException on a value too large for an
                    // int. If the field allows other characters, those throw too. Either shows the
                    // range error.
                    try {
                        // An empty field fails before parsing, and the parsed value is compared
                        // against both bounds.
                        if (quantityValue == null || quantityValue.length() == 0 || Integer.parseInt(quantityValue.toString()) < product.getMinQty()
                                || Integer.parseInt(quantityValue.toString()) > product.getMaxQty()) {
                            quantityParent.setError(error);
                            quantityParent.setErrorEnabled(true);
                        }
                        else {
                            // Only a value within both bounds reaches this field and triggers
                            // reopen().
                            OrderDialog.this.quantity = Integer.parseInt(quantityValue.toString());
                            reopen();
                        }
                    } catch (NumberFormatException e) {
                        quantityParent.setError(error);
                        quantityParent.setErrorEnabled(true);
                    }
                }
                // Returning false keeps default IME handling after the check.
                return false;
            }
        });

        // Mirrors the next button on the phone screen: white icon, hidden while the keyboard is
        // up.
        final FloatingActionButton next = view.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);

        // Hide the next button while the keyboard is shown
        KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean keyboardVisible) {
                next.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            }
        });

        // Same validation as the Done action, for the next button.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable quantityValue = quantity.getText();
                try {
                    if (quantityValue == null || quantityValue.length() == 0 || Integer.parseInt(quantityValue.toString()) < product.getMinQty()
                            || Integer.parseInt(quantityValue.toString()) > product.getMaxQty()) {
                        quantityParent.setError(error);
                        quantityParent.setErrorEnabled(true);
                    }
                    else {
                        OrderDialog.this.quantity = Integer.parseInt(quantityValue.toString());
                        reopen();
                    }
                } catch (NumberFormatException e) {
                    quantityParent.setError(error);
                    quantityParent.setErrorEnabled(true);
                }
            }
        });

        // The keyboard opens and the sheet resizes above it, as on the phone screen.
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        super.setContentView(view);

        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout frameLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (frameLayout != null) {
                    BottomSheetBehavior.from(frameLayout).setPeekHeight(view.getHeight());
                }
            }
        });

    }

    /**
     * Lists every saved address newest first, by descending id. Tapping one stores it, closes this
     * sheet and fetches courier costs; the pick made in the courier list then reopens the flow.
     */
    private void showShippingList() {
        final View view = View.inflate(getContext(), R.layout.order_shipping_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        final ArrayList<ShippingAddress2> items = new ArrayList<>();
        // The cursor is read once into items and closed, so the adapter does not depend on the
        // database staying open.
        Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
        int count = cursor.getCount();
        cursor.moveToFirst();
        // Iterates by count, so an empty table leaves items empty and the list blank.
        for (int i = 0; i < count; i++) {
            ShippingAddress2 entry = new ShippingAddress2();
            entry.setId(cursor.getInt(cursor.getColumnIndex("id")));
            entry.setReceiverName(cursor.getString(cursor.getColumnIndex("name")));
            entry.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            entry.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
            entry.setProvince(cursor.getString(cursor.getColumnIndex("province")));
            entry.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
            entry.setCity(cursor.getString(cursor.getColumnIndex("city")));
            entry.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
            entry.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            items.add(entry);
            cursor.moveToNext();
        }
        cursor.close();

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<ShippingViewHolder>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public void onBindViewHolder(final ShippingViewHolder holder, final int position) {
                final ShippingAddress2 item = items.get(position);
                // Only the first row shows its divider.
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.receiverName.setText(item.getReceiverName());
                holder.phoneText.setText(item.getPhone());

                String address = item.getAddress() + ", " + item.getCity()
                        + ", " + item.getProvince() + " " + item.getPostalCode();
                holder.addressText.setText(address);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The address is stored on this instance before dismiss. CourierAdapter's
                        // reopen(), also on this instance, then copies it to the next sheet.
                        shippingAddress = items.get(position);
                        dismiss();
                        // Costs are fetched after dismiss. The courier picker they lead to is a
                        // separate alert dialog, not this sheet.
                        requestShippingCosts();
                    }
                });
            }

            @Override
            public ShippingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list, parent, false);
                return new ShippingViewHolder(view);
            }
        });

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Opens ShippingAddressActivity with add=true, like the empty-shipping screen does.
        view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
            }
        });

        super.setContentView(view);

        super.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FrameLayout frameLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (frameLayout != null) {
                    BottomSheetBehavior.from(frameLayout).setPeekHeight(view.getHeight());
                }
            }
        });
    }

    /**
     * Used only as the end icon of the customer id field, and reopen() does not pass it on.
     */
    public void setPaymentIcon(Drawable paymentIcon) {
        this.paymentIcon = paymentIcon;
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * Must run before show(), because both show() and showDetails read labels, which is loaded
     * here for the product id.
     */
    public void setProduct(Transaction product) {
        this.product = product;
        labels = session.getProductInfo(product.getProductId());
    }

    /**
     * Null becomes "", so customerId.isEmpty() in show() does not throw.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId == null ? "" : customerId;
    }

    public void setProductImage(Drawable drawable) {
        productImage = drawable;
    }

    /**
     * Prefills the customer id field on the phone screen only; it does not satisfy show() on its
     * own.
     */
    public void setInitialCustomerId(String customerId) {
        this.initialCustomerId = customerId;
    }

    /**
     * Input shorter than 3 characters is kept as is, with null stored as "". Longer input is cut
     * to digits and a leading 628 becomes 08; for example "6281234" becomes "081234", while
     * "6221..." keeps its 62.
     */
    public void setPhone(String phone) {
        if (phone == null || phone.length() < 3) {
            if (phone == null) phone = "";
        }
        else {
            // Keep digits only and turn the 62 country prefix into a local 0
            phone = phone.replaceAll("[\\D]", "");
            // Stripping can leave fewer than 3 digits, as with "+-1"; those are kept unchanged.
            if (phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        this.phone = phone;
    }

    /**
     * Takes priority over the saved last_phone when prefilling the phone field.
     */
    public void setInitialPhone(String phone) {
        this.initialPhone = phone;
    }

    /**
     * For example, with min 1, max 5, quantity 0 and no shipping, quantity entry comes first.
     * After 3 is entered and the sheet reopens, an empty phone leads to phone entry, and once it
     * is filled the details are shown. A max of 1 skips quantity entry entirely.
     */
    @Override
    public void show() {
        // Picks one screen per show() call, first match wins: with getShipping() non-zero and no
        // saved shipping address, the empty-shipping screen comes first; then quantity entry while
        // quantity is outside getMinQty()..getMaxQty() and getMaxQty() exceeds 1; then details or the
        // shipping list when phone and customer id are ready or getShipping() is non-zero; otherwise
        // phone entry.
        if (product.getShipping() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
            // Checked first, so a shipping product with no saved address never reaches quantity or
            // details.
            showEmptyShipping();
        }
        else if ((product.getMinQty() > quantity || quantity > product.getMaxQty()) && product.getMaxQty() > 1) {
            showQuantityInput();
        }
        else if (!phone.isEmpty() && (labels.getLabel() == null || !customerId.isEmpty())
                || product.getShipping() != 0) {
            // Since && binds tighter than ||, the branch above is entered when phone is set and
            // (no label or customer id set), or when shipping is non-zero. Here shipping without
            // an address goes to the list.
            if (product.getShipping() != 0 && shippingAddress == null) {
                showShippingList();
            }
            else {
                showDetails();
            }
        }
        else {
            showPhoneInput();
        }
        // Shows the content that the screen builder set above.
        super.show();
    }

    /**
     * Uses a raw list whose items are cast to Preferences. getCurrency() is the shown name and
     * getLanguage() the code sent as payment.
     */
    class PaymentAdapter extends RecyclerView.Adapter<PaymentViewHolder> {
        final ArrayList items;
        final TextView nameView;

        PaymentAdapter(ArrayList items, TextView nameView) {
            this.items = items;
            this.nameView = nameView;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final PaymentViewHolder holder, final int position) {
            // Only the first row shows its divider.
            holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            holder.nameText.setText(((Preferences) items.get(position)).getCurrency());
            // A method with isDarkMode() true is grey, shows the icon and is disabled, and no
            // click listener is set for it here.
            if (((Preferences) items.get(position)).isDarkMode()) {
                holder.nameText.setTextColor(holder.nameText.getContext().getResources().getColor(R.color.gray));
                holder.iconView.setVisibility(View.VISIBLE);
                holder.itemView.setEnabled(false);
            }
            else {
                holder.nameText.setTextColor(holder.nameText.getContext().getResources().getColor(R.color.black));
                holder.iconView.setVisibility(View.GONE);
                // A recycled row may have been disabled for an earlier method.
                holder.itemView.setEnabled(true);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The code goes into paymentMethod for prepareOrder, and the name replaces
                        // the text on the details row.
                        paymentMethod = ((Preferences) items.get(position)).getLanguage();
                        nameView.setText(((Preferences) items.get(position)).getCurrency());
                    }
                });
            }
        }

        @Override
        public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_payment_list, parent, false);
            return new PaymentViewHolder(view);
        }
    }

    /**
     * Lists the BankAccount entries built in showCourierDialog. Picking one sets courier and
     * reopens, which leads to the details screen with shipping filled in.
     */
    class CourierAdapter extends RecyclerView.Adapter<CourierViewHolder> {
        final ArrayList items;

        CourierAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final CourierViewHolder holder, final int position) {
            holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            holder.nameText.setText(((BankAccount) items.get(position)).getBranch());
            // The row shows the whole estimation text, while showDetails shows it from its sixth
            // character on.
            holder.estimationText.setText(((BankAccount) items.get(position)).getAccountNumber());
            holder.costText.setText(((BankAccount) items.get(position)).getBankName());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // reopen() dismisses only if this sheet is still showing, and after a shipping
                    // pick it is not. The new instance gets both courier and shippingAddress.
                    courier = ((BankAccount) items.get(position));
                    reopen();
                }
            });
        }

        @Override
        public CourierViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_courier_list, parent, false);
            return new CourierViewHolder(view);
        }
    }

    /**
     * Holds the row views for PaymentAdapter.
     */
    class PaymentViewHolder extends RecyclerView.ViewHolder {
        View divider;
        TextView nameText;
        ImageView iconView;

        PaymentViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            nameText = view.findViewById(R.id.name);
            iconView = view.findViewById(R.id.icon);
        }
    }

    /**
     * Holds the row views for CourierAdapter: name, estimation and cost.
     */
    class CourierViewHolder extends RecyclerView.ViewHolder {
        View divider;
        TextView nameText, estimationText, costText;

        CourierViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            nameText = view.findViewById(R.id.name);
            estimationText = view.findViewById(R.id.estimation);
            costText = view.findViewById(R.id.cost);
        }
    }

    /**
     * Holds the row views for the saved shipping address list.
     */
    class ShippingViewHolder extends RecyclerView.ViewHolder {
        private View divider;
        private TextView receiverName, phoneText, addressText;

        ShippingViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            receiverName = view.findViewById(R.id.shippingReceiver);
            phoneText = view.findViewById(R.id.shippingPhone);
            addressText = view.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Setting a listener replaces the default handling: errors are no longer shown as messages,
     * and a new order no longer opens the details activity. The icon callbacks receive the edit
     * text to fill.
     */
    public interface OrderListener {
        void onCustomerIdIconClick(TextInputEditText customerId);
        void onPhoneIconClick(TextInputEditText phoneNumber);
        void onOrderCreated(int id);
        void onError(String error);
    }
}
