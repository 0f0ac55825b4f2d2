/*
 * onCreate fills the three fields from the UserAccount passed as extra "account" and wires the
 * button to saveProfile. saveProfile validates every field, marking each failing field's
 * TextInputLayout, and only when all pass posts them with the session's base params behind a
 * non-cancelable loading dialog. On success it toasts the server message and goes back to
 * AccountActivity; an error reply, network error or bad JSON shows a message and keeps the form
 * open.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.blog.util.MessageUtil;
import com.blog.model.Session2;
import com.blog.model.UserAccount;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;
import com.w38s.widgets.LoadingDialog;

import id.konter.R;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the name, e-mail and phone number of the signed-in account and saves them on the server
 * through the update-profile endpoint.
 */
public class EditProfileActivity extends FontActivity {

    /**
     * Set in onCreate; the request callbacks use it for messages, the toast and the intent.
     */
    Context context;
    TextInputEditText nameInput, emailInput, phoneInput;

    private void saveProfile() {
        boolean error = false;

        // requireNonNull throws NullPointerException if getText() returns null, instead of failing
        // later on toString.
        String name = Objects.requireNonNull(nameInput.getText()).toString().trim();
        // Each input sits inside the TextInputLayout's inner frame, so two getParent() calls reach
        // the layout; a different nesting in the layout file would make this cast throw
        // ClassCastException.
        TextInputLayout nameLayout = (TextInputLayout) nameInput.getParent().getParent();
        String email = Objects.requireNonNull(emailInput.getText()).toString().trim();
        TextInputLayout emailLayout = (TextInputLayout) emailInput.getParent().getParent();
        String phone = Objects.requireNonNull(phoneInput.getText()).toString().trim();
        TextInputLayout phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();

        // Errors from an earlier attempt are switched off first so a corrected field loses its
        // message; every check below then runs, so all invalid fields are marked in one tap.
        nameLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        phoneLayout.setErrorEnabled(false);

        if (name.isEmpty()) {
            nameLayout.setError(getString(R.string.error_name_empty));
            nameLayout.setErrorEnabled(true);
            error = true;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError(getString(R.string.error_email_invalid));
            emailLayout.setErrorEnabled(true);
            error = true;
        }
        // The phone must be 8 to 16 characters, each a digit or '+', e.g. "+1234567890" (11
        // characters) passes, "123-4567" fails on the hyphen and "1234567" is too short.
        if (!phone.matches("[0-9+]{8,16}")) {
            phoneLayout.setError(getString(R.string.error_phone_invalid));
            phoneLayout.setErrorEnabled(true);
            error = true;
        }

        // Nothing is sent unless all three checks passed.
        if (!error) {
            Session2 appSession = Session2.getInstance(context);

            LoadingDialog.LoadingDialogBuilder loadingDialogBuilder = new LoadingDialog.LoadingDialogBuilder(context);
            loadingDialogBuilder.setMessage(getString(R.string.processing));
            loadingDialogBuilder.setCancelable(false);
            final LoadingDialog loadingDialog = loadingDialogBuilder.build();
            loadingDialog.show();

            Map<String, String> params = appSession.getBaseParams();
            params.put("name", name);
            params.put("email", email);
            params.put("phone", phone);

            new ApiClient(this).request(appSession.getApiUrl("update-profile"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(String errorMessage) {
                    loadingDialog.dismiss();
                    MessageUtil.showMessage(context, errorMessage, false);
                }

                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();

                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            Toaster.make(context, json.getString("message"), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();

                            // The account screen is restarted so that it loads the saved profile.
                            Intent intent = new Intent(context, AccountActivity.class);
                            // NEW_TASK with CLEAR_TOP finishes any activities above an existing
                            // AccountActivity in its task before it is shown.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            EditProfileActivity.this.finish();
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
        // Plays the right-slide pair on leaving, matching the left-slide pair set in onCreate on
        // entering.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileActivity.this.onBackPressed();
            }
        });
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // The caller must pass a UserAccount as extra "account"; if it is absent, the setText
        // calls below throw NullPointerException.
        UserAccount account = (UserAccount) getIntent().getSerializableExtra("account");

        nameInput = findViewById(R.id.name);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.phone);
        nameInput.setText(account.getFullName());
        emailInput.setText(account.getEmail());
        phoneInput.setText(account.getPhone());

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile();
            }
        });
    }
}
