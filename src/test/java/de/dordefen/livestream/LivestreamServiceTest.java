/*
 * Tests LivestreamService under Robolectric. The first test checks that its foreground
 * notification has the foreground flag, the expected title and a content intent that opens
 * DlocSelection. The second checks that a second start command ends the controller thread of the
 * first start while a new one keeps running. Each test starts the service through Live.service,
 * which first clears the static view messengers, and stops it with LivestreamHost.stopService.
 */
package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import host.LivestreamHost;

import java.lang.reflect.Field;

import netman.NetmanStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivestreamServiceTest {
    @Test
    public void foregroundNotificationOpensTheDlocList() throws Exception {
        LivestreamService service = Live.service();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the last startForeground call picks the notification out of the shadow
        // manager. Masking the flags keeps only the foreground bit, so other flags set on the
        // notification do not affect the check.
        Notification notification = shadowOf(manager).getNotification(shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Notification.FLAG_FOREGROUND_SERVICE, notification.flags & Notification.FLAG_FOREGROUND_SERVICE);
        assertEquals("Livestream läuft", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DlocSelection.class.getName(), open.getComponent().getClassName());
        LivestreamHost.stopService(service);
    }

    /** A second start command (the UI starts the service again) ends the controller of the first. */
    @Test
    public void secondStartEndsTheEarlierController() throws Exception {
        try (NetmanStandIn netman = Live.netman()) {
            LivestreamService service = Live.service();
            // Waiting for the DLOC list gives the first start time to run against NetmanStandIn
            // before its controllerThread field is read through reflection.
            Live.list();
            Field field = LivestreamService.class.getDeclaredField("controllerThread");
            field.setAccessible(true);
            Thread first = (Thread) field.get(service);
            // startId 2 acts as the second start. The earlier thread must end within the 10 s
            // join, and afterwards the field must hold a different thread that is still alive.
            service.onStartCommand(new Intent(service, LivestreamService.class), 0, 2);
            first.join(10000);
            assertFalse(first.isAlive());
            assertTrue(((Thread) field.get(service)).isAlive());
            LivestreamHost.stopService(service);
        }
    }
}
