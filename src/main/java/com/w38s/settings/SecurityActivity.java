/*
 * Shows and saves account security options: OTP delivery method, login notifications and order
 * password verification. The screen needs a serialized UserAccount in the "account" extra, and
 * without it it leaves at once. onCreate preselects each radio group from the account data.
 * saveSecuritySettings maps the selections to update-security params. On success it returns to
 * AccountActivity and finishes this screen.
 */
package com.w38s.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.w38s.FontActivity;
import com.blog.util.MessageUtil;
import com.w38s.widgets.LoadingDialog;
import com.blog.model.Session2;
import com.blog.model.UserAccount;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityActivity extends FontActivity {

	Context context;
	RadioGroup otpGroup;
	RadioGroup loginNotifyGroup;
	RadioGroup orderVerifyGroup;

	private void saveSecuritySettings() {
        Session2 appSession = Session2.getInstance(context);

        LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
        loadingDialogBuilder.setMessage(getString(R.string.loading));
        loadingDialogBuilder.setCancelable(false);
        final LoadingDialog loadingDialog = loadingDialogBuilder.build();
        loadingDialog.show();

        Map<String, String> params = appSession.getBaseParams();
        // Maps otpSms to "sms" and otpEmail to "email". Any other selection, including otpNone,
        // becomes "none". Login notify sends "1" only for Yes, and order verify sends "yes" only
        // for Yes.
        params.put("otp", (otpGroup.getCheckedRadioButtonId() == R.id.otpSms) ? "sms" : (otpGroup.getCheckedRadioButtonId() == R.id.otpEmail ? "email":"none"));
        params.put("login_notify", (loginNotifyGroup.getCheckedRadioButtonId() == R.id.loginNotifyYes) ? "1":"0");
        params.put("password_verify", (orderVerifyGroup.getCheckedRadioButtonId() == R.id.orderVerifyYes) ? "yes":"no");

        new ApiClient(this).request(appSession.getApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                loadingDialog.dismiss();

                if (errorMessage != null) {
                    MessageUtil.showMessage(context, errorMessage, false);
                }
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        Toaster.make(context, getString(R.string.change_saved), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();

						// Clears any activities above an existing AccountActivity and brings it
						// forward. Finishing this screen afterwards means Back does not return
						// here.
						Intent intent = new Intent(context, com.w38s.AccountActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						SecurityActivity.this.finish();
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
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no account extra, the screen backs out before any layout is inflated, so none of
		// the fields below are ever bound.
		if (getIntent().getSerializableExtra("account") == null) {
			onBackPressed();
		} else {
            setContentView(R.layout.settings_security_activity);
            context = this;

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SecurityActivity.this.onBackPressed();
                }
            });
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

            final UserAccount account = (UserAccount) getIntent().getSerializableExtra("account");

            findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSecuritySettings();
                }
            });

            otpGroup = findViewById(R.id.otpGroup);
            // A null or empty method selects None. Any other non-empty value besides "sms" selects
            // Email, so "email" and an unknown value like "voice" both land on Email.
            String otpMethod = account.getData().getOtpMethod();
            if (otpMethod != null && !otpMethod.isEmpty()) {
				if (otpMethod.equals("sms")) {
					otpGroup.check(R.id.otpSms);
				} else {
					otpGroup.check(R.id.otpEmail);
				}
			} else {
				otpGroup.check(R.id.otpNone);
			}

            loginNotifyGroup = findViewById(R.id.loginNotifyGroup);
            // The flag is inverted for display: login notifications that are off select No.
            if (account.getData().isLoginNotifyOff()) {
                loginNotifyGroup.check(R.id.loginNotifyNo);
            } else {
                loginNotifyGroup.check(R.id.loginNotifyYes);
            }

            orderVerifyGroup = findViewById(R.id.orderVerifyGroup);
            // Any non-empty stored value counts as enabled and selects Yes. Null or empty selects
            // No.
            String orderVerify = account.getData().getOrderVerifyPassword();
            if (orderVerify != null && !orderVerify.isEmpty()) {
				orderVerifyGroup.check(R.id.orderVerifyYes);
			} else {
				orderVerifyGroup.check(R.id.orderVerifyNo);
			}
        }
	}
}
