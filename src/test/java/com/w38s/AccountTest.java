/*
 * Robolectric tests that drive the account screens through their views against the fake shop
 * server from ShopTestBase, then check both what the screens show and what server.db stores. The
 * static helpers type into fields, click views and feed digits to the pass-code view as key
 * events. sms() reads the last push the server recorded, so a test can enter the very code that
 * was sent. Most tests log in first and follow each screen change by launching the activity from
 * the intent the previous screen started.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.blog.model.Transaction2;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.SecurityActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import id.konter.R;

/** Account, edit profile, passwords, register, security, PINs, verifications and contact us. */
public class AccountTest extends ShopTestBase {

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Each char becomes a key code: '7' gives KEYCODE_0 + 7, which is KEYCODE_7. Only the digits 0
     * to 9 map onto digit keys.
     */
    static void typeDigits(Activity activity, String digits) {
        for (char c : digits.toCharArray())
            activity.findViewById(R.id.pass_code_view).onKeyDown(KeyEvent.KEYCODE_0 + c - '0', null);
    }

    /**
     * Class name of the activity the given screen started next, used to assert where a button
     * leads.
     */
    static String started(Activity activity) {
        return waitForStarted(activity).getComponent().getClassName();
    }

    /**
     * Goes through the real login form rather than loginAs, so the credentials are checked by the
     * server. It passes once the screen is finishing and the session holds that username.
     */
    void logIn(Intent login, String user, String password) {
        LoginActivity activity = launch(LoginActivity.class, login);
        type(activity, R.id.username, user);
        type(activity, R.id.password, password);
        click(activity, R.id.loginButton);
        waitFor(user + " signed in", () -> activity.isFinishing() && session().getAuthUsername().equals(user));
    }

    /** The code the server last "sent" by SMS, as the user reads it. */
    String sms() throws Exception {
        // The last entry of pushes is the most recent message; with no pushes recorded, get(-1)
        // throws.
        return server.pushes.get(server.pushes.size() - 1).getString("phone_code");
    }

    AccountActivity openAccount(Intent intent, String shown) throws Exception {
        loginAs("budi", "rahasia123");
        AccountActivity account = launch(AccountActivity.class, intent);
        waitFor("account details", () -> screenText(account).contains(shown));
        return account;
    }

    JSONObject budi() throws Exception {
        // The tests treat the first user in the server db as the account loginAs signed into.
        return server.db.getJSONArray("users").getJSONObject(0);
    }

    @Test
    public void accountShownAndEditProfileSaved() throws Exception {
        AccountActivity account = openAccount(new Intent().putExtra("animation", "left"), "Riwayat Saldo");
        // (?s) lets .* cross line breaks, so the fields only need to appear in this order.
        assertTrue(screenText(account).matches("(?s).*Budi Santoso.*081234567890.*Rp 500.000.*budi@contoh.id.*Jl. Merdeka 10, Bandung.*01-02-2024.*"));
        assertEquals("6/2", ((TextView) account.findViewById(R.id.transactionCount)).getText() + "/"
                + ((TextView) account.findViewById(R.id.notificationCount)).getText());
        Toolbar toolbar = account.findViewById(R.id.toolbar);
        ((MenuBuilder) toolbar.getMenu()).performItemAction(toolbar.getMenu().getItem(0), 0);
        EditProfileActivity editor = launch(EditProfileActivity.class, waitForStarted(account));
        type(editor, R.id.name, "Budi S.");
        type(editor, R.id.email, "budi.baru@contoh.id");
        type(editor, R.id.phone, "0811112222");
        click(editor, R.id.button);
        assertEquals(AccountActivity.class.getName(), started(editor));
        assertEquals("Budi S./budi.baru@contoh.id/0811112222", budi().get("name") + "/" + budi().get("email") + "/" + budi().get("phone"));
    }

    @Test
    public void securitySettingsSaved() throws Exception {
        AccountActivity account = openAccount(new Intent(), "Budi Santoso");
        click(account, R.id.menuSecurity);
        SecurityActivity security = launch(SecurityActivity.class, waitForStarted(account));
        // Clicks the four views in order; the last id saves the choices.
        for (int id : new int[]{R.id.otpEmail, R.id.loginNotifyYes, R.id.orderVerifyYes, R.id.button}) click(security, id);
        assertEquals(AccountActivity.class.getName(), started(security));
        JSONObject data = budi().getJSONObject("data");
        assertEquals("email/true/yes", data.get("otp") + "/" + data.get("login_notify") + "/" + data.get("order_verify_password"));
    }

    @Test
    public void appPinAskedAtStartupTransactionPinSaved() throws Exception {
        loginAs("budi", "rahasia123");
        PinAppActivity pin = launch(PinAppActivity.class, new Intent());
        // The app PIN is stored before StartupActivity is launched, so startup shows the PIN lock
        // and the same digits unlock it.
        typeDigits(pin, "2468");
        click(pin, R.id.button);
        session().getPreferences().edit().putBoolean("share_location_rejected", true).apply();
        StartupActivity startup = launch(StartupActivity.class, new Intent());
        waitFor("PIN lock", () -> startup.findViewById(R.id.pinLayout).getVisibility() == View.VISIBLE);
        typeDigits(startup, "2468");
        assertEquals(HomeActivity.class.getName(), started(startup));

        PinTrxActivity trxPin = launch(PinTrxActivity.class, new Intent());
        typeDigits(trxPin, "97531");
        click(trxPin, R.id.button);
        waitFor("change-pin", trxPin::isFinishing);
        // The transaction PIN is checked on the server's user record.
        assertEquals("97531", budi().get("pin"));
    }

