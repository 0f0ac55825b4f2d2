/*
 * Tests receipt printing, covering both the saved print settings and printing over Bluetooth with
 * Robolectric's shadow adapter, devices and sockets. The @Before step logs in, puts products in
 * the session, enables the adapter and bonds one printer, so every test starts with a known paired
 * device. openPrintDialog opens a transaction's details and invokes its print menu item.
 * nextSocket prepares the socket for the next connect, so a test can read the printed bytes or
 * make the connect fail.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.google.android.material.textfield.TextInputLayout;
import com.w38s.settings.PrintReceiptActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import id.konter.R;

public class PrintReceiptTest extends ShopTestBase {
    /**
     * The default adapter, kept so tests can switch it on or off and check whether it is
     * discovering.
     */
    private BluetoothAdapter adapter;
    /**
     * The only bonded printer; its address is the one stored as the remembered print device.
     */
    private BluetoothDevice paired;

    @Before
    public void printer() throws Exception {
        loginAs("budi", "rahasia123");
        session().setProducts(server.db.getJSONArray("products"));
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        paired = device("00:11:22:33:44:55", "RPP02N");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    /** The socket the next RFCOMM connect gets; the shadow leaves its remote device unset. */
    private static BluetoothSocket nextSocket(BluetoothDevice to) throws IOException {
        // The shadow's static bluetoothSocket field is cleared before creating, so this call
        // builds a new socket instead of handing back an earlier one.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = to.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ReflectionHelpers.setField(socket, "mDevice", to);
        return socket;
    }

    private TransactionDetailsActivity openPrintDialog(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id);
        // The launch counts as answered once the activity holds its transaction, because the print
        // item belongs to a loaded transaction.
        TransactionDetailsActivity a = launchAnsweredAtOnce(TransactionDetailsActivity.class, intent, t -> t.transaction != null);
        waitFor("print menu", () -> a.menu != null && a.menu.size() > 0);
        for (int i = 0; i < a.menu.size(); i++) {
            MenuItem item = a.menu.getItem(i);
            // Items are matched on the print string's title. MenuItemImpl.invoke runs the item's
            // click handling as a menu tap would.
            if (item.getTitle().toString().equals(a.getString(R.string.print))) ((MenuItemImpl) item).invoke();
        }
        return a;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void printSettingsAreSavedAndReadBack() {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.settingsPrintReceipt).performClick();
        Intent next = waitForStarted(settings);
        PrintReceiptActivity a = launch(PrintReceiptActivity.class, next);
        // Before anything is saved, the paper size shows the 58mm default.
        assertEquals("58mm", ((TextView) a.findViewById(R.id.paperSize)).getText().toString());
        ((AutoCompleteTextView) a.findViewById(R.id.paperSize)).setText("80mm");
        ((TextView) a.findViewById(R.id.header)).setText("TOKO BUDI");
        ((TextView) a.findViewById(R.id.footer)).setText("Barang yang dibeli tidak dapat dikembalikan");
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(false);
        a.findViewById(R.id.button).performClick();
        // Saving shows a toast and finishes the screen. Launching again from the same intent then
        // has to read back every value that was saved.
        assertEquals("Perubahan disimpan", toast());
        assertTrue(a.isFinishing());

        PrintReceiptActivity again = launch(PrintReceiptActivity.class, next);
        assertEquals("80mm", ((TextView) again.findViewById(R.id.paperSize)).getText().toString());
        assertEquals("TOKO BUDI", ((TextView) again.findViewById(R.id.header)).getText().toString());
        assertEquals("Barang yang dibeli tidak dapat dikembalikan", ((TextView) again.findViewById(R.id.footer)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void printsTheTransactionReceiptOnTheRememberedPrinter() throws Exception {
        // With the paired address stored as print_device, the dialog preselects that printer and
        // connects without a pick.
        session().getPreferences().edit().putString("print_device", paired.getAddress()).apply();
        // The output sink is taken before printing, so every byte the receipt writes later can be
        // read from it.
        InputStream printed = shadowOf(nextSocket(paired)).getOutputStreamSink();
        TransactionDetailsActivity a = openPrintDialog(101);
        AlertDialog d = dialog();
        AutoCompleteTextView devices = d.findViewById(R.id.devices);
        assertEquals("RPP02N", devices.getText().toString());
        // Print stays disabled until the connection to the printer succeeds.
        waitFor("connected printer", () -> d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Neutral starts discovery. The three broadcasts then act out a discovery that finds one
        // new device, which is listed after the paired printer at index 1.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(adapter.isDiscovering());
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Kasir 2")));
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        waitFor("found device listed", () -> devices.getAdapter().getCount() == 2);
        assertEquals("Kasir 2", devices.getAdapter().getItem(1));

        ((TextView) d.findViewById(R.id.header)).setText("TOKO BUDI");
        ((TextView) d.findViewById(R.id.footer)).setText("Simpan struk ini");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each poll drains whatever bytes are available into one buffer, until the dashed
        // separator line appears in it.
        waitFor("printed receipt", () -> {
            try {
                while (printed.available() > 0) bytes.write(printed.read());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return bytes.toString().contains("-----");
        });
        String receipt = bytes.toString();
        // Every part must appear: the header and footer typed into the dialog, the transaction's
        // own fields and the fixed receipt texts.
        for (String part : new String[]{"TOKO BUDI", "KONTER", "Bukti Pembayaran", "10-12-2026 09:15", "081234567890",
                "Telkomsel 10.000", "Rp 11.500", "SN0012345678", "Terima kasih", "Simpan struk ini"})
            assertTrue(part + " in " + receipt, receipt.contains(part));
        // The header typed in the dialog is saved to preferences as print_header.
        assertEquals("TOKO BUDI", session().getPreferences().getString("print_header", ""));
    }

    @Test
    public void bluetoothMissingOffOrUnreachableShowsTheMessage() throws Exception {
        // With Bluetooth unsupported, the print action ends in the not-supported toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openPrintDialog(101);
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Perangkat ini tidak mendukung Bluetooth", toast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(adapter).setEnabled(false);
        TransactionDetailsActivity a = openPrintDialog(101);
        // With the adapter off, the screen asks to enable Bluetooth. A cancelled answer gives the
        // not-enabled toast, and the same request is later answered OK on the same activity.
        Intent enable = waitForStarted(a);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(a).receiveResult(enable, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth belum diaktifkan", toast());

        shadowOf(adapter).setEnabled(true);
        session().getPreferences().edit().putString("print_device", paired.getAddress()).apply();
        BluetoothSocket refused = nextSocket(paired);
        // This socket's connect throws, so after Bluetooth is enabled the dialog shows the connect
        // error, keeps the field usable and keeps Print disabled.
        shadowOf(refused).setConnectException(new IOException("refused"));
        refused.close();
        shadowOf(a).receiveResult(enable, android.app.Activity.RESULT_OK, null);
        AlertDialog d = dialog();
        TextInputLayout field = (TextInputLayout) d.findViewById(R.id.devices).getParent().getParent();
        waitFor("connect error", () -> field.getError() != null);
        assertEquals("Gagal terhubung ke printer", field.getError().toString());
        assertTrue(field.isEnabled());
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // A new socket with no connect error is prepared before the retry, so the second connect
        // succeeds.
        nextSocket(paired);
        AutoCompleteTextView devices = d.findViewById(R.id.devices);
        devices.getOnItemClickListener().onItemClick(null, null, 0, 0); // the user picks the printer again
        waitFor("connected on retry", () -> d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // A successful retry turns the field's error state off again.
        assertFalse(field.isErrorEnabled());
    }
}
