/*
 * Checks how MyFcmService turns the notification part of an FCM message into a posted
 * notification: title and body, a channel picked by the sound key, the launcher as small icon, a
 * large icon downloaded from the image URL, defaults for missing values, and the permission gate.
 * setUp starts a loopback HTTP server serving the app's launcher PNG, grants POST_NOTIFICATIONS
 * and starts the service; tearDown stops the server. Messages use the gcm.n.* keys with gcm.n.e
 * set to "1", so each carries a notification.
 */
package com.app.medicnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MyFcmServiceTest extends AppTest {

    private HttpServer imageServer;
    private String imageBase;
    private MyFcmService service;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        // The image server: the app's own 48x48 launcher icon, and 404 for any other path.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
        // Port 0 lets the system pick a free port; the real one is read back just below to build
        // imageBase.
        imageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        imageServer.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/icon.png");
            // A length of -1 sends a 404 with no body; closing the stream ends the exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(png);
            }
        });
        imageServer.start();
        imageBase = "http://127.0.0.1:" + imageServer.getAddress().getPort();

        // Granted for every test; the last test revokes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.setupService(MyFcmService.class);
        manager = service.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        imageServer.stop(0);
    }

    /**
     * Returns the one active notification, failing unless there is exactly one and its id is 1001.
     */
    private Notification onlyNotification() {
        StatusBarNotification[] active = manager.getActiveNotifications();
        assertEquals(1, active.length);
        assertEquals(1001, active[0].getId());
        return active[0].getNotification();
    }

    @Test
    public void notificationPayloadIsShown() {
        // gcm.n.sound2 names the channel to use, and gcm.n.image points at the local server.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Call", "gcm.n.body", "Room 4",
            "gcm.n.sound2", "short-tone.wav", "gcm.n.image", imageBase + "/icon.png"));

        Notification notification = onlyNotification();
        assertEquals("Call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Room 4", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel id is the sound value as given.
        assertEquals("short-tone.wav", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("com.app.medicnow:mipmap/ic_launcher",
            service.getResources().getResourceName(notification.getSmallIcon().getResId()));
        // The downloaded PNG is decoded at its 48x48 size; it is read straight after the call, so
        // the download finishes before onMessageReceived returns.
        Bitmap largeIcon = notification.getLargeIcon().getBitmap();
        assertEquals(48, largeIcon.getWidth());
        assertEquals(48, largeIcon.getHeight());

        // The next message replaces the one shown.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Second"));
        // Still one notification with id 1001: each message reuses the fixed id and replaces the
        // previous one.
        assertEquals("Second", onlyNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void missingValuesTakeDefaultsAndDefaultChannel() {
        // Only the marker key: no title, body, sound or image.
        service.onMessageReceived(message("gcm.n.e", "1"));

        Notification notification = onlyNotification();
        assertEquals("Notification", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default_channel", notification.getChannelId());
        // When no sound is given, the default channel is created on demand with this name and high
        // importance.
        assertEquals("High Importance Notifications", manager.getNotificationChannel("default_channel").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("default_channel").getImportance());
    }

    @Test
    public void failedImageDownloadStillShowsWithoutLargeIcon() {
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Call", "gcm.n.image", imageBase + "/missing.png"));

        // A 404 on the image still posts the notification, only without a large icon.
        assertNull(onlyNotification().getLargeIcon());
    }

    @Test
    public void withoutPermissionNothingIsPosted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);

        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Call"));

        // Without the permission nothing is posted, and onMessageReceived returns without
        // throwing.
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
