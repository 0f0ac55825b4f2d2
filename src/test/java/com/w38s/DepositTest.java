/*
 * Robolectric tests of the deposit screens against the fake server. They cover creating a deposit
 * from the balance screen, and the details screen's payment info and clipboard taps. They also
 * cover confirmation through a captcha with a 30 second lockout, the complaint form with its wait
 * before another send, and cancelling from the menu. Because the details screen animates without
 * end, details() pauses the Choreographer and frames() moves the main looper's clock 100 ms per
 * check; started() and shownDialog() wait through frames() too. deposit() reads the server's
 * stored record, so assertions check what the server received.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import id.konter.R;

public class DepositTest extends ShopTestBase {

    /**
     * Linear scan of the server's deposits by id; returns null when no record has that id.
     */
    private JSONObject deposit(int id) throws Exception {
        JSONArray all = server.db.getJSONArray("deposits");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        return null;
    }

    /** waitFor moving the clock a frame each time: the details screen's arrow bobs endlessly, so frames run only so. */
    private static void frames(String what, BooleanSupplier condition) throws InterruptedException {
        // Deadline of 15 seconds of wall-clock time, with a 20 ms sleep between checks.
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(20)) {
            // Each round moves the clock by one 100 ms frame, the frame delay that details() sets.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            // Fails with the description once the deadline has passed; otherwise loops again.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    private DepositDetailsActivity details(int id) throws Exception {
        // With the Choreographer paused, frames run only when the looper's clock is moved, so the
        // bobbing arrow cannot keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        DepositDetailsActivity activity = launch(DepositDetailsActivity.class, new Intent().putExtra("id", id));
        frames("deposit details", () -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Intent started(Activity activity) throws Exception {
        // One-element array so the lambda can hand out the intent it took; getNextStartedActivity
        // removes it from the queue.
        Intent[] next = new Intent[1];
        frames("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static <T extends Dialog> T shownDialog(Class<T> type, Dialog previous) throws Exception {
        // The dialog must be of the requested type, differ from previous (which may still be the
        // latest), and be showing. This keeps a dialog that was just closed from passing for the
        // next one.
        frames("a dialog", () -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    @Test
    public void topUpFromBalanceScreenCreatesDepositAndOpensIt() throws Exception {
        loginAs("budi", "rahasia123");
        BalanceActivity balance = launch(BalanceActivity.class, new Intent());
        balance.findViewById(R.id.addBalance).performClick();
        // The balance screen's add button starts the deposit screen; that intent is launched here.
        DepositActivity activity = launch(DepositActivity.class, waitForStarted(balance));
        waitFor("payment methods", () -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        AutoCompleteTextView payment = activity.findViewById(R.id.payment);
        assertEquals(2, payment.getAdapter().getCount()); // the balance itself is not offered
        payment.showDropDown();
        // Runs the posted work so the dropdown's list exists before an entry is selected.
        shadowOf(Looper.getMainLooper()).idle();
        payment.setListSelection(1);
        // Selecting entry 1 and completing puts that method's name, Transfer Permata, into the
        // field.
        payment.performCompletion();
        assertEquals("Transfer Permata", payment.getText().toString());
        ((TextView) activity.findViewById(R.id.amount)).setText("50000");
        activity.findViewById(R.id.button).performClick();
        Intent next = waitForStarted(activity);
        assertEquals(DepositDetailsActivity.class.getName(), next.getComponent().getClassName());
        JSONObject created = deposit(next.getIntExtra("id", 0));
        // Payment code, amount and status in one string. "wp" is the status the details test shows
        // as Menunggu Pembayaran.
        assertEquals("bank_permata 50000 wp", created.getString("payment") + " " + created.getInt("amount") + " " + created.getString("status"));
    }

    @Test
    public void detailsShowHowToPayAndConfirmGoesThroughCaptchaWith30SecondWait() throws Exception {
        loginAs("budi", "rahasia123");
        // A deposit of user 1 with fixed values, so every line on the details screen can be
        // predicted.
        server.db.getJSONArray("deposits").put(new JSONObject().put("id", 303).put("user", 1).put("amount", 75000)
                .put("payment", "bank_permata").put("status", "wp").put("date", "14-12-2026 08:00"));
        DepositDetailsActivity activity = details(303);
        String text = screenText(activity);
        // The amount is shown with dot thousand separators (75000 as Rp 75.000). The deadline
        // shows 23:59 of the deposit's date, 14-12-2026.
        for (String shown : new String[]{"303", "Rp 75.000", "Transfer Permata", "Menunggu Pembayaran", "9988776655",
                "PT Konter Nusantara", "sebelum 23:59 14-12-2026"})
            assertTrue(shown + " in " + text, text.contains(shown));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the account copies the bare number; tapping the amount copies the formatted
        // text.
        activity.findViewById(R.id.account).performClick();
        assertEquals("9988776655", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.paymentAmount).performClick();
        assertEquals("Rp 75.000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TextView confirm = activity.findViewById(R.id.confirm_button);
        confirm.performClick();
        AlertDialog captcha = shownDialog(AlertDialog.class, null);
        ((TextView) captcha.findViewById(R.id.code)).setText("salah");
        // A wrong captcha answer.
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After a wrong answer the button shows a countdown in parentheses and is disabled. The
        // pattern accepts 29 or 30 because a frame may already have ticked.
        frames("the 30 second wait", () -> confirm.getText().toString().matches(".*\\((29|30)\\)"));
        assertFalse(confirm.isEnabled());
        assertEquals(activity.getString(R.string.confirm_payment_result), toast());
        // The wrong answer still shows the result toast, but the server leaves the status at wp.
        assertEquals("wp", deposit(303).getString("status"));

        // 31 seconds passes the 30 second lockout, so the button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // The right answer is the first code held in server.captchas.
        captcha = shownDialog(AlertDialog.class, captcha);
        ((TextView) captcha.findViewById(R.id.code)).setText(server.captchas.values().iterator().next());
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success starts the details screen again for the same id.
        assertEquals(303, started(activity).getIntExtra("id", 0)); // reloads
        assertEquals("ip", deposit(303).getString("status"));
    }

    @Test
    public void helpFormSendsComplaintThenWaits120SecondsAndMenuCancelsDeposit() throws Exception {
        loginAs("budi", "rahasia123");
        DepositDetailsActivity activity = details(301);
        activity.findViewById(R.id.help).performClick();
        Dialog topics = shownDialog(AlertDialog.class, null);
        // Topic 1 opens the bottom-sheet complaint form.
        topics.findViewById(R.id.help1).performClick();
        Dialog form = shownDialog(BottomSheetDialog.class, topics);
        int[] fields = {R.id.bankName, R.id.accountName, R.id.accountNumber, R.id.amount, R.id.date};
        String[] typed = {"BANK BCA", "Budi Santoso", "5550001", "100000", "12-12-2026"};
        // Fills bank, account name, account number, amount and date in that order.
        for (int i = 0; i < fields.length; i++) ((TextView) form.findViewById(fields[i])).setText(typed[i]);
        form.findViewById(R.id.button).performClick();
        frames("complaint sent", () -> !form.isShowing());
        JSONObject sent = server.db.getJSONArray("feedback").getJSONObject(0);
        assertEquals("DEP301", sent.getString("invoice_id"));
        // Invoice id is "DEP" plus the deposit id. The message is "Komplain Deposit ID: 301 > "
        // plus the topic text, followed by one labelled line per field.
        assertEquals("Komplain Deposit ID: 301 > " + activity.getString(R.string.transaction_help1)
                + "\nBANK: BANK BCA\nNAMA: Budi Santoso\nNO. REK: 5550001\nJUMLAH: 100000\nTANGGAL: 12-12-2026", sent.getString("message"));
        assertEquals("Pesan Anda telah terkirim", toast());

        activity.findViewById(R.id.help).performClick();
        topics = shownDialog(AlertDialog.class, form);
        topics.findViewById(R.id.help1).performClick();
        // A second complaint inside the wait is refused with a notice: the topics dialog closes
        // and the feedback list keeps its single entry.
        frames("the notice", () -> activity.getString(R.string.send_feedback_notice).equals(toast()));
        assertFalse(topics.isShowing());
        assertEquals(1, server.db.getJSONArray("feedback").length());

        MenuBuilder menu = (MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(activity.getString(R.string.cancel_deposit), menu.getItem(0).getTitle().toString());
        // The first toolbar item is cancel deposit; performing it asks for confirmation first.
        menu.performItemAction(menu.getItem(0), 0);
        shownDialog(AlertDialog.class, topics).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming starts the deposit screen, marks the deposit "cl" and toasts a message
        // containing "dibatalkan".
        assertEquals(DepositActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("cl", deposit(301).getString("status"));
        assertTrue(toast().contains("dibatalkan"));
    }
}
