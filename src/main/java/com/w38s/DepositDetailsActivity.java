/*
 * Shows one deposit fetched by the id in the launching intent and lets the user cancel it, copy
 * its transfer details, confirm payment or send a complaint. onCreate starts loadDepositDetails,
 * which fills the shared fields deposit, bankAccount and recaptchaKey from one batched request and
 * then hands off to showDepositDetails. showDepositDetails either sends the user to the website
 * and finishes, or fills the views and, for a deposit still waiting for payment, adds the cancel
 * item, the bank block and the confirm button. Confirming goes straight to
 * submitPaymentConfirmation for some payment ids, or first through verifyRecaptcha,
 * requestPaymentCaptcha and showCaptchaDialog. Several paths reload the screen by restarting the
 * activity with its own intent.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.w38s.widgets.LoadingDialog;
import com.blog.util.MessageUtil;
import com.blog.model.Preferences;
import com.blog.model.Product;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DepositDetailsActivity extends FontActivity {
    /**
     * Set to the activity itself in onCreate, so the anonymous listeners and callbacks can use it
     * as their Context.
     */
    Context context;
    /**
     * Captured by onCreateOptionsMenu and filled later by showDepositDetails, which adds the
     * cancel item once the deposit is loaded.
     */
    Menu optionsMenu;
    /**
     * Holds the keys "account" and "name", copied from the reply's bank_account object; it stays
     * null when the reply has no such object, and the bank block is then never shown.
     */
    ArrayMap<String, String> bankAccount;
    Session2 userSession;
    ApiClient apiClient;
    /**
     * A Product reused as a plain holder for the deposit reply: getName holds amount_str, getBrand
     * the payment label, getCategoryName the payment id, getPrice the logo URL, getSku the expiry
     * time, getUnit the status, getDescription the date, getImageUrl the invoice id and
     * isAvailable the waiting-for-payment flag.
     */
    Product deposit;
    /**
     * Site key for the reCAPTCHA check, read from the batched reply; when it is null or empty,
     * verifyRecaptcha skips the check and sends an empty token.
     */
    String recaptchaKey;
    MaterialButton confirmButton;
    /**
     * The running confirm cooldown; onFinish sets it back to null.
     */
    CountDownTimer countDownTimer;
    SwipeRefreshLayout refreshLayout;
    ImageView arrowView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // A missing "id" extra reads as the default 0, so a missing id and a zero id both count as
        // not found and the activity leaves before any layout is set.
        if (getIntent().getIntExtra("id", 0) == 0) {
            Toaster.make(context, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, Toaster.ERROR).show();
            onBackPressed();
            return;
        }

        setContentView(R.layout.deposit_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        userSession = Session2.getInstance(context);
        apiClient = new ApiClient(this);
        // Runs before refreshLayout is found; the reply arrives later through a callback, so the
        // refresh listener below is in place by the time the details are shown.
        loadDepositDetails(getIntent().getIntExtra("id", 0));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts this activity with the same intent and finishes the
                // current one, so the whole load runs again from onCreate.
                startActivity(getIntent());
                finish();
            }
        });
    }

    /**
     * Returns true with an empty menu so the toolbar menu exists; the cancel item is added only
     * after the deposit has loaded and is waiting for payment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        return true;
    }

    /**
     * Runs after loadDepositDetails has set deposit and possibly bankAccount; it needs optionsMenu
     * to exist and userSession to hold the payment list stored from the same reply.
     */
    private void showDepositDetails() {
        final String[] banks = {"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm",
                "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"};
        // The in-app view is used only when the host is not the one listed here and the deposit is
        // either no longer waiting for payment or uses a payment id found in the banks array;
        // indexOf returns -1 for an id not in the list. For example, a waiting deposit with an id
        // outside the list opens the website and finishes.
        if (userSession.getHost().equals("okepay.co.id")
                || (deposit.isAvailable() && Arrays.asList(banks).indexOf(deposit.getCategoryName()) < 0)) {
            // Open the deposit page on the website instead
            userSession.openUrl(userSession.getFullUrl("akun/deposit/view/".concat(String.valueOf(deposit.getId()))));
            finish();
            return;
        }

        findViewById(R.id.content).setVisibility(View.VISIBLE);

        ((TextView)findViewById(R.id.depositId)).setText(String.valueOf(deposit.getId()));
        ((TextView)findViewById(R.id.date)).setText(deposit.getDescription());
        ((TextView)findViewById(R.id.amount)).setText(deposit.getName());
        ((TextView)findViewById(R.id.payment)).setText(deposit.getBrand());
        ((TextView)findViewById(R.id.status)).setText(deposit.getUnit());

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });

        // A deposit that is not waiting for payment stops here, after the summary and help link;
        // it gets no cancel item, bank block or confirm button.
        if (!deposit.isAvailable())
            return;

        MenuItem menuItem = optionsMenu.add(R.string.cancel_deposit);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_close_white_24dp);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                confirmCancelDeposit();
                return true;
            }
        });

        if (bankAccount != null) {
            final TextView paymentName = findViewById(R.id.paymentName);
            paymentName.setText(deposit.getBrand());
            // getPrice holds the logo URL; an empty value skips the image load, and the payment
            // name text stays visible.
            if (!deposit.getPrice().isEmpty()) {
                final ImageView paymentLogo = findViewById(R.id.paymentLogo);
                Callback logoCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                        // Swaps the text name for the logo only after Picasso has loaded the
                        // image; on error nothing changes, so the name stays as the fallback.
                        paymentLogo.setVisibility(View.VISIBLE);
                        paymentName.setVisibility(View.GONE);
                    }
                    @Override
                    public void onError(Exception e) {
                    }
                };
                Picasso.get().load(deposit.getPrice()).into(paymentLogo, logoCallback);
            }
            TextView bankAccountNumber = findViewById(R.id.account);
            bankAccountNumber.setText(bankAccount.get("account"));
            // Tapping the account number copies it to the clipboard as plain text labelled with
            // the account-number string, then confirms with a toast.
            bankAccountNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.account_number), bankAccount.get("account"));
                    clipboard.setPrimaryClip(clip);

                    Toaster.make(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                }
            });
            ((TextView)findViewById(R.id.accountName)).setText(bankAccount.get("name"));

            TextView paymentAmount = findViewById(R.id.paymentAmount);
            paymentAmount.setText(deposit.getName());
            // Same copy-on-tap behaviour for the transfer amount; it copies the formatted amount
            // string, not the integer amount.
            paymentAmount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(getString(R.string.transfer_amount), deposit.getName());
                    clipboard.setPrimaryClip(clip);

                    Toaster.make(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                }
            });

            TextView transferHelpText = findViewById(R.id.transfer_help);
            // The {DATE} placeholder in the help text is replaced with the deposit's expiry time
            // from the reply.
            transferHelpText.setText(getResources()
                    .getString(R.string.transfer_help)
                    .replace("{DATE}", deposit.getSku()));

            findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
        }

        // The confirm block is shown only when the payment id matches an active entry in the
        // payment list stored during loading.
        if (isPaymentMethodActive(deposit.getCategoryName())) {
            arrowView = findViewById(R.id.arrow);
            // Posted so the arrow has been laid out and getHeight returns its real height instead
            // of 0; that height becomes the distance of the bouncing animation.
            arrowView.post(new Runnable() {
                @Override
                public void run() {
                    slideArrowDown(arrowView.getHeight());
                }
            });

            confirmButton = findViewById(R.id.confirm_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These seven payment ids are confirmed with no captcha and no extra
                    // parameters; every other id goes through the reCAPTCHA and image-captcha
                    // steps first.
                    switch (deposit.getCategoryName()) {
                        case "bank_mandiri":
                        case "bank_bca":
                        case "bank_danamon":
                        case "bank_bni":
                        case "bank_bri":
                        case "bank_jatim":
                        case "bank_muamalat":
                            submitPaymentConfirmation(null, null, null);
                            break;
                        default:
                            verifyRecaptcha();
                    }
                }
            });

            // The cooldown is 30 seconds from the last confirm time saved in the session, which
            // survives the activity restart. For example, at now = 1000 s the threshold is 970; a
            // last confirm at 990 is later than that, so the countdown restarts with 990 - 970 =
            // 20 seconds left.
            long confirmCountdown = (System.currentTimeMillis() / 1000) - 30;
            if (userSession.getLastConfirmTime() > confirmCountdown) {
                // confirmButton was set just above; startConfirmCountdown uses it, so this step
                // must come after that assignment.
                startConfirmCountdown((int) (userSession.getLastConfirmTime() - confirmCountdown));
            }

            findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks before cancelling; only Yes sends the request, and No just closes the dialog.
     */
    private void confirmCancelDeposit() {
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
        alertBuilder.setTitle(getString(R.string.cancel_deposit))
                .setMessage(getString(R.string.cancel_deposit_message))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The non-cancelable loading dialog blocks further taps until the cancel
                        // request comes back.
                        LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
                        loadingDialogBuilder.setMessage(getString(R.string.processing));
                        loadingDialogBuilder.setCancelable(false);
                        final LoadingDialog loadingDialog = loadingDialogBuilder.build();
                        loadingDialog.show();

                        // Adds the deposit id to the session's base parameters for the request.
                        Map<String, String> params = userSession.getBaseParams();
                        params.put("id", String.valueOf(deposit.getId()));
                        // The JSON reply is handled in onSuccess. onError shows its string as a
                        // plain message.
                        apiClient.request(userSession.getApiUrl("cancel_deposit"), params, new ApiClient.ApiCallback() {
                            @Override
                            public void onError(String result) {
                                loadingDialog.dismiss();
                                MessageUtil.showMessage(context, result, false);
                            }

                            @Override
                            public void onSuccess(String message) {
                                loadingDialog.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(message);
                                    if (jsonObject.getBoolean("success")) {
                                        // A successful cancel shows the server's message, opens
                                        // DepositActivity and finishes this screen, so the
                                        // cancelled deposit is not left on screen.
                                        Toaster.make(context, jsonObject.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                                        startActivity(new Intent(context, DepositActivity.class));
                                        finish();
                                    } else {
                                        MessageUtil.showMessage(context, jsonObject.getString("message"), false);
                                    }
                                } catch (JSONException e) {
                                    MessageUtil.showMessage(context, e.getMessage(), false);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
    }

    /**
     * Sends one "get" request that batches three sub-requests: the reCAPTCHA key, the payment
     * methods and this deposit's details. The reply carries one object per sub-request under the
     * same names. Any failure (network error, success false at either level, or a missing or
     * mistyped JSON field) shows a toast and leaves the screen.
     */
    private void loadDepositDetails(int id) {
        LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
        loadingDialogBuilder.setMessage(getString(R.string.please_wait_));
        loadingDialogBuilder.setCancelable(false);
        final LoadingDialog loadingDialog = loadingDialogBuilder.build();
        loadingDialog.show();

        Map<String, String> params = userSession.getBaseParams();

        // The bracketed names are form keys; "recaptcha_key" and "payments" return under those
        // names, and "deposit_details" takes the id as its own parameter.
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "payments");
        params.put("requests[deposit_details][id]", String.valueOf(id));

        apiClient.request(userSession.getApiUrl("get"), params,  new ApiClient.ApiCallback() {
            @Override
            public void onError(String result) {
                loadingDialog.dismiss();
                Toaster.make(context, result, Toast.LENGTH_LONG, Toaster.ERROR).show();
                onBackPressed();
            }
            @Override
            public void onSuccess(String message) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    if(jsonObject.getBoolean("success")) {
                        // Read before the deposit block, so the key is set even if the deposit
                        // itself is not found, although the screen is then left anyway.
                        recaptchaKey = jsonObject.getJSONObject("recaptcha_key").getString("result");

                        JSONObject depositDetails = jsonObject.getJSONObject("deposit_details");
                        // The outer success only means the batch ran; the deposit sub-request has
                        // its own success flag, which is false for an unknown id.
                        if (depositDetails.getBoolean("success")) {
                            JSONObject resultObject = depositDetails.getJSONObject("results");
                            deposit = new Product();
                            deposit.setId(resultObject.getInt("id"));
                            deposit.setImageUrl(resultObject.getString("invoice_id"));
                            deposit.setLegacyCode(resultObject.getInt("amount")); //NOTE: Amount
                            deposit.setName(resultObject.getString("amount_str"));
                            deposit.setCategoryName(resultObject.getString("payment_id"));
                            deposit.setPrice(resultObject.getString("payment_logo"));
                            deposit.setBrand(resultObject.getString("payment"));
                            deposit.setUnit(resultObject.getString("status"));
                            deposit.setSku(resultObject.getString("expired_time"));
                            deposit.setLegacyPinned(resultObject.getBoolean("is_success"));
                            deposit.setLegacyHidden(resultObject.getBoolean("is_in_process"));
                            deposit.setAvailable(resultObject.getBoolean("is_waiting_payment"));
                            deposit.setLegacyLocked(resultObject.getBoolean("is_refund"));
                            deposit.setLegacyVisible(resultObject.getBoolean("is_expired"));
                            deposit.setDescription(resultObject.getString("date"));

                            // bank_account is optional in the reply; when it is absent,
                            // bankAccount stays null and showDepositDetails skips the transfer
                            // details block.
                            if (resultObject.has("bank_account")) {
                                bankAccount = new ArrayMap<>();
                                bankAccount.put("account",
                                        resultObject.getJSONObject("bank_account").getString("account"));
                                bankAccount.put("name",
                                        resultObject.getJSONObject("bank_account").getString("name"));
                            }

                            // Stored in the session so isPaymentMethodActive can read it back in
                            // showDepositDetails.
                            userSession.setPaymentMethods(jsonObject.getJSONObject("payments").getJSONArray("results"));
                            // Posted to the toolbar, so it runs after the toolbar's menu has been
                            // created (showDepositDetails adds to it) even when the reply is quick.
                            findViewById(R.id.toolbar).post(DepositDetailsActivity.this::showDepositDetails);
                        } else {
                            Toaster.make(context, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, Toaster.ERROR).show();
                            onBackPressed();
                        }
                    } else {
                        Toaster.make(context, jsonObject.getString("message"), Toast.LENGTH_LONG, Toaster.ERROR).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_LONG, Toaster.ERROR).show();
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Scans the stored payment list in order and returns true at the first entry whose getLanguage
     * equals the given payment id and whose isNotificationsEnabled flag is set; an empty list or
     * no match gives false.
     */
    private boolean isPaymentMethodActive(String name) {
        ArrayList<Preferences> paymentMethods = userSession.getPaymentMethods();
        for (int i = 0; i < paymentMethods.size(); i++)
            if (paymentMethods.get(i).getLanguage().equals(name) && paymentMethods.get(i).isNotificationsEnabled())
                return true;
        return false;
    }

    /**
     * Disables the confirm button and counts down the given seconds on its label, ticking once per
     * second; onFinish restores the plain label and re-enables it. For 30 the timer runs 30000 ms.
     */
    private void startConfirmCountdown(int confirmCountdown) {
        confirmButton.setEnabled(false);
        countDownTimer = new CountDownTimer(confirmCountdown * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, found by integer division of the remaining milliseconds;
                // 29400 ms shows as 29.
                long secondsLeft = millisUntilFinished / 1000;
                confirmButton.setText(getString(R.string.payment_confirm)
                        + " (" + secondsLeft + ")");
            }

            @Override
            public void onFinish() {
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                countDownTimer = null;
            }
        }.start();
    }

    /**
     * Gets a reCAPTCHA token through the SafetyNet client and passes it on to
     * requestPaymentCaptcha. Both listeners are tied to this activity, so the Tasks API removes
     * them when the activity stops.
     */
    private void verifyRecaptcha() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            Task<SafetyNetApi.RecaptchaTokenResponse> task = SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey);
            task.addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                @Override
                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse result) {
                    // A success with an empty token is still treated as unverified and does not go
                    // on to the captcha request.
                    if (!result.getTokenResult().isEmpty()) {
                        requestPaymentCaptcha(result.getTokenResult());
                    } else {
                        MessageUtil.showMessage(context, getString(R.string.cannot_verify_request), false);
                    }
                }
            });
            task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    String message;
                    // An ApiException from the check shows the generic cannot-verify text; any
                    // other exception shows its own message.
                    if (e instanceof ApiException) {
                        message = getString(R.string.cannot_verify_request);
                    } else {
                        message = e.getMessage();
                    }
                    MessageUtil.showMessage(context, message, false);
                }
            });
        } else {
            requestPaymentCaptcha("");
        }
    }

    /**
     * Asks the server for an image captcha for this payment id, passing the reCAPTCHA token (empty
     * when no key was loaded). On success the results hold the captcha image and a Base64 token.
     */
    private void requestPaymentCaptcha(String recaptchaToken) {
        LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
        loadingDialogBuilder.setMessage(getString(R.string.please_wait_));
        loadingDialogBuilder.setCancelable(false);
        final LoadingDialog loadingDialog = loadingDialogBuilder.build();
        loadingDialog.show();

        Map<String, String> params = userSession.getBaseParams();
        params.put("requests[payment_captcha][payment]", deposit.getCategoryName());
        params.put("requests[payment_captcha][token]", recaptchaToken);

        apiClient.request(userSession.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String result) {
                loadingDialog.dismiss();
                MessageUtil.showMessage(context, result, false);
            }

            @Override
            public void onSuccess(String message) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject captchaObject = jsonObject.getJSONObject("payment_captcha");
                        if (captchaObject.getBoolean("success")) {
                            // The token is Base64-decoded and split on ":"; its first part is
                            // later used as a parameter name and its second as that parameter's
                            // value in the confirmation request. Only the first two parts are
                            // used.
                            byte[] captchaToken = Base64.decode(captchaObject.getJSONObject("results").getString("token"), Base64.DEFAULT);
                            String[] shuffleToken = new String(captchaToken).split(":");
                            showCaptchaDialog(captchaObject.getJSONObject("results").getString("captcha"), shuffleToken[0], shuffleToken[1]);
                        } else {
                            MessageUtil.showMessage(context, captchaObject.getString("message"), false);
                        }
                    } else {
                        MessageUtil.showMessage(context, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Expects the captcha as a data URI whose text starts with "data:image/"; anything else shows
     * a generic error toast and no dialog.
     */
    private void showCaptchaDialog(String captchaData, String key, String value) {
        if (!captchaData.startsWith("data:image/")) {
            Toaster.make(context, getString(R.string.error), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            return;
        }

        View captchaForm = View.inflate(context, R.layout.captcha_dialog, null);
        ImageView imageView = captchaForm.findViewById(R.id.image);
        TextInputEditText codeEditText = captchaForm.findViewById(R.id.code);

        // The PNG and JPEG data URI prefixes are stripped so only the Base64 body is decoded into
        // a bitmap.
        captchaData = captchaData.replace("data:image/png;base64,", "");
        captchaData = captchaData.replace("data:image/jpeg;base64,", "");
        byte[] decodedString = Base64.decode(captchaData, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        imageView.setImageBitmap(decodedByte);

        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.security_code)
                .setMessage(getString(R.string.security_code_message))
                .setView(captchaForm)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String code = codeEditText.getText().toString();

                        // Codes shorter than 3 characters are rejected with a toast before any
                        // request is sent.
                        if (code.length() < 3) {
                            Toaster.make(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                            return;
                        }

                        // Passes the typed code along with the name and value pair from the
                        // decoded token.
                        submitPaymentConfirmation(code, key, value);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Posts the confirmation to a path built from the payment id and deposit id, with format=json.
     * The optional captcha code and token pair are added only when present, so the direct-confirm
     * banks send just the base parameters. A reply with success true reloads the screen; every
     * other outcome starts the 30-second cooldown.
     */
    private void submitPaymentConfirmation(String code, String key, String value) {
        LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
        loadingDialogBuilder.setMessage(getString(R.string.please_wait_));
        loadingDialogBuilder.setCancelable(false);
        final LoadingDialog loadingDialog = loadingDialogBuilder.build();
        loadingDialog.show();

        Map<String, String> params = userSession.getBaseParams();
        if (code != null) params.put("captcha", code);
        // Both parts of the pair must be non-null; with only one of them, no extra parameter is
        // added.
        if (key != null && value != null) params.put(key, value);

        String url = userSession.getFullUrl("/payment/" + deposit.getCategoryName() + "/deposit/" + deposit.getId() + "?format=json");
        apiClient.request(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String result) {
                loadingDialog.dismiss();
                // The time is saved to the session before the countdown starts, so
                // showDepositDetails can resume the remaining cooldown after a restart.
                userSession.setLastConfirmTime(System.currentTimeMillis() / 1000);
                startConfirmCountdown(30);
                Toaster.make(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, Toaster.WARNING).show();
            }

            @Override
            public void onSuccess(String message) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    if (jsonObject.getBoolean("success")) {
                        // Restarts the activity with its own intent so the reloaded deposit shows
                        // its new status.
                        startActivity(getIntent());
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    // A JSON parse failure falls through to the same cooldown and warning as a
                    // success false reply.
                    e.printStackTrace();
                }
                userSession.setLastConfirmTime(System.currentTimeMillis() / 1000);
                startConfirmCountdown(30);
                Toaster.make(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, Toaster.WARNING).show();
            }
        });
    }

    /**
     * Shows two help options and a close button; the click listeners are attached in onShow, and
     * each option dismisses this dialog before opening the complaint form with its own title text.
     */
    private void showHelpDialog() {
        final View dialogView = View.inflate(context, R.layout.deposit_help_dialog, null);
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(context);
        alertBuilder.setView(dialogView);
        final androidx.appcompat.app.AlertDialog dialog = alertBuilder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialogView.findViewById(R.id.help1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        showComplaintDialog(getString(R.string.transaction_help1));
                    }
                });
                dialogView.findViewById(R.id.help2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        showComplaintDialog(getString(R.string.transaction_help2));
                    }
                });
                dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    private void showComplaintDialog(final String title) {
        // Complaints are limited to one per 120 seconds, using the last feedback time saved in the
        // session. For example, at now = 1000 s a last complaint at 950 is later than 880, so the
        // form is refused with a notice.
        if (userSession.getLastFeedbackTime() > (System.currentTimeMillis() / 1000) - 120) {
            Toaster.make(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, Toaster.INFO).show();
            return;
        }

        final View dialogView = View.inflate(context, R.layout.payment_help_dialog, null);
        ((TextView)dialogView.findViewById(R.id.message)).setText(title);
        final AutoCompleteTextView bankName = dialogView.findViewById(R.id.bankName);
        final TextInputEditText accountName = dialogView.findViewById(R.id.accountName);
        final TextInputEditText accountNumber = dialogView.findViewById(R.id.accountNumber);
        final TextInputEditText amount = dialogView.findViewById(R.id.amount);
        final TextInputEditText date = dialogView.findViewById(R.id.date);
        final MaterialButton submitButton = dialogView.findViewById(R.id.button);
        // Fixed suggestions for the bank field; AutoCompleteTextView still accepts any typed text.
        String[] banks = {"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA", "BANK OCBC NISP",
        "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS", "BANK BUKOPIN", "BANK MAYAPADA",
        "BANK MEGA"};
        ArrayAdapter<String> bankAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, banks);
        bankName.setAdapter(bankAdapter);

        // TYPE_NULL keeps the soft keyboard from opening, so the date is entered only through the
        // calendar dialog opened when the field gains focus.
        date.setInputType(InputType.TYPE_NULL);
        date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    final CalendarView calendarView = new CalendarView(context);
                    // Days after the current moment cannot be picked.
                    calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
                    Dialog dialog = new MaterialAlertDialogBuilder(context)
                            .setTitle(R.string.transfer_date)
                            .setView(calendarView)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // Clearing focus when the calendar closes lets a later tap on
                                    // the field gain focus again and reopen the calendar.
                                    date.clearFocus();
                                }
                            })
                            .create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialogInterface) {
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                                    // The month from CalendarView is zero-based, hence the +1;
                                    // single digits are zero-padded, so day 5 of month index 2
                                    // becomes "05-03-" followed by the year.
                                    String datePart = String.valueOf(dayOfMonth);
                                    String monthPart = String.valueOf(month + 1);
                                    String yearPart = String.valueOf(year);

                                    if (datePart.length() == 1) datePart = "0" + datePart;
                                    if (monthPart.length() == 1) monthPart = "0" + monthPart;

                                    date.setText(datePart + "-" + monthPart + "-" + yearPart);

                                    dialogInterface.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                }
            }
        });

        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(dialogView);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                // The peek height is set to the form's height so the sheet opens showing the whole
                // form; the lookup is skipped if the sheet container is not found.
                if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());

                dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.dismiss();
                    }
                });

                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Builds one text message from the deposit id, the chosen help title and
                        // each form field on its own labelled line; fields are sent as typed, even
                        // when empty.
                        String message = "Komplain Deposit ID: " + deposit.getId() + " > " + title;
                        message += "\nBANK: " + bankName.getText().toString();
                        message += "\nNAMA: " + accountName.getText().toString();
                        message += "\nNO. REK: " + accountNumber.getText().toString();
                        message += "\nJUMLAH: " + amount.getText().toString();
                        message += "\nTANGGAL: " + date.getText().toString();

                        LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
                        loadingDialogBuilder.setMessage(getString(R.string.processing));
                        loadingDialogBuilder.setCancelable(false);
                        final LoadingDialog loadingDialog = loadingDialogBuilder.build();
                        loadingDialog.show();

                        Map<String, String> params = userSession.getBaseParams();
                        params.put("message", message);
                        // getImageUrl holds the deposit's invoice id, sent alongside the message.
                        params.put("invoice_id", deposit.getImageUrl());
                        apiClient.request(userSession.getApiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
                            @Override
                            public void onError(String result) {
                                loadingDialog.dismiss();
                                MessageUtil.showMessage(context, result, false);
                            }

                            @Override
                            public void onSuccess(String message) {
                                loadingDialog.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(message);
                                    if (jsonObject.getBoolean("success")) {
                                        dialog.dismiss();
                                        // The throttle time is saved only after the server reports
                                        // success, so failed sends don't block a retry.
                                        userSession.setLastFeedbackTime(System.currentTimeMillis() / 1000);
                                        Toaster.make(context, jsonObject.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                                    } else {
                                        MessageUtil.showMessage(context, jsonObject.getString("message"), false);
                                    }
                                } catch (JSONException e) {
                                    MessageUtil.showMessage(context, e.getMessage(), false);
                                }
                            }
                        });
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Moves the arrow down by the given height over 600 ms, and its end listener starts
     * slideArrowUp; the two methods call each other to keep the arrow bouncing for as long as the
     * view exists.
     */
    private void slideArrowDown(final int amount) {
        arrowView.animate().translationY(amount).alpha(1).setDuration(600).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                slideArrowUp(amount);
            }
        });
    }

    private void slideArrowUp(final int amount) {
        // Returns the arrow to its resting position over 600 ms and then hands back to
        // slideArrowDown with the same distance.
        arrowView.animate().translationY(0).alpha(1).setDuration(600).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                slideArrowDown(amount);
            }
        });
    }
}
