/*
 * Turns incoming Firebase messages that carry a notification payload into a system notification
 * that opens MainActivity when tapped. onMessageReceived pulls the title and body and hands them
 * to showNotifications, which builds the notification on ALERT_CHANNEL_ID with an icon chosen by
 * platform version. Every notification reuses one fixed ID, so a newer alert replaces the one
 * already shown instead of stacking.
 */
package com.alvenex.pajportal.notifications;

import static android.content.ContentValues.TAG;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alvenex.pajportal.R;
import com.alvenex.pajportal.webview.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessageReceiver extends FirebaseMessagingService {
    public static final String ALERT_CHANNEL_ID = "PAJPortalAlertChannel";
    /**
     * With FLAG_UPDATE_CURRENT, this constant request code makes every tap intent resolve to the
     * same PendingIntent, which is updated in place rather than duplicated.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * A single constant ID means each notify call overwrites the previous notification from this
     * receiver.
     */
    private static final int NOTIFICATION_ID = 6578;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data-only messages carry no notification payload
        if (remoteMessage.getNotification() == null) {
            return;
        }

        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());

        showNotifications(title, body);
    }

    // Shows the incoming notification.
    private void showNotifications(String notificationTitle, String notificationBody) {
        int icon = getNotificationIcon();

        // Intent that goes to MainActivity if the notification is clicked
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE,
                intent, flags);

        // The builder for the incoming notification.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                        .setContentText(notificationBody)
                        .setContentTitle(notificationTitle)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(icon);

        // Get a reference to the NotificationManager and send the notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            // On Android 8.0 and later the notification only appears if a channel with
            // ALERT_CHANNEL_ID has been created beforehand. Any failure from notify is logged and
            // dropped, so a bad message never crashes the service.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            Log.e("Notification Error", "exception", e);
        }
    }

    private int getNotificationIcon() {
        // From Lollipop on, status bar icons are drawn as white silhouettes, so the white drawable
        // is used there and the colored launcher mipmap only on older releases.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.launchericonhuge_white : R.mipmap.ic_launcher;
    }
}
