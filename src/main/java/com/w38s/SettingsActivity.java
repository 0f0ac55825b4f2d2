/*
 * Binds each settings row to its screen. Four rows start their screen directly through open(). The
 * security row first fetches account_details behind a non-cancelable loading dialog, copies its
 * otp, login_notify and order_verify_password values into a UserAccount, and passes that account
 * along. A failed request, a false success flag or a missing field shows a message and opens
 * nothing.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.blog.model.Session2;
import com.blog.model.UserAccount;
import com.blog.util.MessageUtil;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.PrintReceiptActivity;
import com.w38s.settings.SecurityActivity;
import com.w38s.utils.ApiClient;
import com.w38s.widgets.LoadingDialog;

import id.konter.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings hub: each row opens one of the com.w38s.settings screens.
 */
public class SettingsActivity extends FontActivity {
    private Context context;

    /**
     * screen is final so the listener can capture it; every tap builds a fresh Intent, so repeated
     * taps start the screen again.
     */
    private void open(int viewId, final Class<?> screen) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, screen));
            }
        });
    }

    /**
     * The security screen shows the account's current security settings, so they are loaded
     * first and passed to it as the "account" extra.
     */
    private void openSecurity() {
        LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog dialog = builder.build();
        dialog.show();

        Session2 session = Session2.getInstance(this);
        Map<String, String> params = session.getBaseParams();
        // Names the single dataset wanted from the get endpoint; the reply returns it under the
        // same key, which is read below.
        params.put("requests[0]", "account_details");
        new ApiClient(this).request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                dialog.dismiss();
                MessageUtil.showMessage(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // Any missing level on the path account_details.results.data throws
                        // JSONException, which is reported in the catch below.
                        JSONObject data = json.getJSONObject("account_details").getJSONObject("results").getJSONObject("data");
                        UserAccount.AccountData accountData = new UserAccount.AccountData();
                        // otp and order_verify_password are kept as the server's strings; only
                        // login_notify is read as a boolean.
                        accountData.setOtpMethod(data.getString("otp"));
                        accountData.setLoginNotify(data.getBoolean("login_notify"));
                        accountData.setOrderVerifyPassword(data.getString("order_verify_password"));
                        UserAccount account = new UserAccount();
                        account.setData(accountData);
                        // putExtra only accepts an object like this if UserAccount is Serializable
                        // or Parcelable, and SecurityActivity receives it through the extra.
                        startActivity(new Intent(context, SecurityActivity.class).putExtra("account", account));
                    } else {
                        MessageUtil.showMessage(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each call binds one row id to one screen class; adding a plain row needs only another
        // call like these.
        open(R.id.settingsPassword, PasswordActivity.class);
        open(R.id.settingsPinApp, PinAppActivity.class);
        open(R.id.settingsPinTrx, PinTrxActivity.class);
        open(R.id.settingsPrintReceipt, PrintReceiptActivity.class);
        findViewById(R.id.settingsSecurity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSecurity();
            }
        });
    }
}
