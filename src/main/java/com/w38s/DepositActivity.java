/*
 * Builds the deposit form only when the session has a token and user id. loadPaymentMethods
 * fetches the method list from the "get" endpoint, stores it in Session2, and has
 * showPaymentMethods fill the dropdown. The dropdown's item listener and paymentIds share one
 * index, so picking row n sets paymentId to the nth kept id. submitDeposit checks the amount and
 * paymentId, posts them with the session's base params, and on success hands the returned id to
 * DepositDetailsActivity. Each request shows a non-cancelable LoadingDialog that both of its
 * callbacks dismiss.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.Toolbar;

import com.blog.model.Preferences;
import com.blog.model.Session2;
import com.blog.util.MessageUtil;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.utils.ApiClient;
import com.w38s.widgets.LoadingDialog;

import id.konter.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top up the balance: the user types an amount and picks a payment method, the deposit is
 * created on the server ("deposit"), and its details screen opens on the new deposit id.
 */
public class DepositActivity extends FontActivity {
    /**
     * Set to this activity in onCreate; the API callbacks use it to show messages and build
     * intents.
     */
    Context context;
    Session2 session;
    ApiClient apiClient;
    TextInputEditText amountInput;
    AutoCompleteTextView paymentInput;
    // Payment ids in the order of the dropdown names.
    final ArrayList<String> paymentIds = new ArrayList<>();
    /**
     * Null until the user picks a dropdown row, since only the item listener sets it;
     * submitDeposit refuses to send while it is null.
     */
    String paymentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = Session2.getInstance(this);
        // Without a token or user id, the user is sent to login, as on the balance screen.
        if (session.getToken().isEmpty() || session.getUserId().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            // Returning here skips setContentView, so none of the views or listeners below are set
            // up on this path.
            return;
        }
        setContentView(R.layout.deposit_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Created before loadPaymentMethods, which runs at the end of onCreate and needs it.
        apiClient = new ApiClient(this);
        amountInput = findViewById(R.id.amount);
        paymentInput = findViewById(R.id.payment);
        paymentInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes paymentIds because showPaymentMethods adds each id and its
                // shown name at the same index, e.g. row 1 maps to the second kept method; the
                // payment error set by submitDeposit is cleared here.
                paymentId = paymentIds.get(position);
                ((TextInputLayout) findViewById(R.id.paymentLayout)).setError(null);
            }
        });
        MaterialButton button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitDeposit();
            }
        });
        loadPaymentMethods();
    }

    /**
     * Builds and shows a dialog the user cannot cancel, so the caller must dismiss it in both
     * onSuccess and onError, as each request in this class does.
     */
    private LoadingDialog showLoading(int message) {
        LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(message));
        builder.setCancelable(false);
        LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * Fetches the payment methods afresh and offers those that can pay a deposit: every enabled
     * method except the balance itself.
     */
    private void loadPaymentMethods() {
        final LoadingDialog loadingDialog = showLoading(R.string.please_wait_);
        Map<String, String> params = session.getBaseParams();
        // Asks the "get" endpoint for the "payments" block; the response's "payments" object holds
        // the results array read below.
        params.put("requests[0]", "payments");
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // The list is stored in the session first, and showPaymentMethods reads it
                        // back from there rather than from this JSON.
                        session.setPaymentMethods(json.getJSONObject("payments").getJSONArray("results"));
                        showPaymentMethods();
                    } else {
                        MessageUtil.showMessage(context, json.getString("message"), true);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), true);
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                MessageUtil.showMessage(context, message, true);
            }
        });
    }

    private void showPaymentMethods() {
        ArrayList<String> names = new ArrayList<>();
        // Cleared so a reload does not append to old ids and break the index match with the new
        // names list.
        paymentIds.clear();
        ArrayList<Preferences> paymentMethods = session.getPaymentMethods();
        for (int i = 0; i < paymentMethods.size(); i++) {
            Preferences method = paymentMethods.get(i);
            // Entries whose getLanguage() is "balance" or whose isDarkMode() is true are skipped;
            // each kept entry adds getLanguage() as its id and getCurrency() as its shown name.
            if (method.getLanguage().equals("balance") || method.isDarkMode()) continue;
            paymentIds.add(method.getLanguage());
            names.add(method.getCurrency());
        }
        // With nothing left after filtering, a message is shown and the content view is not made
        // visible here, so the form is not offered.
        if (names.isEmpty()) {
            MessageUtil.showMessage(context, getString(R.string.no_payment_method), true);
            return;
        }
        paymentInput.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    private void submitDeposit() {
        TextInputLayout amountLayout = findViewById(R.id.amountLayout);
        TextInputLayout paymentLayout = findViewById(R.id.paymentLayout);
        // The amount is only trimmed and checked for being non-empty, e.g. " 50000 " is sent as
        // "50000"; no numeric check happens here.
        String amount = amountInput.getText() == null ? "" : amountInput.getText().toString().trim();
        boolean error = false;
        // Both checks run before returning, so the amount and payment fields can show their errors
        // at the same time.
        if (amount.isEmpty()) {
            amountLayout.setError(getString(R.string.error_deposit_amount));
            error = true;
        } else {
            amountLayout.setError(null);
        }
        // The payment error is not cleared here; the dropdown's item listener clears it when a
        // method is picked.
        if (paymentId == null) {
            paymentLayout.setError(getString(R.string.error_payment_method));
            error = true;
        }
        if (error) return;

        final LoadingDialog loadingDialog = showLoading(R.string.processing);
        Map<String, String> params = session.getBaseParams();
        params.put("amount", amount);
        params.put("payment", paymentId);
        apiClient.request(session.getApiUrl("deposit"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // The new deposit opens in its details screen, which shows how to pay it.
                        Intent intent = new Intent(context, DepositDetailsActivity.class);
                        // results.id is read as an int; a missing or non-numeric id falls into the
                        // JSONException branch and this screen stays open.
                        intent.putExtra("id", json.getJSONObject("results").getInt("id"));
                        startActivity(intent);
                        // Finishing means going back from the details screen skips this form.
                        finish();
                    } else {
                        MessageUtil.showMessage(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                MessageUtil.showMessage(context, message, false);
            }
        });
    }
}
