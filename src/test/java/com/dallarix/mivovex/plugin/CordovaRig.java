/*
 * Boots a Cordova web view inside a Robolectric activity with the plugins listed in plugin.xml,
 * then talks to it through the native bridge a page uses. The constructor performs the page's init
 * prompt to learn the bridge secret. exec sends an action to the MivovexBiometric plugin and
 * decodes the replies queued while it ran. later runs the main looper so asynchronous results get
 * queued, then collects them. Both take the messages off the queue, so each result is seen once.
 */
package com.dallarix.mivovex.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.mivovex.reader.FingerprintReader;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/** Cordova on a Robolectric activity with plugin.xml's plugins, called the way a page calls them. */
final class CordovaRig {

    /**
     * A record, so two results compare equal when status, code and message all match.
     */
    record Result(String status, int code, String message) {
    }

    final CordovaWebViewImpl webView;
    private final AppCompatActivity activity;
    private final ExposedJsApi bridge;
    private final int secret;
    private int callbackId;

    CordovaRig() throws Exception {
        // Clears any connection a previous test left in the static field, so no reader is present
        // until attachReader.
        ShadowReaderUsbManager.reader = null;
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // Read relative to the working directory the tests run from.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
        webView.init(cordova, config.getPluginEntries(), config.getPreferences());
        cordova.onCordovaInit(webView.getPluginManager());
        WebView view = (WebView) webView.getView();
        JsPromptResult answer = new JsPromptResult(result -> { });
        // The answer to this prompt is the secret that every later exec and retrieve must carry.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", answer);
        secret = Integer.parseInt(answer.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** Plugs in the reader, with permission to use it. */
    FingerprintReader attachReader(int productId) {
        UsbDevice device = FingerprintReader.newDevice(productId);
        FingerprintReader reader = new FingerprintReader(device);
        ShadowReaderUsbManager.reader = reader;
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return reader;
    }

    /** cordova.exec: the results that come back at once. */
    List<Result> exec(String action, String args) throws Exception {
        // Pre-incremented, so the first call uses cb1 and no two calls share an id.
        return decode(bridge.exec(secret, "MivovexBiometric", action, "cb" + ++callbackId, args));
    }

    /** Lets the main looper run, then the results that came since. */
    List<Result> later() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return decode(bridge.retrieveJsMessages(secret, false));
    }

    // Frames are "<length> <message>"; a message is S or F, the keep-callback flag, the status,
    // a space, the callback id, a space and the JSON payload.
    private static List<Result> decode(String frames) throws Exception {
        List<Result> results = new ArrayList<>();
        for (int at = 0; frames != null && at < frames.length() && frames.charAt(at) != '*'; ) {
            int space = frames.indexOf(' ', at);
            // For the frame 32 S01 cb1 {"code":0,"message":"x"}, space is 2 and end is 2 + 1 + 32
            // = 35. The message is the 32 characters after the space, and its tail 1 cb1 {...}
            // gives status values()[1], which is OK.
            int end = space + 1 + Integer.parseInt(frames.substring(at, space));
            String message = frames.substring(space + 1, end);
            String[] parts = message.substring(2).split(" ", 3);
            JSONObject payload = new JSONObject(parts[2]);
            // Every payload must be a JSON object with code and message, or JSONException is
            // thrown.
            results.add(new Result(PluginResult.Status.values()[Integer.parseInt(parts[0])].name(),
                    payload.getInt("code"), payload.getString("message")));
            at = end;
        }
        return results;
    }
}
