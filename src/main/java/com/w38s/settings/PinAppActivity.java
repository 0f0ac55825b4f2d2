/*
 * Sets the app's local PIN, saving it through Session2.savePin without any network call. The
 * submit button starts disabled and is enabled by the PassCodeView listener once at least 4
 * characters are entered. submitPin enforces the full 4 to 6 character range. It saves the PIN and
 * leaves, or shows an error and marks the view as in error.
 */
package com.w38s.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.w38s.FontActivity;
import com.blog.model.Session2;
import com.w38s.utils.Toaster;

import id.konter.R;

import in.arjsna.passcodeview.PassCodeView;

public class PinAppActivity extends FontActivity {

	Context context;
	PassCodeView passCodeView;

	private void submitPin() {
		String pin = passCodeView.getPassCodeText();
		// The accepted length range is 4 to 6 inclusive. The button enables at 4 but has no upper
		// limit, so a 7-character entry can still be submitted and is rejected here.
		if (pin != null && pin.length() >= 4 && pin.length() <= 6) {
			Session2 appSession = Session2.getInstance(context);
			appSession.savePin(pin);

			Toaster.make(context, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
			onBackPressed();
		} else {
			Toaster.make(context, getString(R.string.err_pin), Toast.LENGTH_SHORT, Toaster.ERROR).show();
			passCodeView.setError(true);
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
		setContentView(R.layout.settings_pin_app_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PinAppActivity.this.onBackPressed();
			}
		});

		// Assigned before any click listener can fire, so submitPin always sees a non-null
		// context.
		context = this;

		MaterialButton submitButton = findViewById(R.id.button);
		submitButton.setEnabled(false);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitPin();
			}
		});

		passCodeView = findViewById(R.id.pass_code_view);
		passCodeView.setTypeFace(getTypeface());
		passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
			@Override
			public void onTextChanged(String text) {
				// Recomputed on every change, so deleting back below 4 characters disables the
				// button again.
				submitButton.setEnabled(text.length() >= 4);
			}
		});
	}
}
