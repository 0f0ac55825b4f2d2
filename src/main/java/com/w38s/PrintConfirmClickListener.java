/*
 * Handles the print dialog's confirm button. It dismisses the dialog and stores the amount to
 * print on the activity. It saves a non-empty header and footer to preferences after cutting them
 * to length. When the activity holds a Bluetooth socket, it starts a PrintJobThread with them.
 * Blank fields leave the saved preferences as they are and pass empty strings to the job.
 */
package com.w38s;

import android.view.View;

class PrintConfirmClickListener implements View.OnClickListener {
    final PrintDialogShowListener dialogListener;

    PrintConfirmClickListener(final PrintDialogShowListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(final View view) {
        String header = "";
        String footer = "";

        // The dialog closes before any input is read; its views stay readable afterwards.
        dialogListener.dialog.dismiss();
        // An empty price field falls back to the transaction amount.
        if (dialogListener.priceInput.getText() == null || dialogListener.priceInput.getText().toString().isEmpty()) {
            dialogListener.activity.amount = dialogListener.activity.transaction.getPriceStr();
        } else {
            // The typed text is stored as it stands, without parsing or formatting.
            dialogListener.activity.amount = dialogListener.priceInput.getText().toString();
        }

        // The header is cut to 32 characters, the footer to 160
        if (dialogListener.headerInput.getText() != null && !dialogListener.headerInput.getText().toString().isEmpty()) {
            // A 40-character header is saved and printed as its first 32 characters.
            header = dialogListener.headerInput.getText().length() > 32 ? dialogListener.headerInput.getText().toString().substring(0, 32) : dialogListener.headerInput.getText().toString();
            if (!header.isEmpty()) {
                dialogListener.activity.session.getPreferences().edit().putString("print_header", header).apply();
            } else {
                dialogListener.activity.session.getPreferences().edit().remove("print_header").apply();
            }
        }

        if (dialogListener.footerInput.getText() != null && !dialogListener.footerInput.getText().toString().isEmpty()) {
            // A 200-character footer is saved and printed as its first 160 characters.
            footer = dialogListener.footerInput.getText().length() > 160 ? dialogListener.footerInput.getText().toString().substring(0, 160) : dialogListener.footerInput.getText().toString();
            if (!footer.isEmpty()) {
                dialogListener.activity.session.getPreferences().edit().putString("print_footer", footer).apply();
            } else {
                dialogListener.activity.session.getPreferences().edit().remove("print_footer").apply();
            }
        }

        // Without a socket nothing is printed, but the amount and any saved header or footer are
        // still stored.
        if (dialogListener.activity.bluetoothSocket != null) {
            final PrintJobThread thread = new PrintJobThread(PrintConfirmClickListener.this, header, footer);
            thread.start();
        }
    }
}
