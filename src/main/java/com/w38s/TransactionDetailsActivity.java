/*
 * Shows one transaction, fetched from the server by its id, and handles everything the user can do
 * with it afterwards. onCreate calls loadTransaction, which fills the account, transaction,
 * testimonial, receipt, bank account and repeat-purchase fields from one "get" reply.
 * populateDetails then builds the views from those fields and adds actions to the toolbar menu
 * that onCreateOptionsMenu stored. While the transaction is in process or waiting for payment,
 * scheduleRefresh re-runs loadTransaction silently every five seconds, and the activity restarts
 * itself once the status settles. A successful transaction can be shared as a PNG rendered from a
 * receipt layout or printed through BluetoothPrinter, and the write*Receipt methods emit receipt
 * text and EscPosCodes sequences onto an OutputStream. Pending payments offer confirmation with a
 * reCAPTCHA or image captcha, cancellation and complaint forms.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.InputType;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.blog.util.MessageUtil;
import com.blog.util.OrderDialog;
import com.blog.model.BankAccount;
import com.blog.model.Location2;
import com.blog.model.Preferences;
import com.blog.model.Receipt;
import com.blog.model.ReviewItem;
import com.blog.model.Session2;
import com.blog.model.ShippingAddress2;
import com.blog.model.Transaction;
import com.blog.model.Transaction2;
import com.blog.model.UserAccount;
import com.w38s.utils.ApiClient;
import com.w38s.utils.BluetoothPrinter;
import com.w38s.utils.Toaster;
import com.w38s.widgets.LoadingDialog;

import id.konter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailsActivity extends FontActivity {
    /**
     * This activity, kept so that anonymous listeners and dialogs can reach a Context without
     * qualifying this.
     */
    Context context;
    ApiClient apiClient;
    Session2 session;
    ImageView arrowView;
    /**
     * SafetyNet reCAPTCHA site key from the last load; when it is null or empty, verifyAndPay
     * skips reCAPTCHA and asks the server for an image captcha straight away.
     */
    String recaptchaKey;
    UserAccount account;
    /**
     * Replaced by a new object on every successful load, polls included; its id is what each later
     * poll requests.
     */
    Transaction2 transaction;
    /**
     * Null unless a reply carried a testimonial object. It decides whether the testimonial button
     * opens the read-only review or the new-testimonial form, and a later reply without one leaves
     * the old value in place.
     */
    ReviewItem testimonial;
    LinearLayout detailsLayout;
    /**
     * Only looked up when the payment method is active in the saved list; startConfirmCountdown
     * uses it and so needs it to be set.
     */
    MaterialButton confirmButton;
    /**
     * The running confirm countdown, set back to null by onFinish.
     */
    CountDownTimer countdownTimer;
    /**
     * Server-defined print layout, set only when a reply has a receipt object; writePaymentReceipt
     * reads it and needs it non-null.
     */
    Receipt receipt;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Becomes true when the first poll fires and is never cleared in this instance. While it is
     * true, loads show no loading dialog and most failures schedule another poll instead of
     * closing the screen.
     */
    boolean silentRefresh = false;
    /**
     * Toolbar menu saved by onCreateOptionsMenu; share, print and cancel items are added to it
     * after the data has loaded.
     */
    Menu menu;
    /**
     * Created lazily by connectPrinter; disconnected, released and nulled when the screen is left
     * or destroyed.
     */
    BluetoothPrinter printer;
    /**
     * Socket of the current printer connection. It is cleared while a new connection is made and
     * lets showPrintDialog preselect the already connected device.
     */
    BluetoothSocket bluetoothSocket;
    /**
     * Image of the rendered receipt, drawn by showReceiptBottomSheet before saveReceiptPng
     * compresses it to a file.
     */
    Bitmap receiptBitmap;
    /**
     * Device picker of the open print dialog. It is null before any dialog is built and after
     * Cancel, and the printer callbacks check for null before touching it.
     */
    TextInputLayout devicesLayout;
    /**
     * Progress indicator of the print dialog, shown while a printer connection is being made.
     */
    ProgressBar progressBar;
    /**
     * Product info looked up in the session by product type; its label titles the customer id on
     * screen and on receipts.
     */
    Location2 provider;
    /**
     * Product offered for a repeat purchase, set only when the reply had ppob_product; a
     * successful transaction then shows the pay button for it.
     */
    Transaction ppobProduct;
    /**
     * Print button of the print dialog; the printer callbacks enable or disable it only when it is
     * non-null.
     */
    Button printButton;
    /**
     * Whether the shared receipt image keeps its logo. It is overwritten only when the reply
     * contains print_logo and otherwise stays true.
     */
    boolean showLogo = true;
    /**
     * Transfer destination with the keys "account" and "name", set only when the reply had
     * bank_account; populateDetails shows the transfer panel only if it is set.
     */
    ArrayMap<String, String> bankAccount;
    /**
     * Price text printed or drawn on receipts. The user may edit it in the share or print dialog,
     * and it replaces {HARGA} in the rows of a server-defined receipt.
     */
    String amount;

    /**
     * Builds a fresh receipt layout for a transaction without shipping, used as the image that
     * gets shared. The header is the account's full name in upper case, the product line joins the
     * product and provider names with a space, and the price written here is overwritten with the
     * edited amount in showShareDialog before rendering.
     */
    private View buildReceiptView() {
        View view = View.inflate(context, R.layout.struk_trx, null);
        ((TextView)view.findViewById(R.id.header)).setText(account.getFullName().toUpperCase());
        ((TextView)view.findViewById(R.id.date)).setText(transaction.getDate());
        ((TextView)view.findViewById(R.id.transactionId)).setText(String.valueOf(transaction.getId()));
        String name = transaction.getProductName() + " " + transaction.getProviderName();
        ((TextView)view.findViewById(R.id.product)).setText(name);
        ((TextView)view.findViewById(R.id.voucher)).setText(transaction.getVoucherName());
        // The customer id row stays hidden unless the transaction has one; its label comes from
        // the provider looked up during loading.
        if (!transaction.getCustomerId().isEmpty()) {
            ((TextView)view.findViewById(R.id.customerIdLabel)).setText(provider.getLabel());
            ((TextView)view.findViewById(R.id.customerId)).setText(transaction.getCustomerId());
            view.findViewById(R.id.customerIdLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerIdDivider).setVisibility(View.VISIBLE);
        }
        ((TextView)view.findViewById(R.id.phoneNumber)).setText(transaction.getPhone());
        ((TextView)view.findViewById(R.id.price)).setText(transaction.getPriceStr());
        TextView tvSerial = view.findViewById(R.id.serialNumberLabel);
        // Token electricity products label the serial as a token instead of keeping the layout's
        // default label.
        if (transaction.getProductType().equals("token_pln")) {
            tvSerial.setText(R.string._token_);
        }
        ((TextView)view.findViewById(R.id.serialNumber)).setText(transaction.getSerialNumber().isEmpty() ? "-" : transaction.getSerialNumber());
        return view;
    }

    /**
     * Receipt layout for shipped goods. It adds quantity, receiver, receiver phone and a one-line
     * address, and has no customer id or serial rows.
     */
    private View buildShippingReceiptView() {
        View view = View.inflate(context, R.layout.struk_trx_shiping, null);
        ((TextView)view.findViewById(R.id.header)).setText(account.getFullName().toUpperCase());
        ((TextView)view.findViewById(R.id.date)).setText(transaction.getDate());
        ((TextView)view.findViewById(R.id.transactionId)).setText(String.valueOf(transaction.getId()));
        String name = transaction.getProductName() + " " + transaction.getProviderName();
        ((TextView)view.findViewById(R.id.product)).setText(name);
        ((TextView)view.findViewById(R.id.voucher)).setText(transaction.getVoucherName());
        ((TextView)view.findViewById(R.id.quantity)).setText(String.valueOf(transaction.getQuantity()));
        ((TextView)view.findViewById(R.id.price)).setText(transaction.getPriceStr());
        ((TextView)view.findViewById(R.id.shippingReceiver)).setText(transaction.getShippingTo().getReceiverName());
        ((TextView)view.findViewById(R.id.phoneNumber)).setText(transaction.getShippingTo().getPhone());
        // Address reads as "<address> <city> - <province> <postal code>", the same format used on
        // screen and on printed shipping receipts.
        String address = transaction.getShippingTo().getAddress() + " " + transaction.getShippingTo().getCity() + " - " + transaction.getShippingTo().getProvince() + " " + transaction.getShippingTo().getPostalCode();
        ((TextView)view.findViewById(R.id.shippingAddress)).setText(address);
        return view;
    }

    /**
     * Moves the arrow back to its resting place over 600 ms, then hands over to animateArrowDown,
     * so the two methods bounce the arrow for as long as the view exists. The height is passed
     * along unchanged at every step.
     */
    private void animateArrowUp(int height) {
        this.arrowView.animate().translationY(0.0f).alpha(1.0f).setDuration(600).setListener(new AnimatorListenerAdapter(){

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                TransactionDetailsActivity.this.animateArrowDown(height);
            }
        });
    }

    /**
     * Moves the arrow down by its own measured height over 600 ms, then calls animateArrowUp.
     * setListener replaces the listener of the previous step, so only one end callback is active
     * at a time.
     */
    private void animateArrowDown(int height) {
        this.arrowView.animate().translationY(height).alpha(1.0f).setDuration(600).setListener(new AnimatorListenerAdapter(){

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                TransactionDetailsActivity.this.animateArrowUp(height);
            }
        });
    }

    /**
     * Polls again after 5 seconds; each silent load schedules the next one until the transaction
     * is no longer pending or the screen is closed.
     */
    private void scheduleRefresh() {
        // The Handler is bound to the calling thread's looper. The runnable checks the activity's
        // state first because the screen may have been closed during the 5000 ms wait.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                if (TransactionDetailsActivity.this.isFinishing() || TransactionDetailsActivity.this.isDestroyed()) {
                    return;
                }
                // Marks this and every later load in this instance as a background poll.
                TransactionDetailsActivity.this.silentRefresh = true;
                // Polls use the id of the last loaded transaction, not the intent extra.
                TransactionDetailsActivity.this.loadTransaction(TransactionDetailsActivity.this.transaction.getId());
            }
        }, 5000);
    }

    /**
     * Fetches, in one "get" request, the reCAPTCHA key, the account, the print_logo setting, the
     * payment methods, the testimonial and the details of the given transaction, then copies the
     * reply into fields. A missing key or a wrong type raises JSONException. On a first load that
     * shows the message and leaves the screen; on a poll it only schedules the next poll.
     * populateDetails runs only after a successful first load, while a poll either reschedules,
     * restarts the activity or stops.
     */
    private void loadTransaction(int transactionId) {
        // The dialog is built on every call but is shown and dismissed only on a first load; both
        // steps are guarded by silentRefresh.
        LoadingDialog.LoadingDialogBuilder loadingBuilder = new LoadingDialog.LoadingDialogBuilder(this.context);
        loadingBuilder.setMessage(this.getString(R.string.please_wait_));
        loadingBuilder.setCancelable(false);
        LoadingDialog loading = loadingBuilder.build();
        if (!this.silentRefresh) {
            loading.show();
        }
        // The numbered request keys ask for plain values and the named ones carry the transaction
        // id. All of them are added to the map that getBaseParams returns.
        Map<String, String> map = this.session.getBaseParams();
        map.put("requests[0]", "recaptcha_key");
        map.put("requests[1]", "account");
        map.put("requests[2]", "print_logo");
        map.put("requests[3]", "payments");
        map.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
        map.put("requests[transaction_details][id]", String.valueOf(transactionId));
        this.apiClient.request(this.session.getApiUrl("get"), map, new ApiClient.ApiCallback(){

            @Override
            public void onError(String response) {
                // On a first load, a network error shows the message and closes the screen.
                if (!TransactionDetailsActivity.this.silentRefresh) {
                    loading.dismiss();
                    Toaster.make(TransactionDetailsActivity.this.context, response, Toast.LENGTH_LONG, Toaster.ERROR).show();
                    TransactionDetailsActivity.this.onBackPressed();
                } else {
                    // A failed poll is tried again at the next one
                    TransactionDetailsActivity.this.scheduleRefresh();
                }
            }

            @Override
            public void onSuccess(String response) {
                if (!TransactionDetailsActivity.this.silentRefresh) {
                    loading.dismiss();
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // Top-level success covers the whole request; transaction_details has its own
                    // success flag, which is checked below.
                    if (json.getBoolean("success")) {
                        // These keys are read without checks, so a reply lacking recaptcha_key or
                        // account fails with JSONException before any transaction data is read.
                        TransactionDetailsActivity.this.recaptchaKey = json.getJSONObject("recaptcha_key").getString("result");
                        JSONObject accountJson = json.getJSONObject("account").getJSONObject("results");
                        TransactionDetailsActivity.this.account = new UserAccount();
                        TransactionDetailsActivity.this.account.setId(accountJson.getInt("id"));
                        TransactionDetailsActivity.this.account.setUsername(accountJson.getString("username"));
                        TransactionDetailsActivity.this.account.setFullName(accountJson.getString("name"));
                        TransactionDetailsActivity.this.account.setEmail(accountJson.getString("email"));
                        TransactionDetailsActivity.this.account.setPhone(accountJson.getString("phone"));
                        // Balance is read both as a number and as display text.
                        TransactionDetailsActivity.this.account.setBalance(accountJson.getInt("balance"));
                        TransactionDetailsActivity.this.account.setBalanceStr(accountJson.getString("balance_str"));
                        JSONObject details = json.getJSONObject("transaction_details");
                        if (details.getBoolean("success")) {
                            // print_logo is optional; without it showLogo keeps its current value.
                            if (json.has("print_logo")) {
                                TransactionDetailsActivity.this.showLogo = json.getJSONObject("print_logo").getBoolean("result");
                            }
                            JSONObject results = details.getJSONObject("results");
                            JSONObject payment = results.getJSONObject("payment");
                            JSONObject product = results.getJSONObject("product");
                            JSONObject providerJson = results.getJSONObject("provider");
                            JSONObject voucher = results.getJSONObject("voucher");
                            // The testimonial is read only when its results value is an object.
                            // Any other value leaves the testimonial field as it was, which is
                            // null on a first load.
                            if (json.getJSONObject("testimonial").getBoolean("success") && json.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                                JSONObject testimonialJson = json.getJSONObject("testimonial").getJSONObject("results");
                                TransactionDetailsActivity.this.testimonial = new ReviewItem();
                                TransactionDetailsActivity.this.testimonial.setId(testimonialJson.getInt("id"));
                                TransactionDetailsActivity.this.testimonial.setName(testimonialJson.getString("name"));
                                TransactionDetailsActivity.this.testimonial.setPhone(testimonialJson.getString("phone"));
                                TransactionDetailsActivity.this.testimonial.setPublished(testimonialJson.getBoolean("is_published"));
                                TransactionDetailsActivity.this.testimonial.setMessage(testimonialJson.getString("message"));
                                TransactionDetailsActivity.this.testimonial.setTimestamp(testimonialJson.getInt("timestamp"));
                                TransactionDetailsActivity.this.testimonial.setDate(testimonialJson.getString("date"));
                            }
                            // The product's id string selects the local product info. An unknown
                            // product type counts as an error and closes the screen, and this
                            // happens on polls too.
                            TransactionDetailsActivity.this.provider = TransactionDetailsActivity.this.session.getProductInfo(product.getString("id"));
                            if (TransactionDetailsActivity.this.provider == null) {
                                Toaster.make(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.error), Toast.LENGTH_LONG, Toaster.ERROR).show();
                                TransactionDetailsActivity.this.onBackPressed();
                                return;
                            }
                            TransactionDetailsActivity.this.transaction = new Transaction2();
                            TransactionDetailsActivity.this.transaction.setId(results.getInt("id"));
                            String image = results.getString("image");
                            // An empty image falls back to the site's asset for the product, e.g.
                            // product id "abc" gives /assets/abc.png, made absolute by getFullUrl.
                            if (image.isEmpty()) {
                                TransactionDetailsActivity.this.transaction.setImage(TransactionDetailsActivity.this.session.getFullUrl("/assets/" + product.getString("id") + ".png"));
                            } else {
                                TransactionDetailsActivity.this.transaction.setImage(image);
                            }
                            // The product id is also the product type that other methods compare
                            // against "token_pln".
                            TransactionDetailsActivity.this.transaction.setProductType(product.getString("id"));
                            TransactionDetailsActivity.this.transaction.setProductName(product.getString("name"));
                            TransactionDetailsActivity.this.transaction.setProviderId(providerJson.getInt("id"));
                            TransactionDetailsActivity.this.transaction.setProviderName(providerJson.getString("name"));
                            TransactionDetailsActivity.this.transaction.setVoucherId(voucher.getInt("id"));
                            TransactionDetailsActivity.this.transaction.setVoucherName(voucher.getString("name"));
                            TransactionDetailsActivity.this.transaction.setWeight(results.getString("weight"));
                            TransactionDetailsActivity.this.transaction.setPaymentCode(payment.getString("id"));
                            TransactionDetailsActivity.this.transaction.setPaymentLogo(payment.getString("logo"));
                            TransactionDetailsActivity.this.transaction.setPaymentName(payment.getString("name"));
                            TransactionDetailsActivity.this.transaction.setCustomerId(results.getString("customer_id"));
                            TransactionDetailsActivity.this.transaction.setPhone(results.getString("phone"));
                            TransactionDetailsActivity.this.transaction.setQuantity(results.getInt("quantity"));
                            TransactionDetailsActivity.this.transaction.setWeight(results.getString("weight"));
                            // original_amount becomes the unit price on the shipping layout, while
                            // price_str fills the amount field and the receipts.
                            TransactionDetailsActivity.this.transaction.setUnitPrice(results.getString("original_amount"));
                            TransactionDetailsActivity.this.transaction.setPriceStr(results.getString("price_str"));
                            TransactionDetailsActivity.this.transaction.setDate(results.getString("date"));
                            TransactionDetailsActivity.this.transaction.setStatus(results.getString("status"));
                            TransactionDetailsActivity.this.transaction.setSerialNumber(results.getString("sn"));
                            // The status note comes from the first key present among status_info,
                            // gg and error. With none of them it stays unset, and
                            // buildNoShippingDetails then shows no note.
                            if (results.has("status_info")) {
                                TransactionDetailsActivity.this.transaction.setStatusInfo(results.getString("status_info"));
                            } else if (results.has("gg")) {
                                TransactionDetailsActivity.this.transaction.setStatusInfo(results.getString("gg"));
                            } else if (results.has("error")) {
                                TransactionDetailsActivity.this.transaction.setStatusInfo(results.getString("error"));
                            }
                            // These keys are required. The in-process and waiting-payment flags
                            // decide whether polling continues, and the success flag decides which
                            // actions are offered.
                            TransactionDetailsActivity.this.transaction.setExpiredTime(results.getString("expired_time"));
                            TransactionDetailsActivity.this.transaction.setSuccess(results.getBoolean("is_success"));
                            TransactionDetailsActivity.this.transaction.setInProcess(results.getBoolean("is_in_process"));
                            TransactionDetailsActivity.this.transaction.setWaitingPayment(results.getBoolean("is_waiting_payment"));
                            TransactionDetailsActivity.this.transaction.setRefund(results.getBoolean("is_refund"));
                            TransactionDetailsActivity.this.transaction.setExpired(results.getBoolean("is_expired"));
                            // When bank_account is present it must hold both the account and name
                            // strings.
                            if (results.has("bank_account")) {
                                TransactionDetailsActivity.this.bankAccount = new ArrayMap<>();
                                TransactionDetailsActivity.this.bankAccount.put("account", results.getJSONObject("bank_account").getString("account"));
                                TransactionDetailsActivity.this.bankAccount.put("name", results.getJSONObject("bank_account").getString("name"));
                            }
                            // get throws when the shipping key is absent, so the key must exist.
                            // Only an object value counts as a shipped order, and the shippingFrom
                            // it sets later selects buildShippingDetails.
                            if (results.get("shipping") instanceof JSONObject) {
                                JSONObject shipping = results.getJSONObject("shipping");
                                JSONObject fromJson = shipping.getJSONObject("from");
                                ShippingAddress2 from = new ShippingAddress2();
                                from.setProvinceId(fromJson.getInt("province_id"));
                                from.setProvince(fromJson.getString("province"));
                                from.setCityId(fromJson.getInt("city_id"));
                                from.setCity(fromJson.getString("city"));
                                TransactionDetailsActivity.this.transaction.setShippingFrom(from);
                                JSONObject toJson = shipping.getJSONObject("to");
                                ShippingAddress2 to = new ShippingAddress2();
                                to.setReceiverName(toJson.getString("name"));
                                to.setPhone(toJson.getString("phone"));
                                to.setProvinceId(toJson.getInt("province_id"));
                                to.setProvince(toJson.getString("province"));
                                to.setCityId(toJson.getInt("city_id"));
                                to.setCity(toJson.getString("city"));
                                to.setPostalCode(toJson.getString("postal_code"));
                                to.setAddress(toJson.getString("address"));
                                TransactionDetailsActivity.this.transaction.setShippingTo(to);
                                JSONObject courierJson = shipping.getJSONObject("courier");
                                // Courier data is carried in a BankAccount: the id in
                                // accountHolder, the name in branch, the cost in bankName and the
                                // delivery estimate in accountNumber. The screen and print code
                                // read the values back from these same fields.
                                BankAccount courier = new BankAccount();
                                courier.setAccountHolder(courierJson.getString("id"));
                                courier.setBranch(courierJson.getString("name"));
                                courier.setBankName(courierJson.getString("cost"));
                                courier.setAccountNumber(courierJson.getString("etd"));
                                TransactionDetailsActivity.this.transaction.setCourier(courier);
                                // delivery_status is kept as the status code and later shown with
                                // underscores turned into spaces.
                                TransactionDetailsActivity.this.transaction.setAwbNumber(shipping.getString("awb_number"));
                                TransactionDetailsActivity.this.transaction.setStatusCode(shipping.getString("delivery_status"));
                            }
                            // The description is stored in the session under the product id
                            // string, and the other values become the product offered for a repeat
                            // purchase.
                            if (results.has("ppob_product")) {
                                JSONObject ppob = results.getJSONObject("ppob_product");
                                Map<String, String> descriptions = new HashMap<>();
                                descriptions.put(String.valueOf(ppob.getInt("id")), ppob.getString("description"));
                                TransactionDetailsActivity.this.session.saveProductDescriptions(descriptions);
                                TransactionDetailsActivity.this.ppobProduct = new Transaction();
                                TransactionDetailsActivity.this.ppobProduct.setId(ppob.getInt("id"));
                                TransactionDetailsActivity.this.ppobProduct.setCode(ppob.getString("code"));
                                TransactionDetailsActivity.this.ppobProduct.setName(ppob.getString("name"));
                                TransactionDetailsActivity.this.ppobProduct.setImageThumbnail(ppob.getString("image_thumbnail"));
                                TransactionDetailsActivity.this.ppobProduct.setPrice(ppob.getInt("price"));
                                TransactionDetailsActivity.this.ppobProduct.setPriceStr(ppob.getString("price_str"));
                                TransactionDetailsActivity.this.ppobProduct.setShipping(ppob.getInt("shipping"));
                                TransactionDetailsActivity.this.ppobProduct.setWeight(ppob.getInt("weight"));
                                TransactionDetailsActivity.this.ppobProduct.setMinQty(ppob.getInt("min_qty"));
                                TransactionDetailsActivity.this.ppobProduct.setMaxQty(ppob.getInt("max_qty"));
                                TransactionDetailsActivity.this.ppobProduct.setProductId(ppob.getString("product_id"));
                                TransactionDetailsActivity.this.ppobProduct.setProviderId(ppob.getJSONObject("provider").getInt("id"));
                                TransactionDetailsActivity.this.ppobProduct.setProviderName(ppob.getJSONObject("provider").getString("name"));
                            }
                            // Each body row must be an array whose first two entries are the label
                            // and the value; rows keep their order when printed by
                            // writePaymentReceipt.
                            if (results.has("receipt")) {
                                JSONObject receiptJson = results.getJSONObject("receipt");
                                ArrayList<String[]> items = new ArrayList<>();
                                JSONArray body = receiptJson.getJSONArray("body");
                                for (int i = 0; i < body.length(); i++) {
                                    JSONArray row = body.getJSONArray(i);
                                    items.add(new String[]{row.getString(0), row.getString(1)});
                                }
                                TransactionDetailsActivity.this.receipt = new Receipt();
                                TransactionDetailsActivity.this.receipt.setDate(receiptJson.getString("date"));
                                TransactionDetailsActivity.this.receipt.setTitle(receiptJson.getString("title"));
                                TransactionDetailsActivity.this.receipt.setSubtitle(receiptJson.getString("subtitle"));
                                TransactionDetailsActivity.this.receipt.setItems(items);
                                // The serial line uses the server's [label, value] pair only when
                                // sn is an array of exactly two entries. Otherwise it falls back
                                // to the token or serial-number label and the transaction's own
                                // serial.
                                if (receiptJson.has("sn") && receiptJson.get("sn") instanceof JSONArray && receiptJson.getJSONArray("sn").length() == 2) {
                                    TransactionDetailsActivity.this.receipt.setSerialLabel(receiptJson.getJSONArray("sn").getString(0));
                                    TransactionDetailsActivity.this.receipt.setSerialValue(receiptJson.getJSONArray("sn").getString(1));
                                } else {
                                    TransactionDetailsActivity.this.receipt.setSerialLabel(TransactionDetailsActivity.this.transaction.getProductType().equals("token_pln") ? TransactionDetailsActivity.this.getString(R.string._token_) : TransactionDetailsActivity.this.getString(R.string._serial_number_));
                                    TransactionDetailsActivity.this.receipt.setSerialValue(TransactionDetailsActivity.this.transaction.getSerialNumber());
                                }
                                TransactionDetailsActivity.this.receipt.setFooter(receiptJson.getString("footer"));
                            }
                            // Payment methods are saved on every successful load, so
                            // hasActivePaymentMethod always sees the newest list.
                            TransactionDetailsActivity.this.session.setPaymentMethods(json.getJSONObject("payments").getJSONArray("results"));
                            if (TransactionDetailsActivity.this.silentRefresh) {
                                // A screen closed while the poll was on its way stays closed
                                if (TransactionDetailsActivity.this.isFinishing() || TransactionDetailsActivity.this.isDestroyed()) {
                                    return;
                                }
                                // Reload the screen once the transaction is no longer pending
                                if (!TransactionDetailsActivity.this.transaction.isInProcess() && !TransactionDetailsActivity.this.transaction.isWaitingPayment()) {
                                    // Restarting with the same intent gives a fresh instance with
                                    // silentRefresh false, which shows the final state through an
                                    // ordinary first load.
                                    TransactionDetailsActivity.this.startActivity(TransactionDetailsActivity.this.getIntent());
                                    TransactionDetailsActivity.this.finish();
                                    return;
                                }
                                // Still pending: keep polling without touching the views that are
                                // already shown.
                                TransactionDetailsActivity.this.scheduleRefresh();
                                return;
                            }
                            // Posted to the toolbar, so it runs after the toolbar's menu has been
                            // created (populateDetails adds to it) even when the reply is quick.
                            TransactionDetailsActivity.this.findViewById(R.id.toolbar).post(TransactionDetailsActivity.this::populateDetails);
                            // The first load ends here, and the screen is built asynchronously.
                            return;
                        }
                        // Reached when the transaction part of the reply failed. This path also
                        // runs during polls, so a transaction that can no longer be found closes
                        // the screen.
                        Toaster.make(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.transaction_not_found), Toast.LENGTH_LONG, Toaster.ERROR).show();
                    } else {
                        // A failed top-level reply during a poll is retried at the next poll
                        // instead of closing the screen.
                        if (TransactionDetailsActivity.this.silentRefresh) {
                            TransactionDetailsActivity.this.scheduleRefresh();
                            return;
                        }
                        Toaster.make(TransactionDetailsActivity.this.context, json.getString("message"), Toast.LENGTH_LONG, Toaster.ERROR).show();
                    }
                    // Common exit for the not-found case and for a failed first load.
                    TransactionDetailsActivity.this.onBackPressed();
                }
                catch (JSONException e) {
                    // A reply that cannot be parsed closes the screen on a first load, but only
                    // reschedules during polling.
                    if (!TransactionDetailsActivity.this.silentRefresh) {
                        Toaster.make(TransactionDetailsActivity.this.context, e.getMessage(), Toast.LENGTH_LONG, Toaster.ERROR).show();
                        TransactionDetailsActivity.this.onBackPressed();
                    } else {
                        TransactionDetailsActivity.this.scheduleRefresh();
                    }
                }
            }
        });
    }

    /**
     * Scans the payment methods saved by loadTransaction and returns true as soon as one entry's
     * getLanguage() equals the given payment code and its isNotificationsEnabled() is true. An
     * empty list gives false. populateDetails uses it to decide whether the confirm button and
     * arrow are shown.
     */
    private boolean hasActivePaymentMethod(String language) {
        ArrayList<Preferences> payments = this.session.getPaymentMethods();
        int index = 0;
        while (index < payments.size()) {
            if (payments.get(index).getLanguage().equals(language) && payments.get(index).isNotificationsEnabled()) {
                return true;
            }
            ++index;
        }
        return false;
    }

    /**
     * Posts a new or edited testimonial for this transaction and, on success, restarts the screen
     * so the saved text is loaded again.
     */
    final void sendTestimonial(String message) {
        // Resending an unchanged edit is skipped without a request or any message.
        if (this.testimonial != null && this.testimonial.getMessage().equals(message)) {
            return;
        }
        LoadingDialog.LoadingDialogBuilder loadingBuilder = new LoadingDialog.LoadingDialogBuilder(this.context);
        loadingBuilder.setMessage(this.getString(R.string.processing));
        loadingBuilder.setCancelable(false);
        LoadingDialog loading = loadingBuilder.build();
        loading.show();
        Map<String, String> map = this.session.getBaseParams();
        map.put("message", message);
        map.put("transaction_id", String.valueOf(this.transaction.getId()));
        // Uses a new ApiClient instance rather than the shared field.
        new ApiClient(this).request(this.session.getApiUrl("send-testimonial"), map, new ApiClient.ApiCallback(){

            @Override
            public void onError(String response) {
                loading.dismiss();
                MessageUtil.showMessage(TransactionDetailsActivity.this.context, response, false);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        Toaster.make(TransactionDetailsActivity.this.context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                        // The intent captured from this instance is relaunched, so the new screen
                        // shows the same transaction with its testimonial reloaded.
                        TransactionDetailsActivity.this.finish();
                        TransactionDetailsActivity.this.startActivity(TransactionDetailsActivity.this.getIntent());
                    } else {
                        MessageUtil.showMessage(TransactionDetailsActivity.this.context, json.getString("message"), false);
                    }
                }
                catch (JSONException e) {
                    MessageUtil.showMessage(TransactionDetailsActivity.this.context, e.getMessage(), false);
                }
            }

        });
    }

    /**
     * Form for a new testimonial. The close and send buttons and the message field are handed to
     * TestimonialDialogShowListener, which receives them when the dialog is shown, and
     * setCancelable(false) stops back presses and outside taps from closing it.
     */
    private void showTestimonialDialog() {
        View view = View.inflate(this.context, R.layout.form_testimonial_dialog, null);
        TextInputEditText etMessage = view.findViewById(R.id.message);
        MaterialButton btnClose = view.findViewById(R.id.close);
        MaterialButton btnSend = view.findViewById(R.id.send);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.context);
        builder.setView(view);
        builder.setCancelable(false);
        Dialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new TestimonialDialogShowListener(this, btnClose, btnSend, etMessage));
        alertDialog.show();
    }

    /**
     * Shows the site's tracking page for this transaction id and AWB number in a bottom sheet with
     * its own close button.
     */
    private void showDeliveryStatus() {
        View view = View.inflate(this.context, R.layout.delivery_status_dialog, null);
        WebView webView = view.findViewById(R.id.webView);
        // The user agent is replaced by the single word WebView.
        webView.getSettings().setUserAgentString("WebView");
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops every navigation from loading, so the sheet stays on the
                // status page.
                return true;
            }
        });
        webView.loadUrl(this.session.getFullUrl("status-pengiriman/trx/" + this.transaction.getId() + "/" + this.transaction.getAwbNumber()));
        BottomSheetDialog deliveryDialog = new BottomSheetDialog(this.context);
        deliveryDialog.setContentView(view);
        deliveryDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialog) {
                // design_bottom_sheet is the Material sheet container; a peek height equal to the
                // content height opens the sheet with all of it visible.
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        deliveryDialog.show();
    }

    /**
     * Writes the receipt of a non-shipping transaction to a printer stream. Labels are aligned by
     * padLabel, values are wrapped by wrapLine, and the serial number ends the receipt centred in
     * double size when there is one. Strings are encoded with the platform's default charset
     * through getBytes. The price row prints the amount field, which showPrintDialog sets first.
     */
    void writeDigitalReceipt(OutputStream out) throws IOException {
        out.write(BluetoothPrinter.EscPosCodes.FONT_NORMAL);
        out.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
        out.write(this.padLabel(this.getString(R.string.id)).getBytes());
        out.write(" : ".getBytes());
        out.write(String.valueOf(this.transaction.getId()).getBytes());
        out.write("\n".getBytes());
        out.write(this.padLabel(this.getString(R.string.product)).getBytes());
        out.write(" : ".getBytes());
        String productName = TransactionDetailsActivity.this.wrapLine(this.transaction.getVoucherName());
        // A wrapped value is written piece by piece, with the LINE_FEED sequence in place of its
        // newlines, and ALIGN_LEFT is sent again afterwards.
        if (productName.contains("\n")) {
            String[] parts = productName.split("\n");
            for (int i = 0; i < parts.length; ++i) {
                if (i != 0) {
                    out.write(BluetoothPrinter.EscPosCodes.LINE_FEED);
                }
                out.write(parts[i].getBytes());
            }
            out.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
        } else {
            out.write(productName.getBytes());
        }
        out.write("\n".getBytes());
        // The customer id row appears only when there is a customer id, labelled with the
        // provider's label or with a blank label when that is null.
        if (!this.transaction.getCustomerId().isEmpty()) {
            out.write(this.padLabel(this.provider.getLabel() != null ? this.provider.getLabel() : "").getBytes());
            out.write(" : ".getBytes());
            String customerId = TransactionDetailsActivity.this.wrapLine(this.transaction.getCustomerId());
            if (customerId.contains("\n")) {
                String[] parts = customerId.split("\n");
                for (int i = 0; i < parts.length; ++i) {
                    if (i != 0) {
                        out.write(BluetoothPrinter.EscPosCodes.LINE_FEED);
                    }
                    out.write(parts[i].getBytes());
                }
                out.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
            } else {
                out.write(customerId.getBytes());
            }
            out.write("\n".getBytes());
        }
        out.write(this.padLabel(this.getString(R.string.phone_number)).getBytes());
        out.write(" : ".getBytes());
        // Phone and price are written with any newlines from wrapping left in place.
        out.write(TransactionDetailsActivity.this.wrapLine(this.transaction.getPhone()).getBytes());
        out.write("\n".getBytes());
        out.write(this.padLabel(this.getString(R.string.price)).getBytes());
        out.write(" : ".getBytes());
        out.write(TransactionDetailsActivity.this.wrapLine(this.amount).getBytes());
        out.write("\n".getBytes());
        out.write(BluetoothPrinter.EscPosCodes.LINE_FEED);
        // An empty serial leaves out the whole centred serial block.
        if (!this.transaction.getSerialNumber().isEmpty()) {
            out.write("\n".getBytes());
            out.write(BluetoothPrinter.EscPosCodes.ALIGN_CENTER);
            if (this.transaction.getProductType().equals("token_pln")) {
                out.write(this.getString(R.string._token_).getBytes());
            } else {
                out.write(this.getString(R.string._serial_number_).getBytes());
            }
            out.write("\n".getBytes());
            out.write(BluetoothPrinter.EscPosCodes.SIZE_DOUBLE);
            out.write(this.transaction.getSerialNumber().getBytes());
            out.write(BluetoothPrinter.EscPosCodes.SIZE_NORMAL);
            out.write("\n".getBytes());
        }
    }

    /**
     * Same layout as writeDigitalReceipt, for shipped goods. It prints recipient, phone, full
     * address, weight, quantity, courier name (kept in branch), shipping cost (kept in bankName)
     * and the amount as the total, followed by the AWB number as the centred double-size block
     * when that is not empty.
     */
    void writeShippingReceipt(OutputStream out) throws IOException {
        out.write(BluetoothPrinter.EscPosCodes.FONT_NORMAL);
        out.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
        out.write(this.padLabel(this.getString(R.string.id)).getBytes());
        out.write(" : ".getBytes());
        out.write(String.valueOf(this.transaction.getId()).getBytes());
        out.write("\n".getBytes());
        out.write(this.padLabel(this.getString(R.string.product)).getBytes());
        out.write(" : ".getBytes());
        String productName = TransactionDetailsActivity.this.wrapLine(this.transaction.getVoucherName());
        if (productName.contains("\n")) {
            String[] parts = productName.split("\n");
            for (int i = 0; i < parts.length; ++i) {
                if (i != 0) {
                    out.write(BluetoothPrinter.EscPosCodes.LINE_FEED);
                }
                out.write(parts[i].getBytes());
            }
            out.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
        } else {
            out.write(productName.getBytes());
        }
        out.write("\n".getBytes());
        out.write(this.padLabel(this.getString(R.string.recipient)).getBytes());
        out.write(" : ".getBytes());
        out.write(TransactionDetailsActivity.this.wrapLine(this.transaction.getShippingTo().getReceiverName()).getBytes());
        out.write("\n".getBytes());
        out.write(this.padLabel(this.getString(R.string.phone_number)).getBytes());
        out.write(" : ".getBytes());
        out.write(TransactionDetailsActivity.this.wrapLine(this.transaction.getShippingTo().getPhone()).getBytes());
        out.write("\n".getBytes());
        String address = this.transaction.getShippingTo().getAddress() + " " + this.transaction.getShippingTo().getCity() + " - " + this.transaction.getShippingTo().getProvince() + " " + this.transaction.getShippingTo().getPostalCode();
        out.write(this.padLabel(this.getString(R.string.address)).getBytes());
        out.write(" : ".getBytes());
        out.write(TransactionDetailsActivity.this.wrapLine(address).getBytes());
        out.write("\n".getBytes());
        out.write(this.padLabel(this.getString(R.string.weight)).getBytes());
        out.write(" : ".getBytes());
        out.write(TransactionDetailsActivity.this.wrapLine(String.valueOf(this.transaction.getWeight())).getBytes());
        out.write("\n".getBytes());
        out.write(this.padLabel(this.getString(R.string.quantity)).getBytes());
        out.write(" : ".getBytes());
        out.write(TransactionDetailsActivity.this.wrapLine(String.valueOf(this.transaction.getQuantity())).getBytes());
        out.write("\n".getBytes());
        // These fixed labels are exactly 12 characters long, the width padLabel pads to, so they
        // fill the label column without being cut.
        out.write(this.padLabel("Jasa Pngirmn").getBytes());
        out.write(" : ".getBytes());
        out.write(TransactionDetailsActivity.this.wrapLine(this.transaction.getCourier().getBranch()).getBytes());
        out.write("\n".getBytes());
        out.write(this.padLabel(this.getString(R.string.shipping_amount)).getBytes());
        out.write(" : ".getBytes());
        out.write(TransactionDetailsActivity.this.wrapLine(this.transaction.getCourier().getBankName()).getBytes());
        out.write("\n".getBytes());
        out.write(this.padLabel("Ttl Pmbyaran").getBytes());
        out.write(" : ".getBytes());
        out.write(TransactionDetailsActivity.this.wrapLine(this.amount).getBytes());
        out.write(BluetoothPrinter.EscPosCodes.LINE_FEED);
        // An empty AWB number leaves out the centred block.
        if (!this.transaction.getAwbNumber().isEmpty()) {
            out.write("\n".getBytes());
            out.write(BluetoothPrinter.EscPosCodes.ALIGN_CENTER);
            out.write(this.getString(R.string.awb_number).getBytes());
            out.write("\n".getBytes());
            out.write(BluetoothPrinter.EscPosCodes.SIZE_DOUBLE);
            out.write(this.transaction.getAwbNumber().getBytes());
            out.write(BluetoothPrinter.EscPosCodes.SIZE_NORMAL);
            out.write("\n".getBytes());
        }
    }

    /**
     * Writes the server-defined receipt. It sends INIT first, then an emphasised header line, the
     * title, the date and optional subtitle centred in small font, the item rows, the optional
     * serial block and the emphasised footer. It needs receipt to be non-null, which holds only
     * when the reply had a receipt object.
     */
    void writePaymentReceipt(OutputStream out, String username) throws IOException {
        out.write(BluetoothPrinter.EscPosCodes.INIT);
        out.write(BluetoothPrinter.EscPosCodes.FONT_NORMAL);
        out.write(BluetoothPrinter.EscPosCodes.EMPHASIS);
        // An empty username prints the account's full name in upper case instead.
        if (username.isEmpty()) {
            out.write(this.account.getFullName().toUpperCase().getBytes());
        } else {
            out.write(username.getBytes());
        }
        out.write("\n".getBytes());
        out.write(BluetoothPrinter.EscPosCodes.TITLE_STYLE);
        out.write(this.receipt.getTitle().getBytes());
        out.write(BluetoothPrinter.EscPosCodes.STYLE_RESET);
        out.write(BluetoothPrinter.EscPosCodes.LINE_FEED);
        out.write("\n\n".getBytes());
        out.write(BluetoothPrinter.EscPosCodes.ALIGN_CENTER);
        out.write(BluetoothPrinter.EscPosCodes.FONT_SMALL);
        out.write(this.receipt.getDate().getBytes());
        out.write(BluetoothPrinter.EscPosCodes.STYLE_RESET);
        if (!this.receipt.getSubtitle().isEmpty()) {
            out.write("\n".getBytes());
            out.write(this.receipt.getSubtitle().getBytes());
        }
        out.write("\n\n".getBytes());
        out.write(BluetoothPrinter.EscPosCodes.FONT_NORMAL);
        out.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
        for (int i = 0; i < this.receipt.getItems().size(); ++i) {
            out.write(this.padLabel(this.receipt.getItems().get(i)[0]).getBytes());
            out.write(" : ".getBytes());
            // A {HARGA} placeholder in a row value is replaced by the amount before wrapping, e.g.
            // "Total {HARGA}" with amount "Rp 10.000" becomes "Total Rp 10.000".
            String text = TransactionDetailsActivity.this.wrapLine(this.receipt.getItems().get(i)[1].replace("{HARGA}", this.amount));
            if (text.contains("\n")) {
                String[] lines = text.split("\n");
                for (int j = 0; j < lines.length; ++j) {
                    if (j != 0) {
                        out.write(BluetoothPrinter.EscPosCodes.LINE_FEED);
                    }
                    out.write(lines[j].getBytes());
                }
                out.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
            } else {
                out.write(text.getBytes());
            }
            out.write("\n".getBytes());
        }
        out.write(BluetoothPrinter.EscPosCodes.LINE_FEED);
        // serialValue comes from the sn pair or from the transaction's serial; when it is empty
        // the block is skipped.
        if (!this.receipt.getSerialValue().isEmpty()) {
            out.write("\n".getBytes());
            out.write(BluetoothPrinter.EscPosCodes.ALIGN_CENTER);
            out.write(this.receipt.getSerialLabel().getBytes());
            out.write("\n".getBytes());
            out.write(BluetoothPrinter.EscPosCodes.SIZE_DOUBLE);
            out.write(this.receipt.getSerialValue().getBytes());
            out.write(BluetoothPrinter.EscPosCodes.SIZE_NORMAL);
            out.write("\n".getBytes());
        }
        out.write("\n\n".getBytes());
        out.write(BluetoothPrinter.EscPosCodes.ALIGN_CENTER);
        out.write(BluetoothPrinter.EscPosCodes.EMPHASIS);
        out.write(this.receipt.getFooter().getBytes());
    }

    /**
     * Matches devices by hardware address, so a device listed twice still matches once; an empty
     * list returns false.
     */
    boolean containsDeviceAddress(ArrayList<BluetoothDevice> devices, String address) {
        for (BluetoothDevice device : devices) {
            if (!device.getAddress().equals(address)) continue;
            return true;
        }
        return false;
    }

    /**
     * Builds the print dialog. It fills price, paper size, header and footer from the saved
     * preferences, lists the discovered devices and reconnects to the saved printer. The views,
     * the alias list and the device list are passed to PrintDialogShowListener, which is attached
     * as the dialog's show listener.
     */
    private void showPrintDialog(ArrayList<BluetoothDevice> devices) {
        TextInputEditText etHeader, etFooter;
        AutoCompleteTextView etPaperSize, etDevices;
        View view = View.inflate(this.context, R.layout.print_share_dialog, null);
        TextInputEditText etPrice = view.findViewById(R.id.price);
        etPaperSize = view.findViewById(R.id.paperSize);
        etHeader = view.findViewById(R.id.header);
        etFooter = view.findViewById(R.id.footer);
        // Paper size, header and footer are made visible only when print_show_form is true, which
        // is also the default; each TextInputLayout sits two parents above its edit text.
        if (this.session.getPreferences().getBoolean("print_show_form", true)) {
            ((TextInputLayout) etPaperSize.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) etHeader.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) etFooter.getParent().getParent()).setVisibility(View.VISIBLE);
        }
        // An amount kept from an earlier share or print is reused; otherwise the transaction's
        // price text is used and stored back in the field.
        String amount = this.amount != null && !this.amount.isEmpty() ? this.amount : this.transaction.getPriceStr();
        this.amount = amount;
        etPrice.setText(amount);
        etDevices = view.findViewById(R.id.devices);
        devicesLayout = (TextInputLayout)etDevices.getParent().getParent();
        devicesLayout.setVisibility(View.VISIBLE);
        progressBar = view.findViewById(R.id.progressBar);
        // Saved settings default to no device, 58mm paper and an empty header and footer.
        String device = this.session.getPreferences().getString("print_device", "");
        String paperSize = this.session.getPreferences().getString("print_size", "58mm");
        String header = this.session.getPreferences().getString("print_header", "");
        String footer = this.session.getPreferences().getString("print_footer", "");
        etPaperSize.setText(paperSize);
        etPaperSize.setAdapter(new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_dropdown_item, this.session.getPaperSizes()));
        if (header != null) {
            etHeader.setText(header);
        }
        if (footer != null) {
            etFooter.setText(footer);
        }
        final ArrayList<String> aliases = new ArrayList<String>();
        for (int i = 0; i < devices.size(); ++i) {
            // A device without a name is listed by its address, so aliases stay index-aligned with
            // devices for the picker's click handler.
            aliases.add(devices.get(i).getName() != null ? devices.get(i).getName() : devices.get(i).getAddress());
            // The device that the open socket is connected to is preselected without reconnecting.
            if (this.bluetoothSocket != null && this.bluetoothSocket.isConnected() && this.bluetoothSocket.getRemoteDevice().getAddress().equals(devices.get(i).getAddress())) {
                etDevices.setText(aliases.get(i));
                continue;
            }
            if (!devices.get(i).getAddress().equals(device)) continue;
            // Reconnect to the printer saved from the last session
            etDevices.setText(aliases.get(i));
            // When a different printer is connected, it is dropped before connecting to the saved
            // one.
            if (this.bluetoothSocket != null && this.bluetoothSocket.isConnected()) {
                this.printer.disconnect();
            }
            // An ongoing Bluetooth discovery is cancelled before connecting, because an active
            // scan slows the connection.
            if (this.printer.getAdapter().isDiscovering()) {
                this.printer.getAdapter().cancelDiscovery();
            }
            this.printer.connect(devices.get(i));
        }
        // With no devices the picker is disabled.
        if (aliases.size() == 0) {
            this.devicesLayout.setEnabled(false);
        }
        etDevices.setAdapter(new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_dropdown_item, aliases));
        etDevices.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a device shows progress and connects to it; the printer listener later
                // hides the progress and shows success or an error on the picker.
                TransactionDetailsActivity.this.progressBar.setVisibility(View.VISIBLE);
                etDevices.setAdapter(new ArrayAdapter<String>(TransactionDetailsActivity.this.context, android.R.layout.simple_spinner_dropdown_item, aliases));
                if (TransactionDetailsActivity.this.printer.getAdapter().isDiscovering()) {
                    TransactionDetailsActivity.this.printer.getAdapter().cancelDiscovery();
                }
                TransactionDetailsActivity.this.printer.connect(devices.get(position));
            }
        });
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this.context);
        alertBuilder.setCancelable(false);
        alertBuilder.setView(view);
        alertBuilder.setNeutralButton(R.string.search2, null);
        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nulling devicesLayout stops later printer callbacks from updating the closed
                // dialog.
                TransactionDetailsActivity.this.devicesLayout = null;
                if (TransactionDetailsActivity.this.printer.getAdapter().isDiscovering()) {
                    TransactionDetailsActivity.this.printer.getAdapter().cancelDiscovery();
                }
            }
        });
        alertBuilder.setPositiveButton(R.string.print, null);
        AlertDialog printDialog = alertBuilder.create();
        printDialog.setOnShowListener(new PrintDialogShowListener(this, aliases, etDevices, view, printDialog, devices, etPrice, etHeader, etFooter));
        printDialog.show();
    }

    /**
     * Puts a label in a 12-character column: pads with spaces, cuts to 12 and upper-cases, e.g.
     * "Price" gives "PRICE" plus seven spaces, and "Phone Number" fits exactly. After the
     * following " : " the value starts at column 15.
     */
    private String padLabel(String text) {
        return (text + "                                                ").substring(0, 12).toUpperCase();
    }

    // Breaks text into 17-character lines; continuation lines are indented
    private String wrapLine(String text) {
        // Text must be non-null. The first line has no indent because it follows the label on the
        // same printed line. Example: the 20-character value ABCDEFGHIJKLMNOPQRST gives
        // ABCDEFGHIJKLMNOPQ, a newline, then 15 spaces and RST.
        StringBuilder result = new StringBuilder();
        if (text.length() > 17) {
            result.append(text.substring(0, 17));
            result.append("\n");
            // The rest is trimmed, so spaces at the break point never begin the next line.
            result.append(this.wrapLineIndented(text.substring(17).trim()));
        } else {
            result.append(text);
        }
        return result.toString();
    }

    /**
     * Wraps the rest of a value into lines of at most 17 characters, each prefixed with 15 spaces,
     * which places it under the value column after a 12-character label and " : ". Every level of
     * recursion adds the prefix to its own first line only, so each line gets exactly one indent.
     */
    private String wrapLineIndented(String text) {
        StringBuilder result = new StringBuilder();
        if (text.length() > 17) {
            result.append(text.substring(0, 17));
            result.append("\n");
            result.append(this.wrapLineIndented(text.substring(17).trim()));
        } else {
            result.append(text);
        }
        return "               " + result.toString();
    }

    /**
     * Saves the rendered receipt once writing to external storage is allowed. Below API 23 the
     * permission comes with the install; otherwise a missing permission is requested with code 1,
     * and the save continues in onRequestPermissionsResult.
     */
    public void checkStoragePermissionAndSave() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission returns 0 for PERMISSION_GRANTED.
            if (this.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            } else {
                this.saveReceiptPng();
            }
        } else {
            this.saveReceiptPng();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a grant leads to a save; a denial leaves the receipt unsaved
        // without a message.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.saveReceiptPng();
        }
    }

    /**
     * Writes receiptBitmap as a PNG to <external storage>/<package name>/<transaction details
     * title>-<id>.png and then offers it for sharing. An old file with the same name is deleted
     * first. mkdir creates only the last folder level, and receiptBitmap must already have been
     * drawn.
     */
    private void saveReceiptPng() {
        String filename = this.getString(R.string.transaction_details) + "-" + this.transaction.getId() + ".png";
        File dir = new File(Environment.getExternalStorageDirectory() + "/" + this.getPackageName());
        File file = new File(Environment.getExternalStorageDirectory() + "/" + this.getPackageName() + "/" + filename);
        if (!dir.exists()) {
            dir.mkdir();
        }
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            this.receiptBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            this.shareFile(file);
        }
        catch (IOException e) {
            Toaster.make(this.context, e.getMessage(), Toast.LENGTH_LONG, Toaster.ERROR).show();
        }
    }

    /**
     * Shows a captcha image that the server sent as a data URI and submits the typed code together
     * with the token pair. A string that is not a data:image URI is refused with an error toast.
     */
    private void showCaptchaDialog(String image, final String tokenKey, final String tokenValue) {
        if (!image.startsWith("data:image/")) {
            Toaster.make(this.context, this.getString(R.string.error), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            return;
        }
        View view = View.inflate(this.context, R.layout.captcha_dialog, null);
        ImageView imageView = view.findViewById(R.id.image);
        final TextInputEditText etCode = view.findViewById(R.id.code);
        // Only the PNG and JPEG base64 prefixes are removed before decoding; flag 0 is
        // Base64.DEFAULT.
        image = image.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
        byte[] decodedBytes = Base64.decode(image, 0);
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length));
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.context);
        builder.setTitle(R.string.security_code).setMessage(this.getString(R.string.security_code_message)).setView(view).setPositiveButton(R.string.send, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String code = etCode.getText().toString();
                // Codes shorter than three characters are rejected locally. The dialog closes in
                // either case, so the user starts again from the confirm button.
                if (code.length() >= 3) {
                    TransactionDetailsActivity.this.submitCaptcha(code, tokenKey, tokenValue);
                } else {
                    Toaster.make(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).show();
    }

    /**
     * Shows the saved testimonial read-only, with an Edit button that opens the edit form.
     * testimonial must be non-null.
     */
    private void showReviewDialog() {
        View view = View.inflate(this.context, R.layout.transaction_review_dialog, null);
        TextView name = view.findViewById(R.id.user);
        TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        TextView date = view.findViewById(R.id.date);
        TextView message = view.findViewById(R.id.message);
        name.setText(this.testimonial.getName());
        phoneNumber.setText(this.testimonial.getPhone());
        date.setText(this.testimonial.getDate());
        message.setText(this.testimonial.getMessage());
        MaterialButton btnClose = view.findViewById(R.id.close);
        MaterialButton btnEdit = view.findViewById(R.id.edit);
        long currentTime = System.currentTimeMillis() / 1000L;
        // A testimonial can only be edited within two days
        if (this.testimonial.getTimestamp() + 172800 < currentTime) {
            // 172800 seconds is 48 hours: a testimonial stamped at 1000 can still be edited at
            // 173800 but not at 173801.
            btnEdit.setVisibility(View.GONE);
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.context);
        builder.setView(view);
        Dialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(final DialogInterface dialog) {
                btnClose.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                btnEdit.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        TransactionDetailsActivity.this.showEditTestimonialDialog();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Sends a complaint in the form "Komplain Transaksi ID: <id> > <message>" through
     * send-feedback with invoice_id 0. A success stores the time in the session, which
     * showPaymentHelpDialog uses to limit how often its form opens; this method does not check
     * that limit itself.
     */
    private void sendComplaint(String message) {
        String complaint = "Komplain Transaksi ID: " + this.transaction.getId() + " > " + message;
        LoadingDialog.LoadingDialogBuilder loadingBuilder = new LoadingDialog.LoadingDialogBuilder(this.context);
        loadingBuilder.setMessage(this.getString(R.string.processing));
        loadingBuilder.setCancelable(false);
        LoadingDialog loading = loadingBuilder.build();
        loading.show();
        Map<String, String> map = this.session.getBaseParams();
        map.put("message", complaint);
        map.put("invoice_id", "0");
        this.apiClient.request(this.session.getApiUrl("send-feedback"), map, new ApiClient.ApiCallback(){

            @Override
            public void onError(String error) {
                loading.dismiss();
                MessageUtil.showMessage(TransactionDetailsActivity.this.context, error, false);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        TransactionDetailsActivity.this.session.setLastFeedbackTime(System.currentTimeMillis() / 1000L);
                        Toaster.make(TransactionDetailsActivity.this.context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                    } else {
                        MessageUtil.showMessage(TransactionDetailsActivity.this.context, json.getString("message"), false);
                    }
                }
                catch (JSONException e) {
                    MessageUtil.showMessage(TransactionDetailsActivity.this.context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Reuses the testimonial form for editing: the title and button text change, the current
     * message is prefilled with the cursor at its end, and the same show listener class is
     * attached.
     */
    private void showEditTestimonialDialog() {
        View view = View.inflate(this.context, R.layout.form_testimonial_dialog, null);
        ((TextView)view.findViewById(R.id.title)).setText(R.string.edit_testimonial);
        TextInputEditText etMessage = view.findViewById(R.id.message);
        etMessage.setText(this.testimonial.getMessage());
        etMessage.setSelection(this.testimonial.getMessage().length());
        MaterialButton btnClose = view.findViewById(R.id.close);
        MaterialButton btnEdit = view.findViewById(R.id.send);
        btnEdit.setText(R.string.save);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.context);
        builder.setView(view);
        builder.setCancelable(false);
        Dialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new TestimonialDialogShowListener(this, btnClose, btnEdit, etMessage));
        alertDialog.show();
    }

    /**
     * Shows the receipt view in a bottom sheet that cannot be cancelled, keeping it open only
     * until it has been laid out. Its content is then drawn into receiptBitmap, the save starts
     * and the sheet closes.
     */
    private void showReceiptBottomSheet(final View view) {
        if (!this.showLogo) {
            // Receipts are drawn without the logo when the server's print_logo setting was false.
            view.findViewById(R.id.logo).setVisibility(View.GONE);
        }
        BottomSheetDialog dialog = new BottomSheetDialog(this.context);
        dialog.setCancelable(false);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(final DialogInterface dialog) {
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                    // Posting to the content view lets the drawing run after layout, when width
                    // and height are known; createBitmap throws on a zero size.
                    final LinearLayout content = view.findViewById(R.id.content);
                    // Render the receipt to a bitmap once it has been laid out
                    content.post(new Runnable(){

                        @Override
                        public void run() {
                            content.setDrawingCacheEnabled(true);
                            TransactionDetailsActivity.this.receiptBitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(TransactionDetailsActivity.this.receiptBitmap);
                            content.draw(canvas);
                            content.setDrawingCacheEnabled(false);
                            // Saving may wait for a permission answer, but the bitmap is already
                            // held in a field, so it outlives the dismissed sheet.
                            TransactionDetailsActivity.this.checkStoragePermissionAndSave();
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        dialog.show();
    }

    /**
     * Disables confirm and counts down in whole seconds, showing the time left in its label, e.g.
     * 20 seconds gives a 20000 ms timer ticking every 1000 ms. onTick divides the remaining
     * milliseconds by 1000 and rounds down.
     */
    private void startConfirmCountdown(int seconds) {
        this.confirmButton.setEnabled(false);
        this.countdownTimer = new CountDownTimer(seconds * 1000, 1000){

            @Override
            public void onFinish() {
                TransactionDetailsActivity.this.confirmButton.setText(R.string.payment_confirm);
                TransactionDetailsActivity.this.confirmButton.setEnabled(true);
                TransactionDetailsActivity.this.countdownTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                long timeInSeconds = millisUntilFinished / 1000;
                String time = TransactionDetailsActivity.this.getString(R.string.payment_confirm) + " (" + timeInSeconds + ")";
                TransactionDetailsActivity.this.confirmButton.setText(time);
            }
        }.start();
    }

    /**
     * Offers the saved image to other apps through the system chooser.
     */
    private void shareFile(File file) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("image/*");
        // From API 24 a file URI cannot be shared across apps, so a FileProvider URI with read
        // permission is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the FileProvider declared for the app, and the file must
            // lie under a path that the provider exposes, or getUriForFile throws.
            intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this.context, "id.konter.provider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
        }
        this.startActivity(Intent.createChooser(intent, this.getString(R.string.share)));
    }

    /**
     * Help menu: the first two entries open the payment-help form with different texts, the third
     * sends a ready-made complaint and is enabled only for successful transactions, and the fourth
     * opens ContactUsActivity with a summary of this transaction.
     */
    private void showHelpDialog() {
        View view = View.inflate(this.context, R.layout.transaction_help_dialog, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this.context);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialog) {
                view.findViewById(R.id.help1).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        TransactionDetailsActivity.this.showPaymentHelpDialog(TransactionDetailsActivity.this.getString(R.string.transaction_help1));
                    }
                });
                view.findViewById(R.id.help2).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        TransactionDetailsActivity.this.showPaymentHelpDialog(TransactionDetailsActivity.this.getString(R.string.transaction_help2));
                    }
                });
                LinearLayout help3 = (LinearLayout)view.findViewById(R.id.help3);
                if (TransactionDetailsActivity.this.transaction.isSuccess()) {
                    help3.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            TransactionDetailsActivity.this.sendComplaint(TransactionDetailsActivity.this.getResources().getString(R.string.transaction_help3));
                        }
                    });
                } else {
                    help3.setEnabled(false);
                }
                view.findViewById(R.id.help4).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        // Only the id, image, names and status are copied into the summary passed
                        // as the "transaction" extra.
                        Transaction2 summary = new Transaction2();
                        summary.setId(TransactionDetailsActivity.this.transaction.getId());
                        summary.setImage(TransactionDetailsActivity.this.transaction.getImage());
                        summary.setProductName(TransactionDetailsActivity.this.transaction.getProductName());
                        summary.setProviderName(TransactionDetailsActivity.this.transaction.getProviderName());
                        summary.setVoucherName(TransactionDetailsActivity.this.transaction.getVoucherName());
                        summary.setStatus(TransactionDetailsActivity.this.transaction.getStatus());
                        Intent intent = new Intent(TransactionDetailsActivity.this.context, ContactUsActivity.class);
                        intent.putExtra("transaction", summary);
                        TransactionDetailsActivity.this.startActivity(intent);
                    }
                });
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Bottom-sheet form for reporting a transfer. The bank, account name and number, amount and
     * date are appended to the complaint text and sent through send-feedback.
     */
    private void showPaymentHelpDialog(String text) {
        // Only one complaint may be sent every two minutes
        if (this.session.getLastFeedbackTime() > System.currentTimeMillis() / 1000L - 120) {
            Toaster.make(this.context, this.getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, Toaster.INFO).show();
            return;
        }
        View view = View.inflate(this.context, R.layout.payment_help_dialog, null);
        ((TextView)view.findViewById(R.id.message)).setText(text);
        AutoCompleteTextView etBankName = view.findViewById(R.id.bankName);
        TextInputEditText etAccountName = view.findViewById(R.id.accountName);
        TextInputEditText etAccountNumber = view.findViewById(R.id.accountNumber);
        TextInputEditText etAmount = view.findViewById(R.id.amount);
        TextInputEditText etDate = view.findViewById(R.id.date);
        MaterialButton btnSend = view.findViewById(R.id.button);
        // These names only fill the dropdown suggestions; other text can still be typed.
        String[] bankNames = new String[]{"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA", "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS", "BANK BUKOPIN", "BANK MAYAPADA", "BANK MEGA"};
        etBankName.setAdapter(new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_dropdown_item, bankNames));
        // Without an input type, the date can only be set through the calendar opened on focus.
        etDate.setInputType(InputType.TYPE_NULL);
        etDate.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    final CalendarView calendarView = new CalendarView(TransactionDetailsActivity.this.context);
                    // Dates after today cannot be picked.
                    calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(TransactionDetailsActivity.this.context);
                    builder.setTitle(R.string.transfer_date).setView(calendarView).setOnDismissListener(new DialogInterface.OnDismissListener(){

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing focus lets the next tap focus the field again and reopen
                            // the calendar.
                            etDate.clearFocus();
                        }
                    });
                    Dialog calendarDialog = builder.create();
                    calendarDialog.setOnShowListener(new DialogInterface.OnShowListener(){

                        @Override
                        public void onShow(final DialogInterface dialog) {
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener(){

                                @Override
                                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                                    // Formats the date as dd-MM-yyyy; CalendarView months start at
                                    // zero, so month 0 and day 5 give "05" and "01".
                                    String day = String.valueOf(dayOfMonth);
                                    String mon = String.valueOf(month + 1);
                                    String yr = String.valueOf(year);
                                    if (day.length() == 1) {
                                        day = "0" + day;
                                    }
                                    if (mon.length() == 1) {
                                        mon = "0" + mon;
                                    }
                                    etDate.setText((CharSequence)(day + "-" + mon + "-" + yr));
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    calendarDialog.show();
                }
            }
        });
        BottomSheetDialog alertDialog = new BottomSheetDialog(this.context);
        alertDialog.setContentView(view);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(final DialogInterface dialog) {
                FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
                }
                view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                btnSend.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Each field is added on its own line after the help text, with empty
                        // fields sent as empty values.
                        String complaint = "Komplain Transaksi ID: " + TransactionDetailsActivity.this.transaction.getId() + " > " + text + "\n" + "BANK: " + etBankName.getText().toString() + "\n" + "NAMA: " + etAccountName.getText().toString() + "\n" + "NO. REK: " + etAccountNumber.getText().toString() + "\n" + "JUMLAH: " + etAmount.getText().toString() + "\n" + "TANGGAL: " + etDate.getText().toString();
                        LoadingDialog.LoadingDialogBuilder loadingBuilder = new LoadingDialog.LoadingDialogBuilder(TransactionDetailsActivity.this.context);
                        loadingBuilder.setMessage(TransactionDetailsActivity.this.getString(R.string.processing));
                        loadingBuilder.setCancelable(false);
                        LoadingDialog loading = loadingBuilder.build();
                        loading.show();
                        Map<String, String> map = TransactionDetailsActivity.this.session.getBaseParams();
                        map.put("message", complaint);
                        map.put("invoice_id", "0");
                        TransactionDetailsActivity.this.apiClient.request(TransactionDetailsActivity.this.session.getApiUrl("send-feedback"), map, new ApiClient.ApiCallback(){

                            @Override
                            public void onError(String error) {
                                loading.dismiss();
                                MessageUtil.showMessage(TransactionDetailsActivity.this.context, error, false);
                            }

                            @Override
                            public void onSuccess(String response) {
                                loading.dismiss();
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.getBoolean("success")) {
                                        // The form closes only on success, so a failed send keeps
                                        // what was entered.
                                        dialog.dismiss();
                                        TransactionDetailsActivity.this.session.setLastFeedbackTime(System.currentTimeMillis() / 1000L);
                                        Toaster.make(TransactionDetailsActivity.this.context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                                    } else {
                                        MessageUtil.showMessage(TransactionDetailsActivity.this.context, json.getString("message"), false);
                                    }
                                }
                                catch (JSONException e) {
                                    MessageUtil.showMessage(TransactionDetailsActivity.this.context, e.getMessage(), false);
                                }
                            }
                        });
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Asks the server for an image captcha for this payment method, passing the reCAPTCHA token,
     * which is empty when no site key was loaded.
     */
    private void requestPaymentCaptcha(String token) {
        LoadingDialog.LoadingDialogBuilder loadingBuilder = new LoadingDialog.LoadingDialogBuilder(this.context);
        loadingBuilder.setMessage(this.getString(R.string.please_wait_));
        loadingBuilder.setCancelable(false);
        LoadingDialog loading = loadingBuilder.build();
        loading.show();
        Map<String, String> map = this.session.getBaseParams();
        map.put("requests[payment_captcha][payment]", this.transaction.getPaymentCode());
        map.put("requests[payment_captcha][token]", token);
        this.apiClient.request(this.session.getApiUrl("get"), map, new ApiClient.ApiCallback(){

            @Override
            public void onError(String error) {
                loading.dismiss();
                MessageUtil.showMessage(TransactionDetailsActivity.this.context, error, false);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject captcha = json.getJSONObject("payment_captcha");
                        if (captcha.getBoolean("success")) {
                            // The token decodes to "key:value", sent back along with the captcha answer
                            String code = new String(Base64.decode(captcha.getJSONObject("results").getString("token"), Base64.DEFAULT));
                            // The first part becomes the field name and the second its value in
                            // submitCaptcha.
                            String[] verificationParts = code.split(":");
                            // The captcha string goes to showCaptchaDialog, which needs it to be a
                            // data:image URI.
                            TransactionDetailsActivity.this.showCaptchaDialog(captcha.getJSONObject("results").getString("captcha"), verificationParts[0], verificationParts[1]);
                        } else {
                            MessageUtil.showMessage(TransactionDetailsActivity.this.context, captcha.getString("message"), false);
                        }
                    } else {
                        MessageUtil.showMessage(TransactionDetailsActivity.this.context, json.getString("message"), false);
                    }
                }
                catch (JSONException e) {
                    MessageUtil.showMessage(TransactionDetailsActivity.this.context, e.getMessage(), false);
                }
            }

        });
    }

    /**
     * Sends the payment confirmation to the site's /payment/<method>/trx/<id>?format=json address.
     * The captcha and token pair are added only when given, and the direct bank methods pass all
     * three as null.
     */
    private void submitCaptcha(String captcha, String tokenKey, String tokenValue) {
        LoadingDialog.LoadingDialogBuilder loadingBuilder = new LoadingDialog.LoadingDialogBuilder(this.context);
        loadingBuilder.setMessage(this.getString(R.string.please_wait_));
        loadingBuilder.setCancelable(false);
        LoadingDialog loading = loadingBuilder.build();
        loading.show();
        Map<String, String> map = this.session.getBaseParams();
        if (captcha != null) {
            map.put("captcha", captcha);
        }
        if (tokenKey != null && tokenValue != null) {
            // The token's key is the form field name and its value the content.
            map.put(tokenKey, tokenValue);
        }
        this.apiClient.request(this.session.getFullUrl("/payment/" + this.transaction.getPaymentCode() + "/trx/" + this.transaction.getId() + "?format=json"), map, new ApiClient.ApiCallback(){

            @Override
            public void onError(String error) {
                loading.dismiss();
                // A network error is handled like an unconfirmed payment: the time is saved, so
                // the 30-second lock also holds after reopening the screen, and a warning is
                // shown.
                TransactionDetailsActivity.this.session.setLastConfirmTime(System.currentTimeMillis() / 1000L);
                TransactionDetailsActivity.this.startConfirmCountdown(30);
                Toaster.make(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, Toaster.WARNING).show();
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    // Only a reply with success true reloads the screen; a false flag or an
                    // unparseable body falls through to the same lock and warning.
                    if (new JSONObject(response).getBoolean("success")) {
                        TransactionDetailsActivity.this.startActivity(TransactionDetailsActivity.this.getIntent());
                        TransactionDetailsActivity.this.finish();
                        return;
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                TransactionDetailsActivity.this.session.setLastConfirmTime(System.currentTimeMillis() / 1000L);
                TransactionDetailsActivity.this.startConfirmCountdown(30);
                Toaster.make(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, Toaster.WARNING).show();
            }
        });
    }

    /**
     * Asks before cancelling. A confirmed cancel posts the id to cancel_transaction and, on
     * success, replaces this screen with the transaction list.
     */
    private void confirmCancelTransaction() {
        new MaterialAlertDialogBuilder(this.context).setTitle(this.getString(R.string.cancel_transaction)).setMessage(this.getString(R.string.cancel_transaction_message)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoadingDialog.LoadingDialogBuilder loadingBuilder = new LoadingDialog.LoadingDialogBuilder(TransactionDetailsActivity.this.context);
                loadingBuilder.setMessage(TransactionDetailsActivity.this.getString(R.string.processing));
                loadingBuilder.setCancelable(false);
                LoadingDialog loading = loadingBuilder.build();
                loading.show();
                Map<String, String> map = TransactionDetailsActivity.this.session.getBaseParams();
                map.put("id", String.valueOf(TransactionDetailsActivity.this.transaction.getId()));
                TransactionDetailsActivity.this.apiClient.request(TransactionDetailsActivity.this.session.getApiUrl("cancel_transaction"), map, new ApiClient.ApiCallback(){

                    @Override
                    public void onError(String error) {
                        loading.dismiss();
                        MessageUtil.showMessage(TransactionDetailsActivity.this.context, error, false);
                    }

                    @Override
                    public void onSuccess(String response) {
                        loading.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean("success")) {
                                Toaster.make(TransactionDetailsActivity.this.context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                                TransactionDetailsActivity.this.startActivity(new Intent(TransactionDetailsActivity.this.context, TransactionsActivity.class));
                                TransactionDetailsActivity.this.finish();
                            } else {
                                MessageUtil.showMessage(TransactionDetailsActivity.this.context, json.getString("message"), false);
                            }
                        }
                        catch (JSONException e) {
                            MessageUtil.showMessage(TransactionDetailsActivity.this.context, e.getMessage(), false);
                        }
                    }

                });
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Starts confirmation for methods that need a captcha. Without a reCAPTCHA key it requests the
     * image captcha straight away; otherwise it first gets a SafetyNet reCAPTCHA token.
     */
    private void verifyAndPay() {
        if (this.recaptchaKey == null || this.recaptchaKey.isEmpty()) {
            this.requestPaymentCaptcha("");
            return;
        }
        Task<SafetyNetApi.RecaptchaTokenResponse> submitVerify = SafetyNet.getClient(this.context).verifyWithRecaptcha(this.recaptchaKey);
        // Listeners registered with the activity are removed when it stops, so a result that
        // arrives later is dropped.
        submitVerify.addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>(){

            @Override
            public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                // An empty token is reported as unverifiable instead of being sent.
                if (!response.getTokenResult().isEmpty()) {
                    TransactionDetailsActivity.this.requestPaymentCaptcha(response.getTokenResult());
                } else {
                    MessageUtil.showMessage(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.cannot_verify_request), false);
                }
            }
        });
        submitVerify.addOnFailureListener(this, new OnFailureListener(){

            @Override
            public void onFailure(Exception e) {
                // An ApiException from SafetyNet shows a generic message, and any other exception
                // shows its own message.
                if (e instanceof ApiException) {
                    MessageUtil.showMessage(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.cannot_verify_request), false);
                } else {
                    MessageUtil.showMessage(TransactionDetailsActivity.this.context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Adds the shipped-goods details below the product header and, for a successful transaction,
     * share and print actions to the toolbar. It needs shippingFrom, shippingTo and courier, which
     * loadTransaction sets together when the reply has a shipping object.
     */
    private void buildShippingDetails() {
        View view = View.inflate(this.context, R.layout.transaction_details_with_shipping, null);
        ((TextView)view.findViewById(R.id.transactionId)).setText(String.valueOf(this.transaction.getId()));
        String productName = this.transaction.getVoucherName();
        TextView tvProduct = view.findViewById(R.id.product);
        tvProduct.setText(productName);
        ((TextView)view.findViewById(R.id.weight)).setText(this.transaction.getWeight());
        ((TextView)view.findViewById(R.id.price)).setText(this.transaction.getUnitPrice());
        ((TextView)view.findViewById(R.id.quantity)).setText(String.valueOf(this.transaction.getQuantity()));
        ((TextView)view.findViewById(R.id.amount)).setText(this.transaction.getPriceStr());
        ((TextView)view.findViewById(R.id.payment)).setText(this.transaction.getPaymentName());
        ((TextView)view.findViewById(R.id.date)).setText(this.transaction.getDate());
        String shippingFromText = this.transaction.getShippingFrom().getCity() + " - " + this.transaction.getShippingFrom().getProvince();
        ((TextView)view.findViewById(R.id.shippingFrom)).setText(shippingFromText);
        ((TextView)view.findViewById(R.id.courierName)).setText(this.transaction.getCourier().getBranch());
        ((TextView)view.findViewById(R.id.shippingAmount)).setText(this.transaction.getCourier().getBankName());
        // The estimation text gets the courier's delivery estimate in place of {EST}.
        String etd = this.getString(R.string.estimation_).replace("{EST}", this.transaction.getCourier().getAccountNumber());
        ((TextView)view.findViewById(R.id.etd)).setText(etd);
        ((TextView)view.findViewById(R.id.awbNumber)).setText(this.transaction.getAwbNumber());
        // e.g. a delivery status of on_delivery is shown as ON DELIVERY.
        String status = this.transaction.getStatusCode().replace("_", " ").toUpperCase();
        ((TextView)view.findViewById(R.id.status)).setText(status);
        view.findViewById(R.id.viewStatus).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                TransactionDetailsActivity.this.showDeliveryStatus();
            }
        });
        ((TextView)view.findViewById(R.id.shippingReceiver)).setText(this.transaction.getShippingTo().getReceiverName());
        ((TextView)view.findViewById(R.id.shippingPhone)).setText(this.transaction.getShippingTo().getPhone());
        String address = this.transaction.getShippingTo().getAddress() + " " + this.transaction.getShippingTo().getCity() + " - " + this.transaction.getShippingTo().getProvince() + " " + this.transaction.getShippingTo().getPostalCode();
        ((TextView)view.findViewById(R.id.shippingAddress)).setText(address);
        this.detailsLayout.addView(view);
        if (this.transaction.isSuccess()) {
            // menu must already exist, which is why populateDetails is posted to the toolbar. Flag
            // 2 is SHOW_AS_ACTION_ALWAYS, so the icons stay on the toolbar.
            MenuItem shareItem = this.menu.add(this.getString(R.string.share));
            shareItem.setIcon(R.drawable.ic_share_white_24dp);
            shareItem.setShowAsActionFlags(2);
            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Every share builds a fresh receipt view.
                    TransactionDetailsActivity.this.showShareDialog(TransactionDetailsActivity.this.buildShippingReceiptView());
                    return true;
                }
            });
            MenuItem printItem = this.menu.add(this.getString(R.string.print));
            printItem.setIcon(R.drawable.ic_print_white_24dp);
            printItem.setShowAsActionFlags(2);
            printItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Printing starts Bluetooth discovery, and the print dialog opens once the
                    // adapter reports that it is ready.
                    TransactionDetailsActivity.this.connectPrinter();
                    return true;
                }
            });
        }
    }

    /**
     * Lets the user adjust the price drawn on the shared image, then renders and shares it. amount
     * is reset to the transaction's price text on every share, and an empty field keeps that
     * value.
     */
    private void showShareDialog(final View view) {
        this.amount = this.transaction.getPriceStr();
        View shareView = View.inflate(this.context, R.layout.print_share_dialog, null);
        ((TextView)shareView.findViewById(R.id.title)).setText(R.string.share);
        ((ImageView)shareView.findViewById(R.id.icon)).setImageDrawable(this.getDrawable(R.drawable.ic_share_white_24dp));
        final TextInputEditText etPrice = shareView.findViewById(R.id.price);
        etPrice.setText(this.amount);
        etPrice.setSelection(this.amount.length());
        new MaterialAlertDialogBuilder(this.context).setView(shareView).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(R.string.next, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (etPrice.getText() != null && !etPrice.getText().toString().isEmpty()) {
                    TransactionDetailsActivity.this.amount = etPrice.getText().toString();
                }
                ((TextView)view.findViewById(R.id.price)).setText(TransactionDetailsActivity.this.amount);
                TransactionDetailsActivity.this.showReceiptBottomSheet(view);
            }
        }).show();
    }

    /**
     * Adds the details for a transaction without shipping, and share and print actions when it
     * succeeded.
     */
    private void buildNoShippingDetails() {
        View view = View.inflate(this.context, R.layout.transaction_details_no_shipping, null);
        ((TextView)view.findViewById(R.id.transactionId)).setText(String.valueOf(this.transaction.getId()));
        // Builds the product line without repeating names, compared without regard to case:
        // voucher "Alpha 10", provider "Alpha" and product "Data" give "Data Alpha 10", while a
        // voucher "Data Alpha 10" is kept as it is.
        String productName = this.transaction.getVoucherName().toLowerCase().contains(this.transaction.getProviderName().toLowerCase()) ? this.transaction.getVoucherName() : this.transaction.getProviderName() + " " + this.transaction.getVoucherName();
        String productName2 = productName.toLowerCase().contains(this.transaction.getProductName().toLowerCase()) ? productName : this.transaction.getProductName() + " " + productName;
        ((TextView)view.findViewById(R.id.product)).setText(productName2);
        ((TextView)view.findViewById(R.id.price)).setText(this.transaction.getPriceStr());
        if (!this.transaction.getCustomerId().isEmpty()) {
            ((TextView)view.findViewById(R.id.customerIdLabel)).setText(this.provider.getLabel());
            ((TextView)view.findViewById(R.id.customerId)).setText(this.transaction.getCustomerId());
            view.findViewById(R.id.customerIdLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerIdDivider).setVisibility(View.VISIBLE);
        }
        // A successful transaction shows its serial if it has one; an unsuccessful one shows its
        // status note if it has one. The two never appear together.
        if (this.transaction.isSuccess() && !this.transaction.getSerialNumber().isEmpty()) {
            ((TextView)view.findViewById(R.id.sn)).setText(this.transaction.getSerialNumber());
            view.findViewById(R.id.snLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.snDivider).setVisibility(View.VISIBLE);
        } else if (!this.transaction.isSuccess() && this.transaction.getStatusInfo() != null && !this.transaction.getStatusInfo().isEmpty()) {
            ((TextView)view.findViewById(R.id.keterangan)).setText(this.transaction.getStatusInfo());
            view.findViewById(R.id.keteranganLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.keteranganDivider).setVisibility(View.VISIBLE);
        }
        ((TextView)view.findViewById(R.id.phoneNumber)).setText(this.transaction.getPhone());
        ((TextView)view.findViewById(R.id.payment)).setText(this.transaction.getPaymentName());
        ((TextView)view.findViewById(R.id.status)).setText(this.transaction.getStatus());
        ((TextView)view.findViewById(R.id.date)).setText(this.transaction.getDate());
        this.detailsLayout.addView(view);
        if (this.transaction.isSuccess()) {
            MenuItem shareItem = this.menu.add(this.getString(R.string.share));
            shareItem.setIcon(R.drawable.ic_share_white_24dp);
            shareItem.setShowAsActionFlags(2);
            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    TransactionDetailsActivity.this.showShareDialog(TransactionDetailsActivity.this.buildReceiptView());
                    return true;
                }
            });
            MenuItem printItem = this.menu.add(this.getString(R.string.print));
            printItem.setIcon(R.drawable.ic_print_white_24dp);
            printItem.setShowAsActionFlags(2);
            printItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    TransactionDetailsActivity.this.connectPrinter();
                    return true;
                }
            });
        }
    }

    /**
     * Builds the screen from the loaded fields: the product header, shipping or plain details,
     * help and testimonial actions, the repeat-purchase button and, for pending payments, the
     * cancel action, transfer details and confirm button. It ends by starting the polling loop
     * while the transaction is pending.
     */
    private void populateDetails() {
        // Pending payments with other methods are shown on the website instead
        if (this.transaction.isWaitingPayment() && Arrays.asList("bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb").indexOf(this.transaction.getPaymentCode()) < 0) {
            // Opening the site's transaction page and finishing means that no polling starts for
            // these payments.
            this.session.openUrl(this.session.getFullUrl("akun/riwayat-transaksi/view/" + this.transaction.getId()));
            this.finish();
            return;
        }
        this.findViewById(R.id.content).setVisibility(View.VISIBLE);
        // Tapping the product header opens the product page with the phone, the customer id (if
        // any) and the voucher id ready for a new order.
        this.findViewById(R.id.productLayout).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TransactionDetailsActivity.this.context, ProductDetailsActivity.class);
                intent.putExtra("phoneNumber", TransactionDetailsActivity.this.transaction.getPhone());
                if (!TransactionDetailsActivity.this.transaction.getCustomerId().isEmpty()) {
                    intent.putExtra("customerId", TransactionDetailsActivity.this.transaction.getCustomerId());
                }
                intent.putExtra("id", TransactionDetailsActivity.this.transaction.getVoucherId());
                TransactionDetailsActivity.this.startActivity(intent);
            }
        });
        ((TextView)this.findViewById(R.id.voucher)).setText(this.transaction.getVoucherName());
        String productProvider = this.transaction.getProductName() + " / " + this.transaction.getProviderName();
        ((TextView)this.findViewById(R.id.provider)).setText(productProvider);
        // A shipping origin exists only when the reply's shipping value was an object, so it
        // selects the shipped-goods layout.
        if (this.transaction.getShippingFrom() != null) {
            this.buildShippingDetails();
        } else {
            this.buildNoShippingDetails();
        }
        if (this.transaction.isSuccess()) {
            this.findViewById(R.id.footerContent).setVisibility(View.VISIBLE);
            // Successful transactions hide the first help entry and use the footer's help2
            // instead.
            this.findViewById(R.id.help).setVisibility(View.GONE);
            this.findViewById(R.id.help2).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    TransactionDetailsActivity.this.showHelpDialog();
                }
            });
            // A different icon shows that a testimonial already exists.
            if (this.testimonial != null) {
                ((ImageView)TransactionDetailsActivity.this.findViewById(R.id.testimonialIcon)).setImageDrawable(TransactionDetailsActivity.this.getResources().getDrawable(R.drawable.ic_comment_black_24dp));
            }
            this.findViewById(R.id.testimonial).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (TransactionDetailsActivity.this.testimonial != null) {
                        TransactionDetailsActivity.this.showReviewDialog();
                    } else {
                        TransactionDetailsActivity.this.showTestimonialDialog();
                    }
                }
            });
            if (this.ppobProduct != null) {
                MaterialButton payButton = this.findViewById(R.id.payButton);
                // The pay button shows the product's price text in place of "{AMOUNT}".
                payButton.setText(this.getString(R.string.pay_amount_btn).replace("{AMOUNT}", this.ppobProduct.getPriceStr()));
                payButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        OrderDialog orderDialog = new OrderDialog(TransactionDetailsActivity.this);
                        orderDialog.setProduct(TransactionDetailsActivity.this.ppobProduct);
                        orderDialog.setPhone(TransactionDetailsActivity.this.transaction.getPhone());
                        orderDialog.setCustomerId(TransactionDetailsActivity.this.transaction.getCustomerId());
                        orderDialog.setListener(new OrderDialog.OrderListener(){

                            @Override
                            public void onOrderCreated(int transactionId) {
                                // A created order replaces this screen with the new transaction's
                                // details.
                                Intent intent = new Intent(TransactionDetailsActivity.this.context, TransactionDetailsActivity.class);
                                intent.putExtra("id", transactionId);
                                TransactionDetailsActivity.this.startActivity(intent);
                                TransactionDetailsActivity.this.finish();
                            }

                            @Override
                            public void onPhoneIconClick(TextInputEditText input) {
                                input.setText(TransactionDetailsActivity.this.transaction.getPhone());
                            }

                            @Override
                            public void onError(String error) {
                                MessageUtil.showMessage(TransactionDetailsActivity.this.context, error, false);
                            }

                            @Override
                            public void onCustomerIdIconClick(TextInputEditText input) {
                                input.setText(TransactionDetailsActivity.this.transaction.getCustomerId());
                            }
                        });
                        orderDialog.show();
                    }
                });
                findViewById(R.id.payButtonLayout).setVisibility(View.VISIBLE);
            }
        } else {
            this.findViewById(R.id.help).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    TransactionDetailsActivity.this.showHelpDialog();
                }
            });
        }
        if (this.transaction.isWaitingPayment()) {
            MenuItem mItem = this.menu.add(this.getString(R.string.cancel_transaction));
            mItem.setShowAsActionFlags(0);
            mItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    TransactionDetailsActivity.this.confirmCancelTransaction();
                    return true;
                }
            });
            // The transfer panel needs the bank_account data; without it only the cancel action is
            // added here.
            if (this.bankAccount != null) {
                final TextView tvPaymentName = this.findViewById(R.id.paymentName);
                tvPaymentName.setText(this.transaction.getPaymentName());
                if (!this.transaction.getPaymentLogo().isEmpty()) {
                    final ImageView imgPaymentLogo = this.findViewById(R.id.paymentLogo);
                    // The logo replaces the payment name only if it loads; on failure the name
                    // stays visible.
                    Picasso.get().load(this.transaction.getPaymentLogo()).into(imgPaymentLogo, new Callback(){

                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onSuccess() {
                            imgPaymentLogo.setVisibility(View.VISIBLE);
                            tvPaymentName.setVisibility(View.GONE);
                        }
                    });
                }
                TextView tvAccount = this.findViewById(R.id.account);
                tvAccount.setText(this.bankAccount.get("account"));
                tvAccount.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        // Tapping the account number or the amount copies it to the clipboard.
                        ClipboardManager clipboard = (ClipboardManager)TransactionDetailsActivity.this.getSystemService("clipboard");
                        clipboard.setPrimaryClip(ClipData.newPlainText(TransactionDetailsActivity.this.getString(R.string.account_number), TransactionDetailsActivity.this.bankAccount.get("account")));
                        Toaster.make(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.account_number_copied), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                    }
                });
                ((TextView)this.findViewById(R.id.accountName)).setText(this.bankAccount.get("name"));
                TextView tvAmount = this.findViewById(R.id.paymentAmount);
                tvAmount.setText(this.transaction.getPriceStr());
                tvAmount.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager)TransactionDetailsActivity.this.getSystemService("clipboard");
                        clipboard.setPrimaryClip(ClipData.newPlainText(TransactionDetailsActivity.this.getString(R.string.transfer_amount), TransactionDetailsActivity.this.transaction.getPriceStr()));
                        Toaster.make(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                    }
                });
                ((TextView)this.findViewById(R.id.transfer_help)).setText(this.getResources().getString(R.string.transfer_help).replace("{DATE}", this.transaction.getExpiredTime()));
                this.findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            // The arrow and the confirm button appear only when the payment method is in the saved
            // list with notifications enabled.
            if (this.hasActivePaymentMethod(this.transaction.getPaymentCode())) {
                this.arrowView = this.findViewById(R.id.arrow);
                // Posted so that the arrow has been measured and its height is known.
                this.arrowView.post(new Runnable(){

                    @Override
                    public void run() {
                        TransactionDetailsActivity.this.animateArrowDown(TransactionDetailsActivity.this.arrowView.getHeight());
                    }
                });
                this.confirmButton = this.findViewById(R.id.confirm_button);
                this.confirmButton.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        // These bank codes confirm directly without any captcha; every other code
                        // goes through verifyAndPay.
                        switch (TransactionDetailsActivity.this.transaction.getPaymentCode()) {
                            case "bank_mandiri":
                            case "bank_bca":
                            case "bank_bni":
                            case "bank_bri":
                            case "bank_jatim":
                            case "bank_muamalat":
                            case "bank_danamon": {
                                TransactionDetailsActivity.this.submitCaptcha(null, null, null);
                                break;
                            }
                            default: {
                                TransactionDetailsActivity.this.verifyAndPay();
                            }
                        }
                    }
                });
                // Keep the confirm button locked for 30 seconds after the last confirmation
                long currentTime = System.currentTimeMillis() / 1000;
                // e.g. a confirmation 10 seconds ago gives last - (now - 30) = 20 seconds of lock
                // still to run.
                if (this.session.getLastConfirmTime() > currentTime - 30) {
                    this.startConfirmCountdown((int)(this.session.getLastConfirmTime() - (currentTime - 30)));
                }
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        }
        // Both pending states keep polling, and scheduleRefresh runs the first check after five
        // seconds.
        if (this.transaction.isInProcess() || this.transaction.isWaitingPayment()) {
            this.scheduleRefresh();
        }
    }

    /**
     * Creates the printer wrapper and its listener once, then starts discovery each time printing
     * is requested. The listener keeps the print dialog's progress bar, device picker and print
     * button in step with the connection state.
     */
    private void connectPrinter() {
        if (this.printer == null) {
            this.printer = new BluetoothPrinter();
            this.printer.setListener(new BluetoothPrinter.PrinterListener(){

                @Override
                public void onEnableRequired() {
                    // Request code 1001 is answered in onActivityResult, which starts discovery
                    // again once Bluetooth has been turned on.
                    Intent enableBluetooth = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    TransactionDetailsActivity.this.startActivityForResult(enableBluetooth, 1001);
                }

                @Override
                public void onAdapterReady(BluetoothAdapter adapter) {
                    // The print dialog is built anew with the printer's device list each time the
                    // adapter is ready.
                    TransactionDetailsActivity.this.showPrintDialog(TransactionDetailsActivity.this.printer.getDevices());
                }

                @Override
                public void onConnectFailed(BluetoothDevice device, IOException e) {
                    // Connection results are moved to the UI thread because they update views.
                    TransactionDetailsActivity.this.runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            if (TransactionDetailsActivity.this.progressBar != null) {
                                TransactionDetailsActivity.this.progressBar.setVisibility(View.GONE);
                            }
                            if (TransactionDetailsActivity.this.devicesLayout != null) {
                                TransactionDetailsActivity.this.devicesLayout.setError(TransactionDetailsActivity.this.getString(R.string.connecting_failed));
                                TransactionDetailsActivity.this.devicesLayout.setErrorEnabled(true);
                                TransactionDetailsActivity.this.devicesLayout.setEnabled(true);
                            }
                        }
                    });
                }

                @Override
                public void onConnected(BluetoothSocket socket) {
                    TransactionDetailsActivity.this.runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            // The connected printer's address is saved as print_device, so the
                            // next print dialog reconnects to it on its own.
                            TransactionDetailsActivity.this.session.getPreferences().edit().putString("print_device", socket.getRemoteDevice().getAddress()).apply();
                            TransactionDetailsActivity.this.bluetoothSocket = socket;
                            if (TransactionDetailsActivity.this.progressBar != null) {
                                TransactionDetailsActivity.this.progressBar.setVisibility(View.GONE);
                            }
                            if (TransactionDetailsActivity.this.printButton != null) {
                                TransactionDetailsActivity.this.printButton.setEnabled(true);
                            }
                            if (TransactionDetailsActivity.this.devicesLayout != null) {
                                TransactionDetailsActivity.this.devicesLayout.setErrorEnabled(false);
                                TransactionDetailsActivity.this.devicesLayout.setEnabled(true);
                            }
                        }
                    });
                }

                @Override
                public void onUnsupported() {
                    Toaster.make(TransactionDetailsActivity.this.context, TransactionDetailsActivity.this.getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                }

                @Override
                public void onConnecting() {
                    // A new attempt drops the old socket reference and locks the picker and the
                    // print button until the attempt ends.
                    TransactionDetailsActivity.this.bluetoothSocket = null;
                    if (TransactionDetailsActivity.this.progressBar != null) {
                        TransactionDetailsActivity.this.progressBar.setVisibility(View.VISIBLE);
                    }
                    if (TransactionDetailsActivity.this.printButton != null) {
                        TransactionDetailsActivity.this.printButton.setEnabled(false);
                    }
                    if (TransactionDetailsActivity.this.devicesLayout != null) {
                        TransactionDetailsActivity.this.devicesLayout.setErrorEnabled(false);
                        TransactionDetailsActivity.this.devicesLayout.setEnabled(false);
                    }
                }
            });
        }
        this.printer.discover();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored here.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                this.printer.discover();
            } else {
                Toaster.make(this.context, this.getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the screen closes the printer connection and frees it; onDestroy does the same,
        // and the null check keeps the second call harmless.
        super.onBackPressed();
        if (this.printer != null) {
            this.printer.disconnect();
            this.printer.release();
            this.printer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // A missing or zero id leaves before the layout is set, so none of the other fields are
        // set.
        if (this.getIntent().getIntExtra("id", 0) == 0) {
            Toaster.make(this.context, this.getString(R.string.transaction_not_found), Toast.LENGTH_LONG, Toaster.ERROR).show();
            this.onBackPressed();
            return;
        }
        this.setContentView(R.layout.transaction_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.session = Session2.getInstance(this.context);
        this.apiClient = new ApiClient(this);
        this.swipeRefresh = this.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh restarts the activity with the same intent instead of reloading in
        // place.
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                TransactionDetailsActivity.this.startActivity(TransactionDetailsActivity.this.getIntent());
                TransactionDetailsActivity.this.finish();
            }
        });
        this.detailsLayout = this.findViewById(R.id.details);
        // The intent's id is used only here; later polls use the loaded transaction's id.
        this.loadTransaction(this.getIntent().getIntExtra("id", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu even though it starts empty; items are added once the data
        // has loaded.
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destruction without a back press, such as a finish call, also releases the printer.
        if (this.printer != null) {
            this.printer.disconnect();
            this.printer.release();
            this.printer = null;
        }
    }
}
