/*
 * Drives W38sMessagingService directly as a service built by Robolectric, feeding it RemoteMessage
 * objects made from string pairs. It then inspects what the shadowed NotificationManager and the
 * application recorded. One test checks that a message with title, body and channel becomes a
 * notification whose tap goes through StartupActivity to the transaction or deposit details, and
 * that a message without a channel posts nothing. The other checks that a token message is
 * broadcast instead of shown, and that a new token is stored in the session's base parameters.
 */
package com.w38s.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.w38s.DepositDetailsActivity;
import com.w38s.ShopTestBase;
import com.w38s.StartupActivity;
import com.w38s.TransactionDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class W38sMessagingServiceTest extends ShopTestBase {

    /**
     * Reads the arguments as key, value, key, value into the bundle's string extras; an odd count
     * throws on the last key, since keyValues[i + 1] is then past the end.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    /** Taps the notification: its intent starts StartupActivity, which opens what it points at. */
    private Intent tap(Notification notification) {
        // getSavedIntent reads the intent Robolectric keeps inside the PendingIntent, without
        // firing it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), intent.getComponent().getClassName());
        // Launches StartupActivity with that intent and returns what waitForStarted gives; the
        // callers read it as the intent of the activity started next and check its class and id
        // extra.
        return waitForStarted(launch(StartupActivity.class, intent));
    }

    @Test
    public void messageWithTitleBodyAndChannelPostsNotificationThatOpensDetails() throws Exception {
        loginAs("budi", "rahasia123");
        session().getPreferences().edit().putBoolean("share_location_rejected", true).apply();
        W38sMessagingService service = Robolectric.buildService(W38sMessagingService.class).create().get();
        service.onMessageReceived(message("title", "Transaksi sukses", "body", "Transaksi #101 berhasil.",
                "channel_id", "transactions", "transaction_id", "101"));
        Notification trx = posted("Transaksi sukses");
        assertEquals("transactions", trx.getChannelId());
        assertEquals("Transaksi #101 berhasil.", trx.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = tap(trx);
        assertEquals(TransactionDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The transaction_id string "101" must come through as the int extra id; 0 is the default
        // here, so a missing extra fails the assertion.
        assertEquals(101, opened.getIntExtra("id", 0));

        service.onMessageReceived(message("title", "Deposit", "body", "Deposit #301 menunggu pembayaran.",
                "channel_id", "transactions", "deposit_id", "301"));
        opened = tap(posted("Deposit"));
        assertEquals(DepositDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(301, opened.getIntExtra("id", 0));

        // With no channel_id the service is expected to drop the message, so posted finds no
        // notification with this title.
        service.onMessageReceived(message("title", "Tanpa kanal", "body", "tidak ditampilkan"));
        assertEquals(null, posted("Tanpa kanal"));
    }

    /** The posted notification with this title, or null. */
    private static Notification posted(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches on EXTRA_TITLE; if several notifications share a title, the first one in the
        // shadow's list is returned.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
        return null;
    }

    @Test
    public void tokenMessageGoesToTheOrderBroadcastAndNewTokenIsSaved() {
        W38sMessagingService service = Robolectric.buildService(W38sMessagingService.class).create().get();
        // A message carrying only a token must become a broadcast rather than a notification,
        // which the empty notification list below confirms.
        service.onMessageReceived(message("token", "482913"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly one broadcast, so the service sent nothing besides the token intent.
        assertEquals(1, sent.size());
        assertEquals("com.w38s.TOKEN_RECEIVER", sent.get(0).getAction());
        assertEquals("482913", sent.get(0).getStringExtra("token"));
        assertTrue(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        service.onNewToken("fcm-token-7");
        // onNewToken must store the token under fcm_token in the session's base parameters.
        assertEquals("fcm-token-7", session().getBaseParams().get("fcm_token"));
    }
}
