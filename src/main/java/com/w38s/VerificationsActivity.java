/*
 * Shows the account's verification status for phone, email and ID card, loaded from the
 * "my_verification" API call. For one host the activity hands verification to session.openUrl and
 * closes; otherwise it shows its layout and loads the data. The loaded JSON is kept in
 * verificationData, fills the screen and is passed as a string extra to each verification screen.
 * onResume loads again, so returning from one of those screens shows its new status.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.blog.util.MessageUtil;
import com.blog.model.Session2;
import com.w38s.utils.ApiClient;

import id.konter.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationsActivity extends FontActivity {
	Context context;
	Session2 session;
	JSONObject verificationData;

	/**
	 * Back always opens StartupActivity on a cleared task rather than returning to the previous
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(context, StartupActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = VerificationsActivity.this;
		session = Session2.getInstance( this );
		// For this host, verification is handed off through session.openUrl.
		if ( session.getHost().equals("partner-shop.example") ) {
			session.openUrl("akun/verifikasi");
			finish();
			return;
		}
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.verifications_activity);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		Window window = getWindow();
		window.setNavigationBarColor(getResources().getColor(R.color.white));
		loadVerification();
	}

	/**
	 * On a response with success true, stores "results" and fills the screen; when success is
	 * false, shows the server's message. A JSONException, including one from
	 * showVerificationStatus, shows the exception message instead.
	 */
	private void loadVerification() {
		ApiClient client = new ApiClient(this);
		client.request(session.getApiUrl("my_verification"), session.getBaseParams(), new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(final String responseBody) {
				try {
					JSONObject response = new JSONObject(responseBody);
					if (response.getBoolean("success")) {
						verificationData = response.getJSONObject("results");
						showVerificationStatus();
					} else {
						String message = response.getString("message");
						MessageUtil.showMessage(context, message, true);
					}
				} catch (JSONException e) {
					MessageUtil.showMessage(context, e.getMessage(), false);
				}
			}
			@Override
			public void onError(String message) {
				MessageUtil.showMessage(context, message, true);
			}
		});
	}

	/**
	 * Each item shows a check icon and drops its click action once verified. Unverified phone and
	 * email cards open their verification screens. An unverified ID card opens one only when it is
	 * required; otherwise its chevron is hidden.
	 */
	private void showVerificationStatus() throws JSONException {
		ProgressBar progressBar = findViewById(R.id.progressBar);
		NestedScrollView verificationLayout = findViewById(R.id.verificationLayout);
		MaterialCardView phoneNumberCard = findViewById(R.id.phoneNumberCard);
		MaterialCardView emailCard = findViewById(R.id.emailCard);
		MaterialCardView ktpCard = findViewById(R.id.ktpCard);
		TextView phoneNumber = findViewById(R.id.phoneNumber);
		TextView phoneNumberInfo = findViewById(R.id.phoneNumberInfo);
		TextView email = findViewById(R.id.email);
		TextView emailInfo = findViewById(R.id.emailInfo);
		TextView ktpInfo = findViewById(R.id.ktpInfo);

		JSONObject required = verificationData.getJSONObject("required");
		JSONObject verifications = verificationData.getJSONObject("verifications");

		phoneNumber.setText(verifications.getJSONObject("phone").getString("data"));
		// Phone and email use the "option" label when not required, while the ID card uses
		// "not_required".
		phoneNumberInfo.setText(required.getBoolean("phone") ? getString(R.string.required) : getString(R.string.option));
		if (verifications.getJSONObject("phone").getBoolean("verified")) {
			ImageView chevron = findViewById(R.id.chevron1);
			chevron.setImageDrawable(getDrawable(R.drawable.ic_check_circle_success_24dp));
			phoneNumberCard.setOnClickListener(null);
		} else {
			phoneNumberCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(
							context, PhoneVerificationActivity.class
					).putExtra("verification_data", verificationData.toString()));
				}
			});
		}

		email.setText(verifications.getJSONObject("email").getString("data"));
		emailInfo.setText(required.getBoolean("email") ? getString(R.string.required) : getString(R.string.option));
		if (verifications.getJSONObject("email").getBoolean("verified")) {
			ImageView chevron = findViewById(R.id.chevron2);
			chevron.setImageDrawable(getDrawable(R.drawable.ic_check_circle_success_24dp));
			emailCard.setOnClickListener(null);
		} else {
			emailCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(
							context, EmailVerificationActivity.class
					).putExtra("verification_data", verificationData.toString()));
				}
			});
		}

		ktpInfo.setText(required.getBoolean("ktp") ? getString(R.string.required) : getString(R.string.not_required));
		if (verifications.getJSONObject("ktp").getBoolean("verified")) {
			ImageView chevron = findViewById(R.id.chevron3);
			chevron.setImageDrawable(getDrawable(R.drawable.ic_check_circle_success_24dp));
			ktpCard.setOnClickListener(null);
		} else {
			if (required.getBoolean("ktp")) {
				ktpCard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(
								context, KtpVerificationActivity.class
						).putExtra("verification_data", verificationData.toString()));
					}
				});
			} else {
				View chevron = findViewById(R.id.chevron3);
				chevron.setVisibility(View.GONE);
			}
		}

		View buttonHome = findViewById(R.id.buttonHome);
		buttonHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		// The progress bar gives way to the content only after every field is filled, so a missing
		// key that throws earlier leaves the progress bar in place.
		progressBar.setVisibility(View.GONE);
		verificationLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Reloading here refreshes the screen whenever it returns to the foreground, including after a
	 * verification screen closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadVerification();
	}
}
