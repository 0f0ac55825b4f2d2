/*
 * Validates the testimonial text on submit. Text shorter than two characters shows an error on the
 * enclosing text layout and keeps the dialog open. Otherwise the dialog closes and the text is
 * passed to the activity's sendTestimonial.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import id.konter.R;

class TestimonialSubmitClickListener implements View.OnClickListener {
    final TestimonialDialogShowListener listener;
    final DialogInterface dialog;

    TestimonialSubmitClickListener(final TestimonialDialogShowListener listener, final DialogInterface dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        if (listener.input.getText() == null || listener.input.getText().length() < 2) {
            // The input's parent's parent is expected to be its TextInputLayout, as this cast
            // requires.
            final TextInputLayout layout = (TextInputLayout) listener.input.getParent().getParent();

            layout.setError(listener.activity.getString(R.string.error_testimonial_message));
            layout.setErrorEnabled(true);
        } else {
            dialog.dismiss();
            listener.activity.sendTestimonial(listener.input.getText().toString());
        }
    }
}
