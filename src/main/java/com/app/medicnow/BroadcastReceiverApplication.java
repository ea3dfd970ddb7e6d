/*
 * Listens, for the life of the app process, for the app's own "FORWARD_DATA" broadcasts, which
 * MyFcmService sends for data messages, and passes each payload on to the web page. The receiver
 * reads the JSON string from the "dataJson" extra. If MainActivity has a live bridge WebView, it
 * dispatches a window CustomEvent named FORWARD_DATA whose detail.data holds the parsed object.
 * Otherwise the payload is only logged and dropped.
 */
package com.app.medicnow;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public class BroadcastReceiverApplication extends Application {
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BroadcastReceiverApp", "Global broadcast received: " + intent.toString());

            String dataJson = intent.getStringExtra("dataJson");
            Log.d("BroadcastReceiverApp", "Global broadcast payload: " + dataJson);

            // Use MainActivity's WebView to forward data
            if (MainActivity.instance != null && MainActivity.instance.getBridge() != null && MainActivity.instance.getBridge().getWebView() != null) {
                WebView webView = MainActivity.instance.getBridge().getWebView();
                // Pass the payload as a quoted string literal and parse it, so it cannot run as script
                String data = dataJson == null ? "null" : "JSON.parse(" + JSONObject.quote(dataJson) + ")";
                String js = "window.dispatchEvent(new CustomEvent('FORWARD_DATA', { detail: { data: " + data + " } }));";
                // WebView methods must run on its UI thread, so post queues the script there.
                webView.post(() -> webView.evaluateJavascript(js, null));
            } else {
                Log.e("BroadcastReceiverApp", "No active WebView to forward data to.");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Android 13 and later take the export flag on the platform call, and older versions go
        // through the compat helper; either way other apps cannot deliver to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("Register: ", "top");
            registerReceiver(
                pushReceiver,
                new IntentFilter("FORWARD_DATA"),
                Context.RECEIVER_NOT_EXPORTED
            );
        } else {
            Log.d("Register", "bottom");
            ContextCompat.registerReceiver(
                this,
                pushReceiver,
                new IntentFilter("FORWARD_DATA"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            );
        }
    }

    @Override
    public void onTerminate() {
        unregisterReceiver(pushReceiver);
        super.onTerminate();
    }
}
