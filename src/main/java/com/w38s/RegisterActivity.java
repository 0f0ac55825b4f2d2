/*
 * Validates the registration form in field order and stops at the first failure, then posts it to
 * the register endpoint without the auth fields. The request runs behind a non-cancelable loading
 * dialog. A network error, a refused registration or unreadable JSON shows a message and keeps the
 * form. openLogin is the only way out: success, the login button and the back key all replace this
 * screen with the login screen and ask it for the right-hand slide animation.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.blog.model.Session2;
import com.blog.util.MessageUtil;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;
import com.w38s.widgets.LoadingDialog;

import id.konter.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account on the server; on success the user is sent to the login screen.
 */
public class RegisterActivity extends FontActivity {
    private Context context;
    private Session2 session;
    private TextInputLayout nameLayout, usernameLayout, emailLayout, phoneLayout, passwordLayout,
            passwordConfirmationLayout;

    /**
     * Looks the field up by id on each call and trims it. This is used for the four text fields
     * only; the passwords are read below without trimming.
     */
    private String textOf(int id) {
        TextInputEditText field = findViewById(id);
        return String.valueOf(field.getText()).trim();
    }

    /**
     * LoginActivity.onCreate reads the "animation" extra and plays its right-hand transition.
     * finish() removes this screen, so back from login does not land here.
     */
    private void openLogin() {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("animation", "right");
        startActivity(intent);
        finish();
    }

    private void register() {
        String name = textOf(R.id.name);
        String username = textOf(R.id.username);
        String email = textOf(R.id.email);
        String phone = textOf(R.id.phone);
        TextInputEditText passwordField = findViewById(R.id.password);
        TextInputEditText confirmationField = findViewById(R.id.passwordConfirmation);
        String password = String.valueOf(passwordField.getText());
        String confirmation = String.valueOf(confirmationField.getText());

        // All six layouts are cleared because at most one of them gets an error per attempt.
        TextInputLayout[] layouts = { nameLayout, usernameLayout, emailLayout, phoneLayout, passwordLayout,
                passwordConfirmationLayout };
        for (TextInputLayout layout : layouts) layout.setErrorEnabled(false);

        // Only the first failing check reports. For example, name "Ana" with username "abc" stops
        // at the username rule (3 < 4), and the email is not examined.
        if (name.isEmpty()) {
            nameLayout.setError(getString(R.string.error_required));
        } else if (username.length() < 4) {
            usernameLayout.setError(getString(R.string.error_username_length));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.setError(getString(R.string.error_email_invalid));
        } else if (phone.isEmpty()) {
            phoneLayout.setError(getString(R.string.error_required));
        } else if (password.length() < 6) {
            passwordLayout.setError(getString(R.string.error_password_length));
        } else if (!password.equals(confirmation)) {
            passwordConfirmationLayout.setError(getString(R.string.error_password_mismatch));
        } else {
            LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
            builder.setMessage(getString(R.string.loading));
            builder.setCancelable(false);
            final LoadingDialog dialog = builder.build();
            dialog.show();

            // The new account has no session yet, so the auth fields are left out.
            Map<String, String> params = session.getBaseParams();
            params.remove("auth_username");
            params.remove("auth_token");
            params.put("name", name);
            params.put("username", username);
            params.put("email", email);
            params.put("phone", phone);
            params.put("password", password);
            new ApiClient(this).request(session.getApiUrl("register"), params, new ApiClient.ApiCallback() {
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
                            Toaster.make(context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                            openLogin();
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

    /**
     * Back always leads to the login screen, even when no login screen is left underneath this
     * one.
     */
    @Override
    public void onBackPressed() {
        openLogin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        context = this;
        session = Session2.getInstance(this);

        nameLayout = findViewById(R.id.nameLayout);
        usernameLayout = findViewById(R.id.usernameLayout);
        emailLayout = findViewById(R.id.emailLayout);
        phoneLayout = findViewById(R.id.phoneLayout);
        passwordLayout = findViewById(R.id.passwordLayout);
        passwordConfirmationLayout = findViewById(R.id.passwordConfirmationLayout);

        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
    }
}
