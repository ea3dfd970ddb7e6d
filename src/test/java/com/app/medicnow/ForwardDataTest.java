/*
 * Checks that a data message carrying a "type" key goes from MyFcmService out as a FORWARD_DATA
 * broadcast holding the data as JSON, and from there into the live MainActivity's WebView as a
 * dispatched CustomEvent. setUp fetches the application and starts a fresh service for each test.
 * launch builds an activity whose bridge WebView records, through its shadow, the last script it
 * evaluated. Each test idles the main looper after a message so work posted to the main thread
 * runs before the assertions read the broadcast list, the WebView or the log.
 */
package com.app.medicnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class ForwardDataTest extends AppTest {

    /**
     * The fixed script around the payload: the payload is the argument to JSON.parse, so the page
     * gets the parsed object as event.detail.data.
     */
    private static final String PREFIX = "window.dispatchEvent(new CustomEvent('FORWARD_DATA', { detail: { data: JSON.parse(";
    private static final String SUFFIX = ") } }));";

    private Application app;
    private MyFcmService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MyFcmService.class);
    }

    /**
     * setup() drives the activity through create, start and resume, so the Capacitor bridge and
     * its WebView exist and the activity is the current one.
     */
    private WebView launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
    }

    @Test
    public void dataPayloadReachesTheWebPage() throws Exception {
        WebView webView = launch();

        // The note holds double quotes and a closing script tag, so escaping is tested both inside
        // the JSON and inside the JavaScript string.
        service.onMessageReceived(message("type", "alert", "note", "say \"hi\" </script><script>x()"));
        ShadowLooper.idleMainLooper();

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("FORWARD_DATA", broadcasts.get(0).getAction());
        // The broadcast is addressed to the app's own package rather than sent to any receiver.
        assertEquals("com.app.medicnow", broadcasts.get(0).getPackage());
        String dataJson = broadcasts.get(0).getStringExtra("dataJson");
        JSONObject data = new JSONObject(dataJson);
        // Exactly the two data pairs make up the JSON; nothing else is added.
        assertEquals(2, data.length());
        assertEquals("alert", data.getString("type"));
        assertEquals("say \"hi\" </script><script>x()", data.getString("note"));

        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertEquals(PREFIX, js.substring(0, PREFIX.length()));
        assertEquals(SUFFIX, js.substring(js.length() - SUFFIX.length()));
        // The payload stands in the script only as one string literal holding the JSON.
        String literal = js.substring(PREFIX.length(), js.length() - SUFFIX.length());
        // Wrapping the literal in brackets and parsing it as a JSON array decodes it as one
        // string; equality with dataJson proves the script carries the broadcast JSON exactly,
        // just quoted.
        assertEquals(dataJson, new JSONArray("[" + literal + "]").getString(0));
        // The closing tag must not appear verbatim anywhere in the script.
        assertEquals(-1, literal.indexOf("</script>"));
    }

    @Test
    public void onlyPayloadsWithTypeAreForwardedBesideTheNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // No "type" key, so no broadcast; the count below is cumulative and stays at one only if
        // this message added none.
        service.onMessageReceived(message("id", "7"));
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());

        // With gcm.n.e set, the message also carries a notification; it is both forwarded and
        // shown.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Call", "type", "alert"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(1, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void withoutLiveActivityNothingIsEvaluatedUntilANewOneStarts() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        WebView oldWebView = first.get().getBridge().getWebView();
        // Destroying the only activity must clear the static instance the forwarding looks up.
        first.pause().stop().destroy();
        assertNull(MainActivity.instance);

        service.onMessageReceived(message("type", "alert"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(oldWebView).getLastEvaluatedJavascript());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BroadcastReceiverApp");
        // With no live activity the forward is dropped and logged, not queued for a later WebView.
        assertEquals("No active WebView to forward data to.", logs.get(logs.size() - 1).msg);

        WebView webView = launch();
        service.onMessageReceived(message("type", "alert"));
        ShadowLooper.idleMainLooper();
        // The expected literal for {"type":"alert"} is the JSON in double quotes with each inner
        // quote escaped by a backslash.
        assertEquals(PREFIX + "\"{\\\"type\\\":\\\"alert\\\"}\"" + SUFFIX, shadowOf(webView).getLastEvaluatedJavascript());
    }
}
