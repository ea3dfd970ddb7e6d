/*
 * Receives Firebase Cloud Messaging pushes and handles the two parts of a message independently,
 * so one message can do both. A notification part becomes a system notification through
 * showNotification. Its sound field is used as the channel ID, and its image URL, if any, is
 * downloaded by getBitmapFromUrl for the large icon. A data part with a "type" key is serialised
 * to JSON and sent as a package-limited FORWARD_DATA broadcast, which BroadcastReceiverApplication
 * relays to the web page.
 */
package com.app.medicnow;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFcmService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmService";
    /**
     * Every notification uses this one ID, so each new one replaces any previous one still
     * showing.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Handle the message here
        if (message.getNotification() != null) {
            Log.d(TAG, "FCM Message: " + message.toString());

            String title = message.getNotification().getTitle();
            String body = message.getNotification().getBody();
            String image = message.getNotification().getImageUrl() != null ? message.getNotification().getImageUrl().toString() : "";
            // The sound name doubles as the channel ID: "short-tone.wav" selects MainActivity's
            // Short Tone channel, and a missing sound falls back to "default_channel".
            String channelId = message.getNotification().getSound();

            if (channelId == null || channelId.isEmpty()) {
                channelId = "default_channel";
            }
            showNotification(title, body, channelId, image);
        }
        if (!message.getData().isEmpty()) {
            Map<String, String> data = message.getData();
            Log.d(TAG, "FCM Data Message: " + data.toString());
            String type = data.get("type");

            // Data without a "type" entry is logged but not forwarded. The whole map is sent, with
            // values as strings: {type=call, id=7} becomes {"type":"call","id":"7"}.
            if (type != null) {
                String jsonData = new Gson().toJson(data);
                Intent intent = new Intent("FORWARD_DATA");
                intent.putExtra("dataJson", jsonData);
                // Limiting delivery to this package matches the receiver being registered as not
                // exported.
                intent.setPackage(getPackageName());
                Log.d(TAG, "Sending Broadcast for Intent FORWARD_DATA");
                sendBroadcast(intent);
            }
        }
    }

    private void showNotification(String title, String body, String channelId, String imageUrl) {
        if (title == null) title = "Notification";
        if (body == null) body = "";
        Log.d(TAG, "Showing: " + title + " : " +  body +  " : " + channelId +  " : " + imageUrl);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher) // Notification icon
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true);

        // Load and set the large icon (image)
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The download runs synchronously before posting; FCM calls onMessageReceived off the
            // main thread, so the wait delays only this notification.
            Bitmap bitmap = getBitmapFromUrl(imageUrl);
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // For Android 8.0+ you should set a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "High Importance Notifications";
            String description = "Channel for urgent notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // For an existing ID the system keeps the earlier sound and importance, so the tone
            // channels from MainActivity keep their tones; whichever call creates an ID first
            // fixes them.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        // Check for notifications permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without the Android 13 runtime grant the method returns before notify, after any
            // image download has already run.
            if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Notification permission is not granted; do not show notification
                Log.e(TAG, "POST_NOTIFICATIONS permission not granted - skipping notification.");
                return;
            }
        }

        // If permission granted (or not needed for older Android), show notification
        Log.d(TAG, "About to show notification...");
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Returns null when the URL is malformed, connecting or reading fails or times out, or the
     * bytes are not a decodable image; the caller then posts without a large icon.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error getting bitmap from URL: " + imageUrl, e);
        }
        return bitmap;
    }
}
