/*
 * Sends a feedback message to the API, optionally as a complaint about a transaction passed in the
 * intent, with a 120-second cooldown between sends. onCreate shows the transaction card when a
 * transaction is given, resumes any cooldown still running from the last send time stored in the
 * session, and wires the send button to sendFeedback. A successful send records the time in the
 * session, starts the countdown on the button and leaves the screen. startCooldown keeps the
 * button disabled while it counts down and re-enables it when the timer finishes.
 */
package com.w38s;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.widgets.LoadingDialog;
import com.blog.util.MessageUtil;
import com.blog.model.Session2;
import com.blog.model.Transaction2;
import com.w38s.utils.ApiClient;
import com.w38s.utils.Toaster;

import id.konter.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends FontActivity {

    Transaction2 transaction;
    Context context;
    Session2 session;
    ApiClient httpRequest;
    CountDownTimer cooldownTimer;
    MaterialButton sendButton;
    /**
     * Cooldown length in seconds, used both for a new send and to work out the time left from the
     * stored last send.
     */
    int cooldownSeconds = 120;

    /**
     * Shows a non-cancelable loading dialog during the request; every callback path dismisses it
     * before showing any message.
     */
    private void sendFeedback(String message) {
        LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context);
        builder.setMessage(getString(R.string.processing));
        builder.setCancelable(false);
        final LoadingDialog dialog = builder.build();
        dialog.show();
        Map<String, String> requestData = session.getBaseParams();

        // With a transaction the text is prefixed by a fixed label and the id, so id 57 with text
        // "late" is sent as the label, "57 > late".
        if (transaction != null) {
            requestData.put("message", "Komplain Transaksi ID: " + transaction.getId() + " > " + message);
        } else {
            requestData.put("message", message);
        }

        httpRequest.request(session.getApiUrl("send-feedback"), requestData, new ApiClient.ApiCallback() {

            @Override
            public void onError(String errorMessage) {
                dialog.dismiss();
                MessageUtil.showMessage(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();

                try {
                    JSONObject jObject = new JSONObject(response);

                    if (jObject.getBoolean("success")) {
                        // The send time is stored in seconds since the epoch, the same unit
                        // onCreate compares against, so the cooldown survives closing and
                        // reopening the screen.
                        session.setLastFeedbackTime(System.currentTimeMillis() / 1000);
                        startCooldown(cooldownSeconds);
                        Toaster.make(context, jObject.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                        onBackPressed();
                    } else {
                        MessageUtil.showMessage(context, jObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageUtil.showMessage(context, e.getMessage(), false);
                }
            }
        });
    }

    /**
     * Disables the button at once and re-enables it with the plain send text only in onFinish; in
     * between, each one-second tick appends the whole seconds left, counting down from about the
     * given number.
     */
    private void startCooldown(int seconds) {
        sendButton.setEnabled(false);

        cooldownTimer = new CountDownTimer(seconds * 1000, 1000) {

            @Override
            public void onFinish() {
                sendButton.setText(R.string.send);
                sendButton.setEnabled(true);
                // Clearing the field lets onDestroy tell a running timer from a finished one.
                cooldownTimer = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                long secondsLeft = millisUntilFinished / 1000;
                String textToShow = getString(R.string.send) + " (" + secondsLeft + ")";
                sendButton.setText(textToShow);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a countdown that is still running so its ticks no longer update the button after
        // the activity is gone.
        if (cooldownTimer != null) cooldownTimer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_us_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The transaction extra is optional; without it the card stays hidden and the message is
        // sent as typed.
        if(getIntent().getSerializableExtra("transaction") != null) {
            transaction = (Transaction2) getIntent().getSerializableExtra("transaction");
        }

        context = this;
        session = Session2.getInstance(this);
        httpRequest = new ApiClient(this);

        if(transaction != null) {
            ImageView imageView = findViewById(R.id.image);

            // The image loads only when the session's image toggle is on and the transaction has a
            // non-empty image; a placeholder shows while it loads and a broken-image drawable on
            // failure.
            if (session.isImageToggleEnabled() && !transaction.getImage().isEmpty()) {
                RequestCreator requestCreator = Picasso.get()
                        .load(transaction.getImage());

                requestCreator.placeholder(R.drawable.image_default);
                requestCreator.error(R.drawable.image_broken);

                requestCreator.into(imageView);

                imageView.setVisibility(View.VISIBLE);
            }

            ((TextView) findViewById(R.id.product)).setText(transaction.getProductName());
            ((TextView) findViewById(R.id.provider)).setText(transaction.getProviderName());
            ((TextView) findViewById(R.id.voucher)).setText(transaction.getVoucherName());
            String string = getString(R.string.transaction_id_).replace("{ID}", String.valueOf(transaction.getId()));
            ((TextView) findViewById(R.id.transactionId)).setText(string);
            string = getString(R.string.status_).replace("{STATUS}", transaction.getStatus());
            ((TextView) findViewById(R.id.status)).setText(string);

            MaterialCardView transactionLayout = findViewById(R.id.transaction);
            // Tapping the card just returns to the previous screen.
            transactionLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            transactionLayout.setVisibility(View.VISIBLE);
        }

        final TextInputEditText message = findViewById(R.id.message);
        sendButton = findViewById(R.id.button);
        long currentTimestamp = System.currentTimeMillis() / 1000;

        // Check if it's already in cooldown period
        if (session.getLastFeedbackTime() > (currentTimestamp - cooldownSeconds)) {
            // Time left is the last send time minus (now minus 120); e.g. a send at 1000 with now
            // at 1050 gives 1000 - 930 = 70 seconds still to run.
            startCooldown((int) (session.getLastFeedbackTime() - (currentTimestamp - cooldownSeconds)));
        }

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Messages of zero or one character are ignored with no message shown; anything
                // longer is sent as typed.
                if (message.getText() != null && message.getText().toString().length() > 1) {
                    sendFeedback(message.getText().toString());
                }
            }
        });
    }
}
