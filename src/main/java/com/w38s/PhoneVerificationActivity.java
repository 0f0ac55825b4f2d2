/*
 * Verifies the user's phone number with a five-digit code sent by the server. onCreate either
 * parses verification data passed in the intent or fetches it from my_verification, and
 * showVerificationState then either leaves if the phone is already verified or shows the target
 * number and asks the server to send a code. Each code request starts a five-minute countdown that
 * disables the resend button, and typing five digits into the passcode view submits them. The
 * shared loadingDialog field holds the most recent dialog and also gates submission; the timer is
 * cancelled on destroy.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.blog.util.MessageUtil;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;
import com.w38s.widgets.LoadingDialog;

import id.konter.R;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneVerificationActivity extends FontActivity {
    MaterialButton resendButton;
    /**
     * Replaced by each request; the passcode listener reads it so that no code is submitted while
     * a request's dialog is showing.
     */
    LoadingDialog loadingDialog;
    CountDownTimer resendTimer;
    PassCodeView passCodeView;
    TextView messageText;
    Context context;
    Session2 session;
    ApiClient apiClient;
    /**
     * Holds the "results" object from my_verification or the parsed intent extra;
     * showVerificationState reads it.
     */
    JSONObject verificationData;

    /**
     * Sends the entered code with the base session params. On success it toasts and leaves the
     * screen; a rejected code toasts an error and puts the passcode view into its error state so
     * the user can type again.
     */
    private void submitCode(String code) {
        LoadingDialog.LoadingDialogBuilder builder;

        builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        loadingDialog = builder.build();
        loadingDialog.show();
        Map<String, String> params = session.getBaseParams();
        params.put("code", code);
        apiClient.request(session.getApiUrl("verification/send/phone"), params, new ApiClient.ApiCallback() {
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
                        onBackPressed();
                    } else {
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_LONG, Toaster.ERROR).show();
                        passCodeView.setError(true);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Fetches the user's verification status; on success it stores results and continues to
     * showVerificationState, whose JSONException is caught by the same handler.
     */
    private void loadVerificationStatus() {
        LoadingDialog.LoadingDialogBuilder builder;
        String url;

        builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        loadingDialog = builder.build();
        loadingDialog.show();
        url = session.getApiUrl("my_verification");
        apiClient.request(url, session.getBaseParams(), new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                MessageUtil.showMessage(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        verificationData = object.getJSONObject("results");
                        showVerificationState();
                    } else {
                        MessageUtil.showMessage(context, object.getString("message"), true);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Asks the server to send a new code to the phone; it runs from showVerificationState and from
     * the resend button.
     */
    private void requestPhoneCode() {
        LoadingDialog.LoadingDialogBuilder builder;
        String url;

        builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        loadingDialog = builder.build();
        loadingDialog.show();
        url = session.getApiUrl("verification/request/phone");
        apiClient.request(url, session.getBaseParams(), new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // The countdown starts on failure as well as on success, so the resend button is
                // locked for five minutes either way.
                startResendCountdown();
                loadingDialog.dismiss();
                MessageUtil.showMessage(context, message, false);
            }

            @Override
            public void onSuccess(String response) {
                startResendCountdown();
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success"))
                        Toaster.make(context, json.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                    else {
                        MessageUtil.showMessage(context, json.getString("message"), false);

                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    private void showVerificationState() throws JSONException {
        // Fails early when the "required" section is missing
        JSONObject verifications = verificationData.getJSONObject("required");
        // Only the verifications object is used from here on; the required lookup above serves as
        // a presence check.
        verifications = verificationData.getJSONObject("verifications");
        // A verified phone toasts a notice and leaves. Otherwise the phone's data value replaces
        // {SOURCE} in the message template and a code is requested.
        if (verifications.getJSONObject("phone").getBoolean("verified")) {
            Toaster.make(context, getString(R.string.your_phone_is_verified), Toast.LENGTH_SHORT, Toaster.INFO).show();
            onBackPressed();
        } else {
            String message = getResources().getString(R.string.verification_sent_to).replace("{SOURCE}", verifications.getJSONObject("phone").getString("data"));
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
            requestPhoneCode();
        }
    }

    private void startResendCountdown() {
        int time;

        // Cancelling any running timer first keeps two countdowns from writing to the same button.
        if (resendTimer != null) resendTimer.cancel();
        resendButton.setEnabled(false);
        // 300000 ms is five minutes, ticking every 1000 ms.
        time = 300000;
        resendTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onFinish() {
                resendButton.setText(R.string.resend);
                resendButton.setEnabled(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                String text;
                int number;

                // Whole seconds left, truncated: 299500 ms shows as 299 and replaces {TIMER} in
                // the resend_timer string.
                number = (int) (millisUntilFinished / 1000);
                text = String.valueOf(number);
                text = getResources().getString(R.string.resend_timer).replace("{TIMER}", text);
                resendButton.setText(text);
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right transition mirrors the slide-left entry set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its ticks no longer touch the button after the activity is gone.
        if (resendTimer != null) resendTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_verification_activity);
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
        context = this;
        session = Session2.getInstance(context);
        apiClient = new ApiClient(this);
        messageText = findViewById(R.id.message);
        resendButton = findViewById(R.id.resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPhoneCode();
            }
        });
        passCodeView = findViewById(R.id.pass_code_view);
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String textContent) {
                // Submits only when exactly five characters are present and the last dialog exists
                // and is not showing. loadingDialog is null until the first request, so no code
                // can be sent before one has started.
                if (textContent.length() == 5) {
                    if (loadingDialog != null && !loadingDialog.isShowing())
                        submitCode(textContent);
                }
            }
        });
        // Passed-in data skips the status request; data that fails to parse toasts the error and
        // closes the screen.
        if (getIntent().getStringExtra("verification_data") == null) loadVerificationStatus();
        else try {
            verificationData = new JSONObject(getIntent().getStringExtra("verification_data"));
            showVerificationState();
        } catch (JSONException e) {
            Toaster.make(context, e.getMessage(), Toast.LENGTH_LONG, Toaster.ERROR).show();
            onBackPressed();
        }
    }
}
