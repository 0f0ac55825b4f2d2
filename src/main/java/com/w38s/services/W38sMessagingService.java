/*
 * Receives Firebase Cloud Messaging pushes and either rebroadcasts a token payload inside the app
 * or posts a system notification that opens StartupActivity. onCreate creates the three
 * notification channels before any message is handled, because the notification builder uses the
 * channel id carried by the message. onMessageReceived copies the notification part's title, body
 * and channel id into the data map, then routes the message on the merged keys. onNewToken stores
 * each refreshed registration token in the shared Session2.
 */
package com.w38s.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.w38s.StartupActivity;
import com.blog.model.Session2;

import id.konter.R;

import java.util.Map;

public class W38sMessagingService extends FirebaseMessagingService {
    /**
     * Looks up each channel id first and creates only the ones that are missing, so calling this
     * on every service start is harmless. The ids "transactions", "promo" and "info" must match
     * the channel_id values sent with messages. On API 26+ a notification posted to a channel that
     * does not exist is not shown.
     */
    private void createNotificationChannels() {
        // Notification channels only exist on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            NotificationChannel channel1 = notificationManager.getNotificationChannel("transactions");
            if (channel1 == null) {
                channel1 = new NotificationChannel("transactions", getString(R.string.transactions_status), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel1);
            }

            NotificationChannel channel2 = notificationManager.getNotificationChannel("promo");
            if (channel2 == null) {
                channel2 = new NotificationChannel("promo", getString(R.string.promotions), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel2);
            }

            NotificationChannel channel3 = notificationManager.getNotificationChannel("info");
            if (channel3 == null) {
                channel3 = new NotificationChannel("info", getString(R.string.informations), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel3);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Values from the notification part replace data entries with the same key. For example, a
        // data "title" of "A" and a notification title of "B" ends up as "B".
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification.getTitle() != null) {
                data.put("title", notification.getTitle());
            }
            if (notification.getBody() != null) {
                data.put("body", notification.getBody());
            }
            if (notification.getChannelId() != null) {
                data.put("channel_id", notification.getChannelId());
            }
        }

        // A token payload takes priority. A message that carries "token" together with title and
        // body is only broadcast, and no notification is posted.
        if (data.containsKey("token")) {
            Intent intent = new Intent();
            intent.setAction("com.w38s.TOKEN_RECEIVER");
            intent.putExtra("token", data.get("token"));
            sendBroadcast(intent);
        } else if (data.containsKey("title") && data.containsKey("body")) {
            String title, body, channelId;
            title = data.get("title");
            body = data.get("body");
            if (data.containsKey("channel_id")) {
                channelId = data.get("channel_id");
            } else {
                channelId = null;
            }
            // All three values are required. A message with a title and body but no channel_id is
            // dropped without any notification.
            if (title != null && body != null && channelId != null) {
                // Intent that opens the app when the notification is tapped
                Intent notificationIntent = new Intent(this, StartupActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_TASK_ON_HOME);

                // Only the first key found is forwarded, checked in the order transaction_id,
                // deposit_id, webview. If none is present, the intent opens the app with no action
                // or data extras.
                String key = "transaction_id";
                if (data.containsKey(key)) {
                    notificationIntent.putExtra("action", "transaction_details");
                    notificationIntent.putExtra("data", data.get(key));
                } else {
                    key = "deposit_id";
                    if (data.containsKey(key)) {
                        notificationIntent.putExtra("action", "deposit_details");
                        notificationIntent.putExtra("data", data.get(key));
                    } else {
                        key = "webview";
                        if (data.containsKey(key)) {
                            notificationIntent.putExtra("action", "webview");
                            notificationIntent.putExtra("data", data.get(key));
                        }
                    }
                }

                // The request code comes from the current time in milliseconds, cast to int, so
                // notifications posted at different moments get distinct PendingIntents. Without
                // it, a second notification would match the first one's PendingIntent, because
                // extras are ignored when intents are compared, and would reuse that earlier
                // PendingIntent's extras.
                PendingIntent intent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                // The notification id posted below is the current time in seconds. Two messages
                // arriving within the same second therefore share an id, and the second replaces
                // the first.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                // Post a notification.
                NotificationManagerCompat.from(this).notify((int)(System.currentTimeMillis() / 1000), builder.build());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // Only persists the token. Nothing here sends it to a server.
        Session2.getInstance(getApplicationContext()).setFcmToken(token);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any onMessageReceived call on this service instance, so the channels exist
        // by the time a notification is built.
        createNotificationChannels();
    }
}
