/*
 * Lets a user ask for a password reset by username or email, posting it to the forgot-password API
 * and then navigating away. onCreate wires the views and reads the optional referrer extra; the
 * submit button calls submitPasswordReset, which checks the field, shows a blocking loading dialog
 * and sends the request. The callback dismisses that dialog first, then either toasts success and
 * navigates, or shows the server or parsing message. The referrer decides both whether the footer
 * is shown and where a successful reset leads.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.blog.util.MessageUtil;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;
import com.w38s.widgets.LoadingDialog;

import id.konter.R;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends FontActivity {
    private Context context;
    private TextInputLayout usernameLayout;
    private TextInputEditText usernameField;
    private Session2 session;
    /**
     * Null when the activity is started without the referrer extra; it controls footer visibility
     * and where a successful reset navigates.
     */
    private String referrer;

    private void showMessage(String message) {
        MessageUtil.showMessage(context, message, false);
    }

    private void submitPasswordReset() {
        // requireNonNull throws if the field has no Editable; the length check then counts
        // characters, so "abc" (3) is rejected and "abcd" (4) is sent.
        String user = Objects.requireNonNull(usernameField.getText()).toString();
        if (user.length() < 4) {
            usernameLayout.setError(getString(R.string.error_usermail_length));
            usernameLayout.setErrorEnabled(true);
        } else {
            LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
            builder.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot close it while the request is in flight; both
            // callbacks dismiss it.
            builder.setCancelable(false);
            LoadingDialog dialog = builder.build();
            dialog.show();
            Map<String, String> params = session.getBaseParams();
            // auth_username and auth_token are removed from the base parameters, so the request
            // carries only the remaining base fields plus user.
            params.remove("auth_username");
            params.remove("auth_token");
            params.put("user", user);
            new ApiClient(this).request(session.getApiUrl("forgot-password"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(String message) {
                    dialog.dismiss();
                    showMessage(message);
                }

                @Override
                public void onSuccess(String response) {
                    dialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        // A false success value is shown as a message dialog; a missing success or
                        // message key throws JSONException, and its text is shown instead.
                        if (json.getBoolean("success")) {
                            String message = json.getString("message");
                            Toaster.make(context, message, Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                            // With no referrer, the login screen opens with a right animation and
                            // this activity finishes; with any referrer this activity finishes,
                            // and only "forgot_password" also runs onBackPressed first.
                            if (referrer == null) {
                                Intent intent = new Intent(context, LoginActivity.class);
                                intent.putExtra("animation", "right");
                                startActivity(intent);
                                finish();
                            } else
                                if (referrer.equals("forgot_password")) {
                                    onBackPressed();
                                PasswordActivity.this.finish();
                            }
                        } else {
                            String message = json.getString("message");
                            showMessage(message);
                        }
                    } catch (JSONException e) {
                        String message = e.getMessage();
                        showMessage(message);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Fades the back transition, matching the fade applied on entry in onCreate.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_activity);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.white));
        context = this;
        session = Session2.getInstance(this);
        usernameField = findViewById(R.id.username);
        // Reaches the layout two parents up, which requires the EditText to sit inside the
        // TextInputLayout's inner frame; a different nesting makes this cast fail.
        usernameLayout = (TextInputLayout) usernameField.getParent().getParent();
        referrer = getIntent().getStringExtra("referrer");
        // Any referrer value hides the footer.
        if (referrer != null) {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordReset();
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to login with the same right animation that the no-referrer success path
                // uses.
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("animation", "right");
                startActivity(intent);
                finish();
            }
        });
    }
}
