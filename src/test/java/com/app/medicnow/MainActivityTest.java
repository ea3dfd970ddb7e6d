/*
 * Checks the start-up wiring of the application and MainActivity under Robolectric, then the
 * WebChromeClient that the bridge's WebView uses. The first test covers the application class and
 * its FORWARD_DATA receiver, the page the bridge loads, the PushNotifications plugin, Firebase
 * initialisation and four sound channels. The other two call the chrome client directly: one feeds
 * it a console message and reads the log, the other opens a file chooser and returns a picked Uri
 * through the activity result. Each test builds its own activity with setup(), which runs the
 * lifecycle through resume.
 */
package com.app.medicnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void launchStartsBridgePluginFirebaseAndChannels() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BroadcastReceiverApplication);
        // The receiver is registered by the application itself, before any activity starts.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
            .anyMatch(receiver -> receiver.intentFilter.hasAction("FORWARD_DATA")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The activity keeps itself in a static field, which the forwarding of FCM data relies on.
        assertSame(activity, MainActivity.instance);
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
        assertNotNull(FirebaseApp.getInstance());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Each channel id is a sound file name, paired with the raw resource the channel plays:
        // e.g. "short-tone.wav" pairs with raw/shorttone, the name with its hyphen and ".wav"
        // dropped.
        String[][] channels = {
            {"emergency-tone.wav", "emergencytone"}, {"short-tone.wav", "shorttone"},
            {"warble-tone.wav", "warbletone"}, {"steady-tone.wav", "steadytone"}};
        for (String[] idAndSound : channels) {
            NotificationChannel channel = manager.getNotificationChannel(idAndSound[0]);
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            // The sound URI is built from the package name and the raw resource name, not a
            // resource id.
            assertEquals("android.resource://com.app.medicnow/raw/" + idAndSound[1], channel.getSound().toString());
            // Every channel must vibrate and show lights as well as ring at high importance.
            assertTrue(channel.shouldVibrate() && channel.shouldShowLights());
        }
    }

    @Test
    public void webConsoleMessagesAreLogged() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();

        shadowOf(webView).getWebChromeClient().onConsoleMessage(
            new ConsoleMessage("ready", "https://localhost/app.js", 12, ConsoleMessage.MessageLevel.LOG));

        // The log line is message, " -- From line ", line number, " of ", source, under the JS_LOG
        // tag.
        assertEquals("ready -- From line 12 of https://localhost/app.js", ShadowLog.getLogsForTag("JS_LOG").get(0).msg);
    }

    @Test
    public void fileInputOpensThePickerAndReturnsTheChoice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        List<Uri> chosen = new ArrayList<>();
        // A minimal stub of the chooser parameters; createIntent gives the GET_CONTENT intent the
        // client is expected to launch.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        // True means the client takes over the request; the callback keeps only the first Uri it
        // receives.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen.add(uris[0]), params));
        // The picker is started for a result, so the choice comes back through the activity's
        // result handling.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri photo = Uri.parse("content://media/photo/1");
        Intent result = new Intent();
        // The Uri is set as ClipData rather than as the intent's data, so the result is read from
        // the clip.
        result.setClipData(ClipData.newRawUri(null, photo));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        // The callback receives exactly the one chosen Uri.
        assertEquals(List.of(photo), chosen);
    }
}
