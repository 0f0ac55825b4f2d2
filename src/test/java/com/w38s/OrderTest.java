/*
 * Drives the order screen and its buy dialog against the test base's server. It covers choosing a
 * provider from a phone number or the drop-down, sorting and image toggling, filling numbers from
 * a contact, a scanner or a date picker, and placing orders paid from balance or by another
 * method. open launches the screen for a product key and waits for providers, so every test starts
 * from loaded data. pick, next and error drive the drop-down and the dialog steps, and placed ties
 * the started details screen to the last stored transaction. Balances and orders are read back
 * from server.db.
 */
package com.w38s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.w38s.services.W38sMessagingService;
import com.w38s.utils.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import id.konter.R;

/** The order screen (OrderActivity) and the order dialog it opens. */
public class OrderTest extends ShopperTestBase {

    private static OrderActivity open(String key) {
        OrderActivity activity = launch(OrderActivity.class, intent(OrderActivity.class).putExtra("key", key));
        pass(200);
        AutoCompleteTextView provider = activity.findViewById(R.id.provider);
        // Without this wait, later provider picks and list checks could run against an empty
        // drop-down.
        waitFor("vouchers", () -> provider.getAdapter() != null && provider.getAdapter().getCount() > 0); // set when the reply comes
        return activity;
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String list(Activity activity) {
        // The buy label is removed, so the list text holds only names and prices and whole-list
        // equality checks are possible.
        return visibleText(activity.findViewById(R.id.recyclerView)).replace("Beli\n", "");
    }

    /** Taps the provider drop-down's row showing the name. */
    private static void pick(Activity activity, String name) throws Exception {
        AutoCompleteTextView field = activity.findViewById(R.id.provider);
        field.showDropDown();
        pass(0);
        // The popup is a private field of AutoCompleteTextView, read by reflection because its
        // ListView is needed to click a row the way a user would.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView rows = ((ListPopupWindow) popup.get(field)).getListView();
        // Every row whose adapter item equals the name is clicked, with both position and id
        // passed as i.
        for (int i = 0; i < field.getAdapter().getCount(); i++)
            if (field.getAdapter().getItem(i).equals(name)) rows.performItemClick(rows.getChildAt(i), i, i);
    }

    @Test
    public void phonePicksProviderAndListsItsVouchersSortedWithImagesToggled() throws Exception {
        startApp();
        OrderActivity activity = open("pulsa");
        field(activity, R.id.phoneNumber).setText("0812 3456 7890");
        // The typed number's prefix selects a provider. Its vouchers are listed by name, so 10.000
        // comes before 5.000 because the character 1 sorts before 5.
        waitFor("Telkomsel", () -> list(activity).equals("Telkomsel 10.000\nRp 11.500\nTelkomsel 5.000\nRp 6.500\n"));
        assertEquals("Telkomsel", field(activity, R.id.provider).getText().toString());
        pick(activity, "XL");
        waitFor("XL by name", () -> list(activity).equals("XL 10.000\nRp 11.200\nXL 5.000\nRp 6.300\n"));
        // Sorting switches to price order, so the 6.300 voucher now precedes the 11.200 one.
        activity.findViewById(R.id.sort).performClick();
        assertEquals("Diurutkan dari harga terendah", toast());
        waitFor("XL by price", () -> list(activity).equals("XL 5.000\nRp 6.300\nXL 10.000\nRp 11.200\n"));
        // The flag is read first so the check holds whichever value the session starts with; the
        // first row's image must then match the flipped value.
        boolean shown = session().isShowImage();
        activity.findViewById(R.id.showHideImage).performClick();
        assertEquals(!shown, session().isShowImage());
        waitFor("images toggled", () -> ((ViewGroup) activity.findViewById(R.id.recyclerView)).getChildAt(0)
                .findViewById(R.id.image).getVisibility() == (shown ? View.GONE : View.VISIBLE));
    }

    @Test
    public void phoneGivenToTheScreenPicksItsProviderOnceProvidersLoad() throws Exception {
        startApp();
        // The phone arrives as an extra before providers have loaded. The screen must apply it
        // once they arrive, which gives the same provider and list as typing the number.
        OrderActivity activity = launch(OrderActivity.class, intent(OrderActivity.class).putExtra("key", "pulsa").putExtra("phone", "081234567890"));
        pass(200);
        waitFor("Telkomsel", () -> list(activity).equals("Telkomsel 10.000\nRp 11.500\nTelkomsel 5.000\nRp 6.500\n"));
        assertEquals("Telkomsel", field(activity, R.id.provider).getText().toString());
    }

    /** Taps the end icon of the field; the permission it asks for, if any, is granted. */
    private static void tapIcon(Activity activity, int id, String permission) {
        ((View) activity.findViewById(id).getParent().getParent()).findViewById(R.id.text_input_end_icon).performClick();
        // The request is read first, and for a null permission nothing more is checked. Otherwise
        // the permission is granted and the callback receives 0, PackageManager's granted code, so
        // the screen goes on as if the user allowed it.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (permission == null) return;
        assertEquals(permission, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
    }

    private static View ofClass(View view, String name) {
        // A depth-first search by simple class name that returns the first match, or null. The
        // loop stops as soon as a child yields a match.
        View found = view.getClass().getSimpleName().equals(name) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = ofClass(((ViewGroup) view).getChildAt(i), name);
        return found;
    }

    @Test
    public void numbersComeFromAContactTheScannerAndTheDatePicker() throws Exception {
        startApp();
        OrderActivity pulsa = open("pulsa");
        tapIcon(pulsa, R.id.phoneNumber, Manifest.permission.READ_CONTACTS);
        ShadowActivity.IntentForResult picker;
        // Started intents are drained until one has the pick action, skipping any the screen
        // started earlier.
        do picker = shadowOf(pulsa).getNextStartedActivityForResult(); while (!Intent.ACTION_PICK.equals(picker.intent.getAction()));
        Uri contact = Uri.parse("content://com.android.contacts/data/phones/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of("data1"));
        cursor.setResults(new Object[][]{{"+62 811-2233-4455"}});
        // The content resolver returns this one-row cursor for the contact URI, and the screen
        // reads the number from its data1 column.
        shadowOf(pulsa.getContentResolver()).setCursor(contact, cursor);
        shadowOf(pulsa).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
        // The contact number is normalized: +62 811-2233-4455 becomes 081122334455, with the
        // country prefix replaced by 0 and the separators dropped.
        assertEquals("081122334455", field(pulsa, R.id.phoneNumber).getText().toString());
        waitFor("provider of the contact", () -> list(pulsa).contains("Telkomsel 5.000"));

        OrderActivity pdam = open("pdam");
        tapIcon(pdam, R.id.customerID, Manifest.permission.CAMERA);
        // handleResult is called directly with a QR result; its text must fill the customer field,
        // and the scanner dialog must be closed.
        pdam.handleResult(new Result("PDAM-0042-7781", null, null, BarcodeFormat.QR_CODE));
        assertEquals("PDAM-0042-7781", field(pdam, R.id.customerID).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        OrderActivity rental = open("sewa_mobil");
        tapIcon(rental, R.id.customerID, null);
        pass(100);
        // The date picker's month view is found by class name and a day in it is clicked through
        // its accessibility provider, which fills the customer field with a date.
        ofClass(dialog(), "SimpleMonthView").getAccessibilityNodeProvider().performAction(7, 16 /* ACTION_CLICK */, null);
        assertTrue(field(rental, R.id.customerID).getText().toString().matches("07/\\d\\d/\\d{4}"));
    }

    private JSONObject budi() throws Exception {
        return server.db.getJSONArray("users").getJSONObject(0);
    }

    /** The transaction details open on the order the server has just stored, which is returned. */
    private JSONObject placed(Activity activity) throws Exception {
        Intent details = waitForStarted(activity);
        // The last stored transaction is taken, so this must run after the order is stored and
        // before any other order is placed.
        JSONObject order = server.db.getJSONArray("transactions").getJSONObject(server.db.getJSONArray("transactions").length() - 1);
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(order.getInt("id"), details.getIntExtra("id", 0));
        return order;
    }

    @Test
    public void creditIsPaidFromBalanceAfterThePushedToken() throws Exception {
        // With order_verify_password on, buying waits for a pushed token. The test waits for the
        // server's push and then delivers it to the messaging service.
        budi().getJSONObject("data").put("order_verify_password", "yes");
        startApp();
        OrderActivity activity = open("pulsa");
        field(activity, R.id.phoneNumber).setText("081234567890");
        buy(activity.findViewById(R.id.recyclerView), "Telkomsel 5.000");
        assertTrue(visibleText(dialog()).contains("Telkomsel\nNominal\nTelkomsel 5.000\nNomor HP\n081234567890\nHarga\nRp 6.500"));
        dialog().findViewById(R.id.buttonBuy).performClick();
        waitFor("the token push", () -> server.pushes.size() == 1);
        // The recorded push's token is handed to the messaging service as a data message, and the
        // order is then completed and the details screen started.
        Robolectric.setupService(W38sMessagingService.class).onMessageReceived(new RemoteMessage.Builder("konter@gcm.googleapis.com")
                .addData("token", server.pushes.get(0).getString("token")).build());
        JSONObject order = placed(activity);
        assertEquals("ok 081234567890 1", order.getString("status") + " " + order.getString("phone") + " " + order.getInt("voucher"));
        // The balance drops by the voucher price: 500000 minus 6500 gives 493500.
        assertEquals(493500, budi().getInt("balance"));
    }

    private static String error(int id) {
        // The field's TextInputLayout is two parents above the EditText, and String.valueOf turns
        // a missing error into the text null.
        return String.valueOf(((TextInputLayout) dialog().findViewById(id).getParent().getParent()).getError());
    }

    private static void next(String typed, int id) {
        ((EditText) dialog().findViewById(id)).setText(typed);
        dialog().findViewById(R.id.next).performClick();
    }

    @Test
    public void goodsTakeQuantityAddressCourierAndPaymentMethod() throws Exception {
        startApp();
        OrderActivity activity = open("barang");
        pick(activity, "Toko Konter");
        buy(activity.findViewById(R.id.recyclerView), "Kaos Konter");
        click(dialog(), "Tambah alamat");
        // Adding an address starts a screen with add set to true. The address row is then written
        // to the local database directly, so the next buy finds exactly this address.
        assertTrue(waitForStarted(activity).getBooleanExtra("add", false));
        new DatabaseHelper(activity).getWritableDatabase().execSQL("insert into shipping_address (name, phone, province_id, province, city_id, city, "
                + "postal_code, address) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{"Budi", "0812", 9, "Jawa Barat", 23, "Kota Bandung", "40111", "Jl. Merdeka 10"});
        buy(activity.findViewById(R.id.recyclerView), "Kaos Konter");
        // A quantity of 9 is outside 1 to 5 and is refused with the range message; 2 lets the
        // dialog go on.
        next("9", R.id.quantity);
        assertEquals("Jumlah harus 1 sampai 5", error(R.id.quantity));
        next("2", R.id.quantity);
        click(dialog(), "Jl. Merdeka 10, Kota Bandung, Jawa Barat 40111");
        waitFor("couriers", () -> find(dialog(), "JNE REG") != null);
        click(dialog(), "JNE REG");
        View summary = dialog();
        // The total is quantity times item price plus shipping: 160.000 minus 10.000 leaves
        // 150.000, which is 75.000 per item for two items.
        assertTrue(visibleText(summary).contains("JNE REG\nOngkos kirim\nRp 10.000\nEstimasi\n2-3 hari\nTotal bayar\nRp 160.000"));
        // Tapping the balance option in the summary opens the payment choices, where a bank
        // transfer is picked instead.
        click(summary, "Saldo");
        click(dialog(), "Transfer BCA");
        summary.findViewById(R.id.buttonBuy).performClick();
        JSONObject order = placed(activity);
        // The status, payment method, quantity and courier id are joined into one string so a
        // single assertion checks them all.
        assertEquals("wp bank_bca 2 jne_reg", order.getString("status") + " " + order.getString("payment") + " " + order.getInt("quantity")
                + " " + order.getJSONObject("shipping").getJSONObject("courier").getString("id"));
        // The balance is unchanged, so the bank-transfer order was stored without taking from the
        // balance.
        assertEquals(500000, budi().getInt("balance"));
    }

    @Test
    public void emptyCustomerIdAndShortPhoneAreRefused() throws Exception {
        startApp();
        OrderActivity pln = open("token_pln");
        pick(pln, "PLN Prabayar");
        buy(pln.findViewById(R.id.recyclerView), "Token PLN 20.000");
        next("", R.id.customerId);
        // An empty meter number is refused with a field error on the customer id.
        assertEquals("No. Meter tidak boleh kosong", error(R.id.customerId));

        // Counted first, so the test can prove that the refused short number stores no new order
        // and leaves the balance as it was.
        int orders = server.db.getJSONArray("transactions").length();
        OrderActivity pulsa = open("pulsa");
        field(pulsa, R.id.phoneNumber).setText("0812");
        buy(pulsa.findViewById(R.id.recyclerView), "Telkomsel 5.000");
        dialog().findViewById(R.id.buttonBuy).performClick();
        // The short number gets past the dialog, and the refusal message then appears in the
        // dialog's text.
        waitFor("the refusal", () -> visibleText(dialog()).contains("Nomor tujuan tidak valid"));
        assertEquals(orders, server.db.getJSONArray("transactions").length());
        assertEquals(500000, budi().getInt("balance"));
    }

    @Test
    public void phoneOfFewDigitsGoesOnToTheDetails() throws Exception {
        startApp();
        OrderActivity pulsa = open("pulsa");
        pick(pulsa, "Telkomsel");
        buy(pulsa.findViewById(R.id.recyclerView), "Telkomsel 5.000");
        next("+62", R.id.phoneNumber);
        // Typed +62 is shown as 62: the plus sign is dropped, and a number of only a few digits
        // still reaches the details step.
        assertTrue(visibleText(dialog()).contains("Nomor HP\n62\n"));
    }
}
