/*
 * Checks under Robolectric that starting MainActivity registers the alert channel. It then checks
 * that MessageReceiver turns a message that has a notification into exactly one posted
 * notification, while a data-only message posts nothing. The test reads the posted notification's
 * title, text, channel, small icon and tap target back from the NotificationManager shadow.
 */
package com.alvenex.pajportal.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alvenex.pajportal.R;
import com.alvenex.pajportal.webview.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

    @Test
    public void notificationIsShownAndDataOnlyIsNot() {
        // The channel is created in MainActivity.onCreate, so the activity is built before any
        // message is delivered.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(MessageReceiver.ALERT_CHANNEL_ID));

        MessageReceiver receiver = Robolectric.setupService(MessageReceiver.class);
        // The three-argument constructor carries a title and body, and the one-argument
        // constructor is data only.
        receiver.onMessageReceived(new RemoteMessage("portal", "Alarm", "Tracker left its zone"));
        receiver.onMessageReceived(new RemoteMessage("portal"));

        // A count of one shows that the data-only message posted nothing.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tracker left its zone", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MessageReceiver.ALERT_CHANNEL_ID, notification.getChannelId());
        assertEquals(R.drawable.launchericonhuge_white, notification.getSmallIcon().getResId());
        // The content intent is a PendingIntent. Its shadow gives back the wrapped Intent, whose
        // component shows that a tap opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
