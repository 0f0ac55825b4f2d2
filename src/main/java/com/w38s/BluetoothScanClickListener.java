package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

/**
 * Starts Bluetooth discovery; results arrive through a new BluetoothDiscoveryReceiver.
 */
class BluetoothScanClickListener implements View.OnClickListener {
    final PrintDialogShowListener dialogListener;
    final Button scanButton;

    BluetoothScanClickListener(final PrintDialogShowListener dialogListener, final Button scanButton) {
        this.dialogListener = dialogListener;
        this.scanButton = scanButton;
    }

    @Override
    public void onClick(final View view) {
        IntentFilter filter;
        BluetoothDiscoveryReceiver receiver = new BluetoothDiscoveryReceiver(BluetoothScanClickListener.this);

        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before discovery starts so that the started and found broadcasts are not
        // missed.
        dialogListener.activity.registerReceiver(receiver, filter);

        // Restart a discovery that is already running
        if (dialogListener.activity.printer.getAdapter().isDiscovering()) {
            // Cancelling first lets startDiscovery begin a new scan, which again sends the started
            // and finished broadcasts. The cancelled scan's finished broadcast reaches the new
            // receiver too, which lets that one pass.
            receiver.skipFinished = true;
            dialogListener.activity.printer.getAdapter().cancelDiscovery();
        }

        // A discovery that doesn't start sends no finished broadcast to unregister the receiver
        if (!dialogListener.activity.printer.getAdapter().startDiscovery()) {
            dialogListener.activity.unregisterReceiver(receiver);
        }
    }
}
