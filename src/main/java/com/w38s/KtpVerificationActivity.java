/*
 * Validates a 16-digit NIK and a non-empty name, then posts both with the session's base
 * parameters to the verification/send/ktp endpoint behind a non-cancelable loading dialog. Before
 * the form is used, onCreate reads the verification state passed in. If the KTP is already
 * verified, or the state lacks verifications.ktp or its verified flag, the screen closes at once.
 * A successful submit toasts the server's message and goes back. A refused submit or an unreadable
 * reply shows a message and keeps the form for another try.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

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

/**
 * Verifies the account with its KTP (identity card): the 16-digit NIK and the name written on the
 * card are sent to the server. Opened from VerificationsActivity with the "my_verification"
 * results as extra "verification_data".
 */
public class KtpVerificationActivity extends FontActivity {
    /**
     * Assigned in onCreate and used by the request callbacks and toasts, so submitKtp only works
     * once onCreate has run.
     */
    Context context;
    TextInputEditText nikInput, nameInput;

    private void submitKtp() {
        boolean error = false;

        String nik = Objects.requireNonNull(nikInput.getText()).toString().trim();
        // The TextInputLayout is reached as the grandparent of the edit text, which matches
        // Material's nesting of the field inside the layout's inner frame; nesting the field any
        // other way makes this cast fail.
        TextInputLayout nikLayout = (TextInputLayout) nikInput.getParent().getParent();
        String name = Objects.requireNonNull(nameInput.getText()).toString().trim();
        TextInputLayout nameLayout = (TextInputLayout) nameInput.getParent().getParent();

        // Errors from the previous attempt are cleared first, so a field the user has fixed loses
        // its message.
        nikLayout.setErrorEnabled(false);
        nameLayout.setErrorEnabled(false);

        // Exactly sixteen ASCII digits after trimming: " 3201234567890123 " passes, while 15
        // digits or inner spaces fail. Both checks run without returning early, so both errors can
        // show together.
        if (!nik.matches("[0-9]{16}")) {
            nikLayout.setError(getString(R.string.error_nik_length));
            nikLayout.setErrorEnabled(true);
            error = true;
        }
        if (name.isEmpty()) {
            nameLayout.setError(getString(R.string.error_name_empty));
            nameLayout.setErrorEnabled(true);
            error = true;
        }

        if (!error) {
            Session2 session = Session2.getInstance(context);

            LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
            builder.setMessage(getString(R.string.processing));
            // The dialog is closed only by one of the two callbacks below, each of which dismisses
            // it before doing anything else.
            builder.setCancelable(false);
            final LoadingDialog loadingDialog = builder.build();
            loadingDialog.show();

            Map<String, String> params = session.getBaseParams();
            params.put("nik", nik);
            params.put("name", name);
            new ApiClient(this).request(session.getApiUrl("verification/send/ktp"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(String message) {
                    loadingDialog.dismiss();
                    MessageUtil.showMessage(context, message, false);
                }

                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        // A reply without a boolean "success" throws JSONException and lands in
                        // the catch below, not in the else branch.
                        if (json.getBoolean("success")) {
                            Toaster.make(context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                            // Leaves through the overridden onBackPressed, so the right-hand slide
                            // animation plays.
                            onBackPressed();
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
     * Every exit goes through here, including the ones called from onCreate and after a successful
     * submit, so each plays the same exit transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktp_verification_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // Must be set before the toasts below, which may run within this same call.
        context = this;
        nikInput = findViewById(R.id.nik);
        nameInput = findViewById(R.id.name);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitKtp();
            }
        });
        try {
            // For example, {"verifications":{"ktp":{"verified":true}}} toasts and closes,
            // {"verifications":{"ktp":{"verified":false}}} leaves the form open, and a missing key
            // throws and closes with the error text.
            JSONObject ktp = new JSONObject(getIntent().getStringExtra("verification_data"))
                    .getJSONObject("verifications").getJSONObject("ktp");
            if (ktp.getBoolean("verified")) {
                Toaster.make(context, getString(R.string.your_ktp_is_verified), Toast.LENGTH_SHORT, Toaster.INFO).show();
                onBackPressed();
            }
        } catch (JSONException e) {
            Toaster.make(context, e.getMessage(), Toast.LENGTH_LONG, Toaster.ERROR).show();
            onBackPressed();
        }
    }
}
