/*
 * Wires up the print dialog once it is shown. It trims the device drop-down's height when the
 * drop-down already lists more than three names. It makes the neutral button start a Bluetooth
 * scan and the positive button confirm printing. The activity, lists, spinner and inputs are kept
 * here, so the scan receiver and the confirm listener read and update the same objects.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintDialogShowListener implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    /**
     * Names shown in the drop-down; they are index-aligned with foundDevices because the discovery
     * receiver appends to both together.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceSpinner;
    final View spinnerAnchor;
    final AlertDialog dialog;
    final ArrayList foundDevices;
    final TextInputEditText priceInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;

    PrintDialogShowListener(final TransactionDetailsActivity activity, final ArrayList deviceNames, final AutoCompleteTextView deviceSpinner, final View spinnerAnchor, final AlertDialog dialog, final ArrayList foundDevices, final TextInputEditText priceInput, final TextInputEditText headerInput, final TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.spinnerAnchor = spinnerAnchor;
        this.dialog = dialog;
        this.foundDevices = foundDevices;
        this.priceInput = priceInput;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (deviceNames.size() > 3) {
            // Limit the drop-down to half the height of the anchor view
            final double val = new BigDecimal(String.valueOf((float) spinnerAnchor.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            // With an anchor 301 px tall, the half is 150.5, which stays 150.5 after rounding to
            // two places; the cast then gives a drop-down of 150 px.
            deviceSpinner.setDropDownHeight((int) val);
        }

        // The neutral button is used here to start a scan.
        Button scanButton = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Each click on this button registers a fresh discovery receiver.
        scanButton.setOnClickListener(new BluetoothScanClickListener(PrintDialogShowListener.this, scanButton));

        // The positive button; the activity keeps it so discovery can enable it later.
        activity.printButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Without a socket, printing starts disabled; the discovery receiver enables it once a
        // device is found.
        if (activity.bluetoothSocket == null) {
            activity.printButton.setEnabled(false);
        }

        activity.printButton.setOnClickListener(new PrintConfirmClickListener(PrintDialogShowListener.this));
    }
}
