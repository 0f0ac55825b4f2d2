/*
 * Writes a receipt to the activity's Bluetooth socket on a background thread. When the activity
 * holds a payment receipt, the activity writes the body with the header. Otherwise the thread
 * writes its own body: a title (the header, or the account's upper-cased full name when the header
 * is empty), the transaction date, a bold heading, a shipping or digital section, and a large
 * closing line. The section depends on whether the transaction has a shipping origin. In both
 * cases an optional small footer and a dashed end marker follow, then a paper feed. Any
 * IOException is passed to a PrintErrorRunnable on the UI thread.
 */
package com.w38s;

import com.w38s.utils.BluetoothPrinter;

import id.konter.R;

import java.io.IOException;
import java.io.OutputStream;

class PrintJobThread extends Thread {
    final PrintConfirmClickListener confirmListener;
    final String header;
    final String footer;

    PrintJobThread(PrintConfirmClickListener confirmListener, String header, String footer)
    {
        this.confirmListener = confirmListener;
        this.header = header;
        this.footer = footer;
    }

    @Override
    public void run() {
        try {
            // The stream isn't closed here; after a failure, PrintErrorRunnable closes the
            // printer's streams and socket.
            OutputStream stream = confirmListener.dialogListener.activity.bluetoothSocket.getOutputStream();

            stream.write(("\n").getBytes());
            if (confirmListener.dialogListener.activity.receipt != null) {
                confirmListener.dialogListener.activity.writePaymentReceipt(stream, header);
            } else {
                stream.write(BluetoothPrinter.EscPosCodes.INIT);
                stream.write(BluetoothPrinter.EscPosCodes.FEED_PAPER);
                stream.write(BluetoothPrinter.EscPosCodes.TEXT_LARGE);
                // The header is empty when the dialog's header field was left blank.
                if (header.isEmpty()) {
                    stream.write(confirmListener.dialogListener.activity.account.getFullName().toUpperCase().getBytes());
                } else {
                    stream.write(header.getBytes());
                }
                stream.write(("\n").getBytes());
                stream.write(BluetoothPrinter.EscPosCodes.TEXT_SMALL);
                stream.write(confirmListener.dialogListener.activity.transaction.getDate().getBytes());
                stream.write(BluetoothPrinter.EscPosCodes.TEXT_NORMAL);
                stream.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
                stream.write(("\n\n").getBytes());
                stream.write(BluetoothPrinter.EscPosCodes.ALIGN_CENTER);
                stream.write(BluetoothPrinter.EscPosCodes.TEXT_BOLD);
                stream.write(confirmListener.dialogListener.activity.getString(R.string.print_header).getBytes());
                stream.write(BluetoothPrinter.EscPosCodes.TEXT_NORMAL);
                stream.write(("\n\n").getBytes());
                if (confirmListener.dialogListener.activity.transaction.getShippingFrom() != null) {
                    confirmListener.dialogListener.activity.writeShippingReceipt(stream);
                } else {
                    confirmListener.dialogListener.activity.writeDigitalReceipt(stream);
                }
                stream.write(("\n\n").getBytes());
                stream.write(BluetoothPrinter.EscPosCodes.ALIGN_CENTER);
                stream.write(BluetoothPrinter.EscPosCodes.TEXT_LARGE);
                stream.write(confirmListener.dialogListener.activity.getString(R.string.print_footer).getBytes());
            }
            stream.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
            stream.write(("\n\n").getBytes());
            stream.write(BluetoothPrinter.EscPosCodes.ALIGN_CENTER);

            // Only a footer typed in the dialog is printed here; an empty field skips this whole
            // block.
            if (!footer.isEmpty()) {
                stream.write(BluetoothPrinter.EscPosCodes.INIT);
                stream.write(BluetoothPrinter.EscPosCodes.TEXT_SMALL);
                // getBytes encodes with the platform default charset, as do the other text writes.
                stream.write(footer.getBytes());
                stream.write(BluetoothPrinter.EscPosCodes.TEXT_NORMAL);
                stream.write(BluetoothPrinter.EscPosCodes.INIT);
                stream.write(("\n\n").getBytes());
            }

            stream.write(BluetoothPrinter.EscPosCodes.ALIGN_LEFT);
            stream.write(BluetoothPrinter.EscPosCodes.ALIGN_CENTER);
            stream.write("-----".getBytes());
            stream.write(("\n\n").getBytes());
            stream.write(BluetoothPrinter.EscPosCodes.FEED_PAPER);
        } catch (final IOException e) {
            // The first failed write ends the job, so no later writes are attempted; the error
            // handling touches views and is therefore posted to the UI thread.
            confirmListener.dialogListener.activity.runOnUiThread(new PrintErrorRunnable(PrintJobThread.this, e));
        }
    }
}
