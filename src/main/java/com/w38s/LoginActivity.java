/*
 * Checks that both fields are filled, then posts the credentials to the login endpoint behind a
 * non-cancelable loading dialog. A successful reply stores the account, clears the app PIN and
 * clears the whole task before starting over. A refused login or an unreadable reply shows a
 * message and leaves the form as typed. onCreate also wires password recovery and registration,
 * and each of them replaces this screen.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.blog.model.Session2;
import com.blog.util.MessageUtil;
import com.w38s.utils.ApiClient;
import com.w38s.widgets.LoadingDialog;

import id.konter.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in with a username or email and a password; the session keeps the returned user id and
 * token and the typed password, and the app restarts from StartupActivity.
 */
public class LoginActivity extends FontActivity {
    /**
     * context and session are set in onCreate; login() depends on both and is reached only through
     * the button wired there.
     */
    private Context context;
    private Session2 session;
    private TextInputLayout usernameLayout, passwordLayout;
    private TextInputEditText usernameField, passwordField;

    private void login() {
        // The username is trimmed but the password is kept exactly as typed, so leading or
        // trailing spaces count as part of it.
        String user = String.valueOf(usernameField.getText()).trim();
        String password = String.valueOf(passwordField.getText());

        // Each check returns at once, so only the first empty field is marked: with both empty,
        // only the username shows an error.
        usernameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        if (user.isEmpty()) {
            usernameLayout.setError(getString(R.string.error_required));
            return;
        }
        if (password.isEmpty()) {
            passwordLayout.setError(getString(R.string.error_required));
            return;
        }

        LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog dialog = builder.build();
        dialog.show();

        // No one is signed in yet, so the request goes out without the auth fields.
        Map<String, String> params = session.getBaseParams();
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("user", user);
        params.put("password", password);
        new ApiClient(this).request(session.getApiUrl("login"), params, new ApiClient.ApiCallback() {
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
                        JSONObject results = json.getJSONObject("results");
                        // The integer id is stored as text, so 42 becomes "42". All five values
                        // are read before saveLogin runs, so a missing field throws and nothing is
                        // saved.
                        session.saveLogin(results.getString("email"), password, String.valueOf(results.getInt("id")),
                                results.getString("username"), results.getString("token"));
                        // A new login replaces the app PIN of the previous one (the "forgot PIN" way out).
                        session.savePin("");
                        Intent intent = new Intent(context, StartupActivity.class);
                        // CLEAR_TASK with NEW_TASK drops every activity in the task, so back from
                        // the startup flow cannot return to this login screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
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
        setContentView(R.layout.login_activity);
        // RegisterActivity.openLogin sets this extra, so arriving from registration slides in from
        // the right side.
        if ("right".equals(getIntent().getStringExtra("animation"))) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        context = this;
        session = Session2.getInstance(this);

        usernameLayout = findViewById(R.id.usernameLayout);
        passwordLayout = findViewById(R.id.passwordLayout);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // Both links finish this screen, so back from either screen does not come back to this
        // instance.
        findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, PasswordActivity.class));
                finish();
            }
        });
        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, RegisterActivity.class));
                finish();
            }
        });
    }
}
