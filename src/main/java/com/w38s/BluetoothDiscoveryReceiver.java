/*
 * Reacts to Bluetooth discovery broadcasts for the print dialog. A started broadcast disables the
 * scan button and shows the activity's progress bar. Each found device whose address isn't listed
 * yet is appended to the dialog's device and name lists, and the drop-down is rebuilt. A finished
 * broadcast re-enables the button, hides the bar and unregisters this receiver. All of this state
 * lives in the scan listener's dialog listener, which the print dialog shares.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class BluetoothDiscoveryReceiver extends BroadcastReceiver {
    final BluetoothScanClickListener scanListener;
    // Set when the scan click cancelled a running discovery: its finished broadcast is not ours.
    boolean skipFinished;

    BluetoothDiscoveryReceiver(final BluetoothScanClickListener scanListener) {
        this.scanListener = scanListener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            scanListener.scanButton.setEnabled(false);
            scanListener.dialogListener.activity.progressBar.setVisibility(View.VISIBLE);
        } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            PrintDialogShowListener mListener = scanListener.dialogListener;
            // Skip devices that were already found
            if (mListener.activity.containsDeviceAddress(mListener.foundDevices, device.getAddress())) {
                return;
            }

            PrintDialogShowListener sListener = scanListener.dialogListener;
            sListener.activity.printButton.setEnabled(true);
            // Device and name are appended in the same step, so entry i of deviceNames labels
            // entry i of foundDevices; a device without a name is listed by its address.
            sListener.foundDevices.add(device);
            sListener.deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
            PrintDialogShowListener listener = scanListener.dialogListener;
            // A new adapter over the whole name list is set each time a new device arrives.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(listener.activity.context, android.R.layout.simple_spinner_dropdown_item, listener.deviceNames);
            listener.deviceSpinner.setAdapter(adapter);
            if (scanListener.dialogListener.deviceNames.size() > 0) {
                // Limit the drop-down to half the height of the anchor view
                final double val = new BigDecimal(String.valueOf((float) scanListener.dialogListener.spinnerAnchor.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue();
                // With an anchor 801 px tall, the half is 400.5, rounding to two places keeps
                // 400.5, and the cast makes the drop-down 400 px.
                scanListener.dialogListener.deviceSpinner.setDropDownHeight((int) val);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            if (skipFinished) {
                skipFinished = false;
                return;
            }
            scanListener.dialogListener.activity.progressBar.setVisibility(View.GONE);
            scanListener.scanButton.setEnabled(true);
            // Each scan click registers a new receiver, so this one removes itself once its scan
            // has ended.
            scanListener.dialogListener.activity.unregisterReceiver(BluetoothDiscoveryReceiver.this);
        }
    }
}
