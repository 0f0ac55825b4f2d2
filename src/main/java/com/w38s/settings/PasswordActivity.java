/*
 * Settings screen where a signed-in user changes the account password. onCreate binds the new,
 * confirm and current password fields and wires the submit and forgot-password buttons.
 * submitPassword validates the fields locally. Only when every check passes does it send the new
 * and current passwords, along with the session's base params, to the change-password endpoint,
 * showing a non-cancelable loading dialog until a callback dismisses it.
 */
package com.w38s.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.FontActivity;
import com.blog.util.MessageUtil;
import com.w38s.widgets.LoadingDialog;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends FontActivity {

	Context context;
	TextInputEditText newPassword, confirmPassword, currentPassword;

	private void submitPassword() {
		boolean error = false;

		String password1 = Objects.requireNonNull(newPassword.getText()).toString();
		// The double getParent assumes each edit text sits directly inside a TextInputLayout's
		// inner frame. Changing that nesting in the layout makes this cast throw
		// ClassCastException.
		TextInputLayout til1 = (TextInputLayout)newPassword.getParent().getParent();
		String password2 = Objects.requireNonNull(confirmPassword.getText()).toString();
		TextInputLayout til2 = (TextInputLayout)confirmPassword.getParent().getParent();
		String password3 = Objects.requireNonNull(currentPassword.getText()).toString();
		TextInputLayout til3 = (TextInputLayout)currentPassword.getParent().getParent();

		// The confirmation is compared only when the new password has at least 6 characters, so a
		// short new password reports just the length error. Since the checks below run
		// independently, several fields can be flagged at once.
		if (password1.length() < 6) {
			til1.setError(getResources().getString(R.string.password_length_helper));
			til1.setErrorEnabled(true);
			error = true;
		} else if (!password2.equals(password1)) {
			til2.setError(getString(R.string.error_confirm_password));
			til2.setErrorEnabled(true);
			error = true;
		}

		if (password3.length() < 6) {
			til3.setError(getString(R.string.password_length_helper));
			til3.setErrorEnabled(true);
			error = true;
		}

		// This runs after the length check and overwrites its message on the same field. For
		// example, new "abc" with current "abc" ends with the same-password error on the new field
		// and a length error on the current field.
		if (password3.equals(password1)) {
			til1.setError(getString(R.string.error_password_same));
			til1.setErrorEnabled(true);
			error = true;
		}

		if (!error) {
            Session2 appSession = Session2.getInstance(context);

            LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
            loadingDialogBuilder.setMessage(getString(R.string.loading));
            loadingDialogBuilder.setCancelable(false);
            final LoadingDialog loadingDialog = loadingDialogBuilder.build();
            loadingDialog.show();

            // The two password fields are added on top of the session's base request params.
            Map<String, String> params = appSession.getBaseParams();
            params.put("new_password", password1);
            params.put("current_password", password3);

            new ApiClient(this).request(appSession.getApiUrl("change-password"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(String errorMessage) {
                    loadingDialog.dismiss();

                    // A null message dismisses the dialog without showing anything.
                    if (errorMessage != null) {
                        MessageUtil.showMessage(context, errorMessage, false);
                    }
                }

                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();

                    try {
                        JSONObject json = new JSONObject(response);
                        // On success the screen closes. A false result shows the server's
                        // "message", and a malformed response shows the parse exception text,
                        // leaving the screen open in both cases.
                        if (json.getBoolean("success")) {
                            Toaster.make(context, getString(R.string.password_change_ok), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                            PasswordActivity.this.onBackPressed();
                        } else {
                            MessageUtil.showMessage(context, json.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        MessageUtil.showMessage(context, e.getMessage(), false);
                    }
                }
            });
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
		setContentView(R.layout.settings_password_activity);
		context = this;

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordActivity.this.onBackPressed();
			}
		});
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Entry animation. onBackPressed plays the reverse pair when leaving.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		newPassword = findViewById(R.id.password1);
		confirmPassword = findViewById(R.id.password2);
		currentPassword = findViewById(R.id.password3);
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitPassword();
			}
		});

		findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fully qualified because this class has the same simple name. The "referrer"
				// extra tells that screen it was opened from a password change.
				Intent intent = new Intent(context, com.w38s.PasswordActivity.class);
				intent.putExtra("referrer", "change_password");
				startActivity(intent);
			}
		});
	}
}
