/*
 * onCreate reads the email entry from the verification data; if it is already verified it toasts
 * and closes, otherwise it shows the target address and at once calls requestEmailCode. The resend
 * button calls requestEmailCode again, and the submit button runs submitCode, which posts the
 * typed code and closes the screen on success. Both requests share the session and ApiClient set
 * up in onCreate, and each shows a non-cancelable loading dialog that every callback dismisses.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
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
 * Verifies the account's e-mail address: asks the server to mail a 5-digit code to it and
 * submits the code the user types. Opened from VerificationsActivity with the "my_verification"
 * results as extra "verification_data".
 */
public class EmailVerificationActivity extends FontActivity {
    Context context;
    Session2 session;
    ApiClient apiClient;
    TextInputEditText codeInput;

    /**
     * Posts only the base params to "verification/request/email"; success is shown as a toast and
     * the screen stays open for the code.
     */
    private void requestEmailCode() {
        LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        apiClient.request(session.getApiUrl("verification/request/email"), session.getBaseParams(), new ApiClient.ApiCallback() {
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
                    if (json.getBoolean("success"))
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                    else
                        MessageUtil.showMessage(context, json.getString("message"), false);
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    private void submitCode() {
        String code = Objects.requireNonNull(codeInput.getText()).toString().trim();
        TextInputLayout codeLayout = (TextInputLayout) codeInput.getParent().getParent();
        // Only the trimmed length is checked, e.g. "1234" is rejected and " 12345 " is sent as
        // "12345"; digits are not enforced here.
        if (code.length() != 5) {
            codeLayout.setError(getString(R.string.error_code_length));
            codeLayout.setErrorEnabled(true);
            return;
        }
        // Clears an error left from an earlier wrong-length attempt once the length is right.
        codeLayout.setErrorEnabled(false);

        LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        final LoadingDialog loadingDialog = builder.build();
        loadingDialog.show();
        Map<String, String> params = session.getBaseParams();
        params.put("code", code);
        apiClient.request(session.getApiUrl("verification/send/email"), params, new ApiClient.ApiCallback() {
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
                    if (json.getBoolean("success")) {
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                        // A confirmed code closes the screen through onBackPressed, so the
                        // slide-out animation plays.
                        onBackPressed();
                    } else {
                        // A rejected code is shown as an error toast rather than a dialog, leaving
                        // the field ready for another try.
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_LONG, Toaster.ERROR).show();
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
        // Plays the right-slide pair on leaving, matching the left-slide pair set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_verification_activity);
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
        // context, session and apiClient are set before the try block because requestEmailCode and
        // the toasts below rely on them.
        context = this;
        session = Session2.getInstance(context);
        apiClient = new ApiClient(this);
        codeInput = findViewById(R.id.code);
        findViewById(R.id.resend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestEmailCode();
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
        try {
            // Expects the extra as a JSON string whose verifications.email object holds "verified"
            // and "data"; a missing key or malformed text goes to the catch, which toasts the
            // error and closes the screen.
            JSONObject email = new JSONObject(getIntent().getStringExtra("verification_data"))
                    .getJSONObject("verifications").getJSONObject("email");
            if (email.getBoolean("verified")) {
                Toaster.make(context, getString(R.string.your_email_is_verified), Toast.LENGTH_SHORT, Toaster.INFO).show();
                // Calling onBackPressed here finishes the activity during onCreate, so the form is
                // never used when the address is already verified.
                onBackPressed();
            } else {
                TextView messageText = findViewById(R.id.message);
                // {SOURCE} in the string resource is replaced by email.data, the address the code
                // is sent to.
                messageText.setText(getString(R.string.verification_sent_to).replace("{SOURCE}", email.getString("data")));
                // The first code is requested automatically on opening; the resend button asks
                // again.
                requestEmailCode();
            }
        } catch (JSONException e) {
            Toaster.make(context, e.getMessage(), Toast.LENGTH_LONG, Toaster.ERROR).show();
            onBackPressed();
        }
    }
}
