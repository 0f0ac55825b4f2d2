/*
 * Checks the testimonial, terms, FAQ and settings screens against the data in the test base's
 * server, and what each screen shows or starts. The first test adds a testimonial to the server
 * data before launching, then checks the display order by comparing text positions. The second
 * test taps each settings row and checks which screen it opens.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.blog.model.UserAccount;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.PrintReceiptActivity;
import com.w38s.settings.SecurityActivity;

import org.json.JSONObject;
import org.junit.Test;

import id.konter.R;

public class InfoScreensTest extends ShopTestBase {

    @Test
    public void testimonialsTermsAndQuestionsShowWhatTheServerHolds() throws Exception {
        loginAs("budi", "rahasia123");
        // The record is put into the server data before the activity launches, so the list the
        // screen loads already contains it.
        server.db.getJSONArray("testimonials").put(new JSONObject().put("transaction", 101).put("user", 1)
                .put("message", "Pelayanan ramah").put("is_published", true).put("timestamp", 1766000000L));
        Activity testimonials = launch(TestimonialActivity.class, new Intent());
        waitFor("testimonials", () -> screenText(testimonials).contains("Sari Dewi"));
        String text = screenText(testimonials);
        // Comparing indexOf positions checks order as well as presence. The seeded testimonial's
        // author and message must both come before the fixture's other author and that author's
        // message.
        assertTrue(text, text.indexOf("Budi Santoso") < text.indexOf("Pelayanan ramah")
                && text.indexOf("Pelayanan ramah") < text.indexOf("Sari Dewi")
                && text.indexOf("Sari Dewi") < text.indexOf("Cepat dan murah, mantap!"));

        Activity tos = launch(TosActivity.class, new Intent());
        waitFor("terms", () -> screenText(tos).contains("Saldo yang sudah dideposit tidak dapat ditarik kembali."));

        Activity faq = launch(FaqActivity.class, new Intent());
        waitFor("questions", () -> screenText(faq).contains("Berapa lama transaksi diproses?"));
        // The answer text stays hidden until its question is tapped, so it must be absent before
        // the click and present after it.
        assertEquals(false, screenText(faq).contains("Umumnya kurang dari 5 menit."));
        HomeActivityTest.click(faq.findViewById(R.id.list), "Berapa lama transaksi diproses?");
        assertEquals(true, screenText(faq).contains("Umumnya kurang dari 5 menit."));
    }

    @Test
    public void settingsOpensEachSettingsScreen() throws Exception {
        loginAs("budi", "rahasia123");
        // The otp method is written into the first user's stored data, so the account extra passed
        // to the security screen can be checked for it.
        server.db.getJSONArray("users").getJSONObject(0).getJSONObject("data").put("otp", "email");
        Activity settings = launch(SettingsActivity.class, new Intent());
        int[] rows = {R.id.settingsPassword, R.id.settingsPinApp, R.id.settingsPinTrx, R.id.settingsPrintReceipt};
        Class<?>[] screens = {PasswordActivity.class, PinAppActivity.class, PinTrxActivity.class, PrintReceiptActivity.class};
        // rows and screens are parallel arrays: each row click is matched to the activity class at
        // the same index.
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), HomeActivityTest.opened(settings));
        }
        settings.findViewById(R.id.settingsSecurity).performClick();
        // Security is checked on its own because, besides its class, its intent must carry the
        // serialized account extra.
        Intent security = waitForStarted(settings);
        assertEquals(SecurityActivity.class.getName(), security.getComponent().getClassName());
        assertEquals("email", ((UserAccount) security.getSerializableExtra("account")).getData().getOtpMethod());
    }
}
