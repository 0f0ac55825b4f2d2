/*
 * Tests drive TransactionDetailsActivity under Robolectric against the in-process shop server,
 * whose JSON data (server.db) they read and edit to change what the app is answered. Each test
 * logs in first, opens one transaction by id, acts through views, menu items and dialog buttons,
 * then checks the activity started next, the toast, the latest dialog or the server's stored data.
 * The main looper's clock is moved by hand, with settle for a fixed span and await for one 16 ms
 * step per check. Long settles reach the timed behaviour: a status poll within 5 s and a confirm
 * button locked for 30 s.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.model.Transaction2;
import com.blog.util.OrderDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import id.konter.R;

public class TransactionDetailsActivityTest extends ShopTestBase {

    @Before
    public void logIn() throws Exception {
        ShadowChoreographer.setPaused(true); // frames as the clock moves (the pay arrow bounces for ever)
        loginAs("budi", "rahasia123");
        session().setProducts(server.db.getJSONArray("products")); // as StartupActivity does
    }

    /**
     * Runs every main-looper task due within the next millis milliseconds and moves the clock that
     * far, so delayed posts such as polls and re-enable timers fire.
     */
    private static void settle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** waitFor with frames running (layout, a dialog's show listener) */
    private static void await(String what, BooleanSupplier condition) {
        // Each check first advances about one frame, so layout passes and a dialog's show listener
        // can run between checks.
        waitFor(what, () -> {
            settle(16);
            return condition.getAsBoolean();
        });
    }

    private static Intent started(Activity activity) {
        // A one-element array lets the lambda keep what it read; getNextStartedActivity consumes
        // the intent, so it must be kept on the first non-null read.
        Intent[] next = new Intent[1];
        await("started", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private TransactionDetailsActivity open(int id) {
        // The id extra picks the transaction; launching returns once the activity's transaction
        // field is filled from the server's answer, then the content view must still become
        // visible.
        TransactionDetailsActivity activity = launchAnsweredAtOnce(TransactionDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id), a -> a.transaction != null);
        await("details", () -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private JSONObject trx(int id) throws Exception {
        JSONObject t = null;
        // Linear search from the first element, since t starts null; an unknown id runs past the
        // end and getJSONObject throws JSONException. The returned object is the server's live
        // record, so put() on it changes later answers.
        for (int i = 0; t == null || t.getInt("id") != id; i++) t = server.db.getJSONArray("transactions").getJSONObject(i);
        return t;
    }

    private static void click(Object view) {
        // Menu items are not Views, so invoke() fires the item as a selection would; the 100 ms
        // settle lets the click's handlers and any dialog appear.
        if (view instanceof MenuItemImpl) ((MenuItemImpl) view).invoke();
        else ((View) view).performClick();
        settle(100);
    }

    private static <T extends View> T inDialog(int id) {
        // Looks only in the latest shown dialog; gives null if that dialog lacks the id.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void type(int id, String text) {
        ((TextView) inDialog(id)).setText(text);
    }

    @Test
    public void showsReloadsAndLinksTheProduct() throws Exception {
        var activity = open(102);
        String text = screenText(activity);
        assertTrue(text, text.contains("Token PLN 20.000") && text.contains("14234567890") && text.contains("Diproses"));
        // Marking the transaction done on the server is what the open screen's poll must notice.
        trx(102).put("status", "ok");
        settle(5000);
        // Within 5 s the poll sees the new status and starts a screen for the same transaction.
        assertEquals(102, started(activity).getIntExtra("id", 0));

        var done = open(102);
        click(done.findViewById(R.id.productLayout));
        Intent product = shadowOf(done).getNextStartedActivity();
        // Class, product id 8 and customer id are joined into one string so a single assertion
        // shows all three on failure.
        assertEquals(ProductDetailsActivity.class.getName() + " 8 14234567890", product.getComponent().getClassName()
                + " " + product.getIntExtra("id", 0) + " " + product.getStringExtra("customerId"));
    }

    @Test
    public void aClosedScreenStopsPolling() throws Exception {
        var activity = open(102);
        // Closing first, then listening for requests, means any request seen afterwards would come
        // from a poll that outlived the screen.
        activity.onBackPressed();
        trx(102).put("status", "ok");
        var unanswered = TransactionsActivityTest.unanswered();
        settle(5000);
        // Waits until every request queued during the 5 s is answered and handled, so a late reply
        // could not start an activity after the check.
        waitFor("polls answered", unanswered::isEmpty);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paysByCaptchaAfterTheWaitOrDirectly() throws Exception {
        var activity = open(104);
        String text = screenText(activity);
        // Transaction 104 waits for a transfer payment, so the screen shows the account, the
        // amount and the deadline.
        assertTrue(text, text.contains("9988776655") && text.contains("PT Konter Nusantara")
                && text.contains("Rp 6.300") && text.contains("23:59 12-12-2026"));
        View confirm = activity.findViewById(R.id.confirm_button);
        click(confirm);
        await("captcha", () -> inDialog(R.id.code) != null);
        type(R.id.code, "999999");
        click(inDialog(android.R.id.button1));
        // A code the server refuses leaves the status at "wp" and locks the confirm button.
        await("refused", () -> !confirm.isEnabled());
        assertEquals(activity.getString(R.string.confirm_payment_result), toast());
        assertEquals("wp", trx(104).getString("status"));
        // The lock lasts 30 s; after that span the button is enabled again.
        settle(30000);
        assertTrue(confirm.isEnabled());

        click(confirm);
        // An empty code field tells the fresh captcha dialog apart from the refused one.
        await("new captcha", () -> inDialog(R.id.code) != null && ((TextView) inDialog(R.id.code)).length() == 0);
        // Types the code the server itself stored, so this attempt is accepted and the status
        // becomes "ip".
        type(R.id.code, server.captchas.values().iterator().next());
        click(inDialog(android.R.id.button1));
        assertEquals(104, started(activity).getIntExtra("id", 0));
        assertEquals("ip", trx(104).getString("status"));

        var bca = open(103);
        // Transaction 103 confirms at once, with no captcha dialog, and starts the next screen
        // directly.
        click(bca.findViewById(R.id.confirm_button));
        assertEquals(103, started(bca).getIntExtra("id", 0));
        assertEquals("ip", trx(103).getString("status"));
    }

    @Test
    public void cancelsAndTheListShowsIt() throws Exception {
        var activity = open(103);
        click(activity.menu.getItem(0)); // the only item: cancel
        // Accepts the cancel confirmation; the server then records the status "cl".
        click(inDialog(android.R.id.button1));
        Intent list = started(activity);
        assertEquals("cl", trx(103).getString("status"));
        // The intent the activity started is launched as the list screen; tab 4 is where the
        // cancelled transaction must appear with its label.
        RecyclerView cancelled = TransactionsActivityTest.list(launch(TransactionsActivity.class, list), 4);
        await("cancelled tab", () -> visibleText(cancelled).contains("XL 10.000"));
        assertTrue(visibleText(cancelled).contains("DIBATALKAN"));
    }

    @Test
    public void complainsOnceInTwoMinutesAndContacts() throws Exception {
        var activity = open(103);
        click(activity.findViewById(R.id.help));
        // First help option opens the complaint form; the typed account number must reach the
        // feedback message.
        click(inDialog(R.id.help1));
        type(R.id.accountNumber, "5550001111");
        click(inDialog(R.id.button));
        await("sent", () -> server.db.has("feedback"));
        String sent = server.db.getJSONArray("feedback").getJSONObject(0).getString("message");
        assertTrue(sent, sent.startsWith("Komplain Transaksi ID: 103 > ") && sent.contains("NO. REK: 5550001111"));

        click(activity.findViewById(R.id.help));
        // A second complaint within two minutes only shows a notice and sends nothing, so the
        // feedback count stays 1.
        click(inDialog(R.id.help2));
        assertEquals(activity.getString(R.string.send_feedback_notice), toast());
        assertEquals(1, server.db.getJSONArray("feedback").length());

        click(activity.findViewById(R.id.help));
        click(inDialog(R.id.help4));
        Intent contact = shadowOf(activity).getNextStartedActivity();
        // The contact screen gets the whole transaction as a Serializable extra; its id must
        // match.
        assertEquals(ContactUsActivity.class.getName() + " 103", contact.getComponent().getClassName() + " "
                + ((Transaction2) contact.getSerializableExtra("transaction")).getId());
    }

    @Test
    public void sharesTheReceiptImage() throws Exception {
        var activity = open(101);
        click(activity.menu.getItem(0)); // share, then print
        // Accepts the share choice; saving the image then needs the storage permission.
        click(inDialog(android.R.id.button1));
        await("storage permission", () -> shadowOf(activity).getLastRequestedPermission() != null);
        // A result of 0 is PERMISSION_GRANTED, delivered with request code 1 as if the user
        // allowed it.
        activity.onRequestPermissionsResult(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0});
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("id.konter.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // The PNG is written to external storage under the transaction's id.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "id.konter/Detail Transaksi-101.png").length() > 0);
    }

    @Test
    public void buysTheSameProductAgain() throws Exception {
        var activity = open(101);
        TextView pay = activity.findViewById(R.id.payButton);
        // A finished transaction turns the pay button into a buy-again button priced for the same
        // product.
        assertEquals("Beli lagi Rp 11.500", pay.getText().toString());
        click(pay);
        assertTrue(ShadowDialog.getLatestDialog() instanceof OrderDialog);
        click(inDialog(R.id.buttonBuy));
        // Buying creates a new server transaction whose id arrives in the started intent; it must
        // copy voucher 2 and the phone number.
        JSONObject created = trx(started(activity).getIntExtra("id", 0));
        assertEquals("2 081234567890", created.getInt("voucher") + " " + created.getString("phone"));
    }

    @Test
    public void writesSeesAndEditsATestimonial() throws Exception {
        var activity = open(101);
        click(activity.findViewById(R.id.testimonial));
        type(R.id.message, "a");
        click(inDialog(R.id.send));
        // A one-letter message is rejected, so the dialog stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The EditText sits in an inner frame of the TextInputLayout, so the error is read two
        // parents up.
        assertEquals(activity.getString(R.string.error_testimonial_message),
                String.valueOf(((TextInputLayout) inDialog(R.id.message).getParent().getParent()).getError()));
        type(R.id.message, "Cepat sekali");
        click(inDialog(R.id.send));
        started(activity);
        // Index 1 is the newly saved testimonial, after the one already present.
        JSONObject saved = server.db.getJSONArray("testimonials").getJSONObject(1);
        assertEquals("Cepat sekali", saved.getString("message"));

        var again = open(101);
        click(again.findViewById(R.id.testimonial));
        assertEquals("Cepat sekali", ((TextView) inDialog(R.id.message)).getText().toString());
        click(inDialog(R.id.edit));
        type(R.id.message, "Cepat dan murah");
        click(inDialog(R.id.send));
        started(again);
        // The same JSONObject read before the edit is checked again, so this holds only when the
        // server changes the stored record in place.
        assertEquals("Cepat dan murah", saved.getString("message"));
    }
}
