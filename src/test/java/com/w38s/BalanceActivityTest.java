/*
 * Robolectric tests of the balance screen: its three history tabs, the date filter, and the
 * transfer sheet with its input checks. Each tab page is read from the pager adapter after moving
 * to it, and balances are read straight from the server db to confirm money moved. A filter or
 * transfer starts a fresh balance screen, and the test launches that intent to check the new
 * state.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.konter.R;

@Config(qualifiers = "w360dp-h720dp")
public class BalanceActivityTest extends ShopTestBase {

    /**
     * The page view is fetched once, right after the switch; the wait then polls its visible text
     * until an amount in Rp appears.
     */
    private String tab(BalanceActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
        waitFor("tab " + position, () -> page != null && visibleText(page).contains("Rp"));
        return visibleText(page);
    }

    private int balance(String username) throws Exception {
        JSONArray users = server.db.getJSONArray("users");
        // The loop has no end condition: a username missing from the db ends in a JSONException
        // from getJSONObject.
        for (int i = 0; ; i++) if (users.getJSONObject(i).getString("username").equals(username)) return users.getJSONObject(i).getInt("balance");
    }

    @Test
    public void showsBalanceAndHistoryTabsWithDateFilter() throws Exception {
        loginAs("budi", "rahasia123");
        session().getPreferences().edit().putString("balance_str", "Rp 500.000").apply(); // as Home stores it
        BalanceActivity activity = launch(BalanceActivity.class, new Intent());
        assertEquals("Rp 500.000", ((TextView) activity.findViewById(R.id.accountBalance)).getText().toString());
        String all = tab(activity, 0);
        assertTrue(all, all.contains("Deposit #302") && all.contains("Pembelian #102"));
        String debit = tab(activity, 1);
        assertTrue(debit, debit.contains("Pembelian #101") && !debit.contains("Deposit #302"));
        String credit = tab(activity, 2);
        // The credit tab lists deposits and no purchases.
        assertTrue(credit, credit.contains("Deposit #302") && !credit.contains("Pembelian"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View filter = toolbar.getMenu().getItem(1).getActionView();
        // The filter badge stays hidden until a date is applied.
        assertEquals(View.GONE, filter.findViewById(R.id.badge).getVisibility());
        filter.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        waitFor("filter sheet", sheet::isShowing);
        ((TextView) sheet.findViewById(R.id.sDate1)).setText("11-12-2026");
        sheet.findViewById(R.id.sButton1).performClick();
        Intent next = waitForStarted(activity);
        // The start date typed in the sheet travels to the next screen as s_from_date.
        assertEquals("11-12-2026", next.getStringExtra("s_from_date"));

        // The relaunched screen carries the filter, so the badge shows and entries before the date
        // drop out.
        BalanceActivity filtered = launch(BalanceActivity.class, next);
        View badge = ((Toolbar) filtered.findViewById(R.id.toolbar)).getMenu().getItem(1).getActionView().findViewById(R.id.badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        String since = tab(filtered, 0);
        assertTrue(since, since.contains("Pembelian #102") && !since.contains("Pembelian #101"));
    }

    /**
     * Set by openSendSheet so a test can read the intents this screen starts.
     */
    private BalanceActivity activity;

    private Dialog openSendSheet() {
        // The transfer extra makes the screen open the send sheet by itself.
        activity = launch(BalanceActivity.class, new Intent().putExtra("transfer", true));
        Dialog sheet = ShadowDialog.getLatestDialog();
        waitFor("send sheet", sheet::isShowing);
        return sheet;
    }

    private void send(Dialog sheet, String amount, String password) {
        int[] fields = {R.id.user, R.id.amount, R.id.note, R.id.password};
        String[] typed = {"sari", amount, "arisan", password};
        // The receiver and the note are fixed; only the amount and the password vary per call.
        for (int i = 0; i < fields.length; i++) ((TextView) sheet.findViewById(fields[i])).setText(typed[i]);
        sheet.findViewById(R.id.button).performClick();
    }

    @Test
    public void transferMovesBalanceToTheReceiver() throws Exception {
        loginAs("budi", "rahasia123");
        int sari = balance("sari");
        Dialog sheet = openSendSheet();
        send(sheet, "25000", "rahasia123");
        Intent next = waitForStarted(activity);
        // 500000 minus the 25000 sent gives 475000. The receiver's balance is read before the
        // transfer, so it need not be a fixed number.
        assertEquals(475000, balance("budi"));
        assertEquals(sari + 25000, balance("sari"));
        assertTrue(((TextView) ShadowToast.getLatestToast().getView()).getText().toString().contains("berhasil dikirim ke sari"));
        BalanceActivity restarted = launch(BalanceActivity.class, next);
        assertEquals("Rp 475.000", ((TextView) restarted.findViewById(R.id.accountBalance)).getText().toString());
        assertTrue(tab(restarted, 0).contains("Transfer ke sari: arisan"));
    }

    @Test
    public void transferRefusesEmptyAmountWrongPasswordAndTooMuch() throws Exception {
        loginAs("budi", "rahasia123");
        Dialog sheet = openSendSheet();
        send(sheet, "", "rahasia123");
        assertEquals(activity.getString(R.string.error_transfer_amount),
                String.valueOf(((TextInputLayout) sheet.findViewById(R.id.amount).getParent().getParent()).getError()));
        send(sheet, "25000", "salah123");
        // A new dialog, not the sheet itself, must appear carrying the server's message.
        waitFor("wrong password", () -> ShadowDialog.getLatestDialog() != sheet
                && visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Password salah"));
        // 600000 is more than the 500000 balance.
        send(sheet, "600000", "rahasia123");
        waitFor("too much", () -> visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Saldo Anda tidak mencukupi"));
        // Neither refused attempt changed the sender's balance.
        assertEquals(500000, balance("budi"));
    }
}
