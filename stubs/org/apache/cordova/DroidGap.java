// Stand-in for Cordova 2.x (not served by any registry): the activity that hosts the web view
// and runs the plug-ins of res/xml/config.xml by their service names.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class DroidGap extends Activity implements CordovaInterface {
    protected CordovaWebView appView;
    private final Map<String, String> pluginClasses = new HashMap<String, String>();
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appView = new CordovaWebView(this);
        setContentView(appView);
        XmlResourceParser xml = getResources().getXml(
                getResources().getIdentifier("config", "xml", getPackageName()));
        try {
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
                    pluginClasses.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/xml/config.xml", e);
        }
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    public CordovaWebView getWebView() {
        return appView;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /** Runs one call as cordova.exec(success, error, service, action, args) does. */
    public void exec(String service, String action, String callbackId, String argsJson) {
        CallbackContext callbackContext = new CallbackContext(callbackId, appView);
        try {
            CordovaPlugin plugin = plugins.get(service);
            if (plugin == null) {
                if (!pluginClasses.containsKey(service)) {
                    throw new ClassNotFoundException(service);
                }
                plugin = (CordovaPlugin) Class.forName(pluginClasses.get(service)).newInstance();
                plugin.initialize(this, appView);
                plugins.put(service, plugin);
            }
            if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "invalid action"));
            }
        } catch (Exception e) {
            // Every failure, an unknown service included, is reported as ERROR with the
            // exception's text. Cordova's plug-in manager uses statuses such as
            // CLASS_NOT_FOUND_EXCEPTION and JSON_EXCEPTION, and INVALID_ACTION for an unrecognised
            // action.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toString()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onPause(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onResume(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
    }
}
