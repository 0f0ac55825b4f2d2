/*
 * Changes the transaction PIN on the server, using the same input flow as the app PIN screen but
 * with a network request in place of local storage. The submit button enables at 4 characters.
 * submitPin checks for 4 to 6 characters before sending the PIN, together with the session's base
 * params, to the change-pin endpoint. A non-cancelable loading dialog stays up until either
 * callback dismisses it. Success shows a toast and closes the screen, and any failure shows a
 * message dialog while leaving the screen open.
 */
package com.w38s.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.w38s.FontActivity;
import com.blog.util.MessageUtil;
import com.w38s.widgets.LoadingDialog;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;

import id.konter.R;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PinTrxActivity extends FontActivity {

	Context context;
	PassCodeView passCodeView;

	private void submitPin() {
		String pin = passCodeView.getPassCodeText();
		// The length check runs before any request, so an invalid PIN never reaches the server.
		// Valid lengths are 4 to 6 inclusive.
		if (pin != null && pin.length() >= 4 && pin.length() <= 6) {
            Session2 appSession = Session2.getInstance(context);

			LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
			loadingDialogBuilder.setMessage(getString(R.string.processing));
			loadingDialogBuilder.setCancelable(false);
			final LoadingDialog loadingDialog = loadingDialogBuilder.build();
			// Non-cancelable, so it blocks further input until onError or onSuccess dismisses it.
			// Both callbacks dismiss it before doing anything else.
			loadingDialog.show();

            Map<String, String> params = appSession.getBaseParams();
            // The server expects the new PIN under "pin_sms".
            params.put("pin_sms", pin);

            new ApiClient(this).request(appSession.getApiUrl("change-pin"), params, new ApiClient.ApiCallback() {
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
                        // Only a true "success" closes the screen. A false result or unparsable
                        // JSON keeps it open, so the user can retry.
                        if (json.getBoolean("success")) {
                            Toaster.make(context, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
							PinTrxActivity.this.onBackPressed();
                        } else {
                            MessageUtil.showMessage(context, json.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        MessageUtil.showMessage(context, e.getMessage(), false);
                    }
                }
            });
		} else {
			Toaster.make(context, getString(R.string.err_pin), Toast.LENGTH_SHORT, Toaster.ERROR).show();
			passCodeView.setError(true);
		}
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_pin_trx_activity);

		context = this;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PinTrxActivity.this.onBackPressed();
			}
		});

		context = this;

		MaterialButton submitButton = findViewById(R.id.button);
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitPin();
			}
		});

		passCodeView = findViewById(R.id.pass_code_view);
		passCodeView.setTypeFace(getTypeface());
		passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
			@Override
			public void onTextChanged(String text) {
				// The enabled state follows the current length on every edit, with 4 characters as
				// the threshold.
				submitButton.setEnabled(text.length() >= 4);
			}
		});
	}
}