    @Test
    public void transactionComplaintSentThenSendWaits120s() throws Exception {
        loginAs("budi", "rahasia123");
        Transaction2 trx = new Transaction2();
        trx.setId(101);
        trx.setVoucherName("Telkomsel 10.000");
        trx.setStatus("Sukses");
        ContactUsActivity contact = launch(ContactUsActivity.class, new Intent().putExtra("transaction", trx));
        assertTrue(screenText(contact).contains("Telkomsel 10.000\nID transaksi: 101\nStatus: Sukses"));
        type(contact, R.id.message, "Pulsa belum masuk");
        click(contact, R.id.button);
        waitFor("send-feedback", contact::isFinishing);
        // The server keeps the complaint with the transaction id prefixed to the typed text.
        assertEquals("Komplain Transaksi ID: 101 > Pulsa belum masuk", server.db.getJSONArray("feedback").getJSONObject(0).get("message"));
        TextView send = launch(ContactUsActivity.class, new Intent()).findViewById(R.id.button);
        // A second contact screen opened right after sending is disabled with a countdown; the
        // regex accepts 110 to 129 seconds left.
        assertTrue(!send.isEnabled() && send.getText().toString().matches("Kirim \\(1[12]\\d\\)"));
        // Advancing the paused main looper by 120 s ends the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertTrue(send.isEnabled() && send.getText().toString().equals("Kirim"));
    }

    @Test
    public void forgotPasswordSendsResetThenGoesBackToLogin() {
        PasswordActivity forgot = launch(PasswordActivity.class, new Intent());
        type(forgot, R.id.username, "nobody");
        click(forgot, R.id.button);
        // The unknown username leaves the form open and shows the server's error in a dialog.
        waitFor("server message", () -> visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Pengguna tidak ditemukan"));
        type(forgot, R.id.username, "budi@contoh.id");
        click(forgot, R.id.button);
        assertEquals(LoginActivity.class.getName(), started(forgot));
        assertEquals("Petunjuk reset password telah dikirim ke budi@contoh.id", toast());
    }

    @Test
    public void registerCreatesAnAccountThatLogsIn() {
        RegisterActivity register = launch(RegisterActivity.class, new Intent());
        int[] fields = {R.id.name, R.id.username, R.id.email, R.id.phone, R.id.password, R.id.passwordConfirmation};
        String[] values = {"Rina Putri", "rina", "rina@contoh.id", "081355554444", "rina12345", "rina12345"};
        for (int i = 0; i < fields.length; i++) type(register, fields[i], values[i]);
        click(register, R.id.registerButton);
        // The intent the register screen started goes straight into logIn, so the new account must
        // sign in with its own password.
        logIn(waitForStarted(register), "rina", "rina12345");
    }

    @Test
    public void changePasswordChecksInputThenNewPasswordLogsIn() throws Exception {
        loginAs("budi", "rahasia123");
        com.w38s.settings.PasswordActivity change = launch(com.w38s.settings.PasswordActivity.class, new Intent());
        // Each row holds the new password, the confirmation and the expected text. The last row is
        // valid and expects "", which contains() always matches.
        String[][] cases = {{"abc", "abc", "Minimal 6 karakter"}, {"rahasia999", "rahasia998", "Konfirmasi password tidak sama"},
                {"rahasia123", "rahasia123", "Password baru harus berbeda"}, {"baru12345", "baru12345", ""}};
        // The current password is typed once and stays in place for every case.
        type(change, R.id.password3, "rahasia123");
        for (String[] c : cases) {
            type(change, R.id.password1, c[0]);
            type(change, R.id.password2, c[1]);
            click(change, R.id.button);
            assertTrue(c[2], screenText(change).contains(c[2]));
        }
        waitFor("change-password", change::isFinishing);
        logIn(new Intent(), "budi", "baru12345");
    }

    @Test
    public void verificationStatesOpenScreensPhoneCodeSentWrongRefusedResendWaits() throws Exception {
        // The KTP verification is made required before this user logs in.
        server.db.getJSONObject("settings").getJSONObject("required_verifications").put("ktp", true);
        loginAs("andi", "andi12345");
        VerificationsActivity list = launch(VerificationsActivity.class, new Intent());
        waitFor("verifications", () -> list.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);
        assertTrue(screenText(list).matches("(?s).*081399887766\nWajib\n.*andi@contoh.id\nOpsional\n.*"));
        click(list, R.id.emailCard);
        assertEquals(EmailVerificationActivity.class.getName(), started(list));
        click(list, R.id.ktpCard);
        assertEquals(KtpVerificationActivity.class.getName(), started(list));

        click(list, R.id.phoneNumberCard);
        PhoneVerificationActivity phone = launch(PhoneVerificationActivity.class, waitForStarted(list));
        waitFor("code sent", () -> toast().equals("Kode verifikasi telah dikirim ke 081399887766"));
        TextView resend = phone.findViewById(R.id.resend);
        assertTrue(!resend.isEnabled() && resend.getText().toString().matches("Kirim ulang dalam (300|29\\d) detik"));
        // Enters a code that differs from the sent one: 11111 when the sent code is 00000,
        // otherwise 00000. The first try is therefore always wrong.
        typeDigits(phone, sms().equals("00000") ? "11111" : "00000");
        waitFor("refusal", () -> toast().equals("Kode verifikasi salah"));
        // 300 s covers the whole resend countdown read above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertTrue(resend.isEnabled());
        resend.performClick();
        waitFor("new code", () -> !resend.isEnabled());
        // The new code is read after the resend, so it is the latest push.
        typeDigits(phone, sms());
        waitFor("verified", phone::isFinishing);
        assertTrue(server.db.getJSONArray("users").getJSONObject(2).getJSONObject("data").getBoolean("phone_verified"));
    }
}
