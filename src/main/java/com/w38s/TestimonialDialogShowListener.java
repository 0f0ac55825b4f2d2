/*
 * Attaches button handlers when the testimonial dialog is shown. Cancel simply dismisses the
 * dialog. Submit is handled by a TestimonialSubmitClickListener that receives this listener, for
 * its activity and input, together with the shown dialog.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

class TestimonialDialogShowListener implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    final MaterialButton cancelButton;
    final MaterialButton submitButton;
    final TextInputEditText input;

    TestimonialDialogShowListener(final TransactionDetailsActivity activity, final MaterialButton cancelButton, final MaterialButton submitButton, final TextInputEditText input) {
        this.activity = activity;
        this.cancelButton = cancelButton;
        this.submitButton = submitButton;
        this.input = input;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });

        // The dialog passed to onShow is handed on, so submit can dismiss it after validation.
        submitButton.setOnClickListener(new TestimonialSubmitClickListener(this, dialog));
    }
}
