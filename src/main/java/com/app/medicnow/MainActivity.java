/*
 * Hosts the Capacitor bridge that runs the web app, and publishes itself in a static field so the
 * Application's broadcast receiver can reach its WebView. onCreate also registers the push
 * notifications plugin and initialises Firebase. It creates four high-importance notification
 * channels with bundled sounds, and it wraps the WebView's chrome client so JavaScript console
 * messages are copied to logcat under JS_LOG. onDestroy clears the static reference, so forwarded
 * data is dropped while no activity is alive.
 */
package com.app.medicnow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.google.firebase.FirebaseApp;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MyFcmService";

    /**
     * Read by BroadcastReceiverApplication, which checks it for null before touching the WebView;
     * it is null before the first onCreate and after the owning activity's onDestroy.
     */
    public static MainActivity instance;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Register the plugin explicitly
        registerPlugin(PushNotificationsPlugin.class);
        // Initialize Firebase
        FirebaseApp.initializeApp(this);
        // Create notification channels
        createNotificationChannels();

        // Subclassing BridgeWebChromeClient keeps the bridge's inherited browser-side handling and
        // only adds the log line for console messages.
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("JS_LOG", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
                // Passing the message on keeps the bridge's own console logging.
                return super.onConsoleMessage(consoleMessage);
            }

        });
    }

    /**
     * Channel IDs are the sound names such as "emergency-tone.wav" because MyFcmService uses a
     * push notification's sound field as its channel ID. A push naming one of these sounds is
     * therefore posted on the matching channel and plays the bundled raw file. Channels need API
     * 26, so older versions skip this.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel1 = new NotificationChannel("emergency-tone.wav", "Emergency Tone", NotificationManager.IMPORTANCE_HIGH);
            Uri soundUri1 = Uri.parse("android.resource://" + getPackageName() + "/raw/emergencytone");

            channel1.setSound(soundUri1, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
            channel1.enableVibration(true);
            channel1.enableLights(true);

            NotificationChannel channel2 = new NotificationChannel("short-tone.wav", "Short Tone", NotificationManager.IMPORTANCE_HIGH);
            Uri soundUri2 = Uri.parse("android.resource://" + getPackageName() + "/raw/shorttone");
            channel2.setSound(soundUri2, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
            channel2.enableVibration(true);
            channel2.enableLights(true);

            NotificationChannel channel3 = new NotificationChannel("warble-tone.wav", "Warble Tone", NotificationManager.IMPORTANCE_HIGH);
            Uri soundUri3 = Uri.parse("android.resource://" + getPackageName() + "/raw/warbletone");
            channel3.setSound(soundUri3, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
            channel3.enableVibration(true);
            channel3.enableLights(true);

            NotificationChannel channel4 = new NotificationChannel("steady-tone.wav", "Steady Tone", NotificationManager.IMPORTANCE_HIGH);
            Uri soundUri4 = Uri.parse("android.resource://" + getPackageName() + "/raw/steadytone");
            channel4.setSound(soundUri4, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
            channel4.enableVibration(true);
            channel4.enableLights(true);

            // Register the channels with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel1);
            notificationManager.createNotificationChannel(channel2);
            notificationManager.createNotificationChannel(channel3);
            notificationManager.createNotificationChannel(channel4);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer MainActivity may already have replaced instance before an older one is
        // destroyed; the identity check stops the old one from clearing it.
        if (instance == this) {
            instance = null;
        }
    }
}
