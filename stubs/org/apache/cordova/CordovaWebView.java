// Stand-in for Cordova 2.x (not served by any registry): the web view that the page runs in.
// It keeps each plug-in result, in order, until the page takes it.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.api.PluginResult;

public class CordovaWebView extends WebView {
    private final ConcurrentLinkedQueue<String> results = new ConcurrentLinkedQueue<String>();

    public CordovaWebView(Context context) {
        super(context);
    }

    public void sendPluginResult(PluginResult result, String callbackId) {
        // Only queues text for takeResult; Cordova delivers the result to the page's JavaScript.
        results.add(callbackId + " " + result.getStatus() + " " + result.getMessage());
    }

    /** The next result as "callbackId OK|ERROR message", or null when none is waiting. */
    public String takeResult() {
        return results.poll();
    }
}
