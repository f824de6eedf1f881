/*
 * Base for Robolectric tests that run MainActivity and call its Capacitor plugins. post() feeds
 * the JSON message the page would send through androidBridge, and RecordingWebView records every
 * script the bridge evaluates. answers() idles the main looper and picks out the recorded scripts
 * for one callback id. Callback ids count up within a test, and launch clears the recorded
 * scripts, so ids and answers belong to the current activity.
 */
package com.zenvinor.fmu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity and calls its plugins as the page does: postMessage in, fromNative(...) out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PageTest.RecordingWebView.class, PageTest.NoServiceWorkers.class })
public abstract class PageTest {

    // Records scripts instead of running them, so the callback is never invoked.
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every WebView and cleared only in launch.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    /** The host has no WebView provider, so no ServiceWorkerController either. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // Hands back a controller whose settings are null and whose client setter does
            // nothing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    // JUnit makes a new instance per test, so callback ids restart at 1 in each test.
    private int calls;

    void launch(Intent intent) {
        RecordingWebView.scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        // Reports a current WebView package, version 130.0, before the activity is set up.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Posts a call and returns its callback id; calls run one after another. */
    String post(String plugin, String method, String options) {
        String id = String.valueOf(++calls);
        // The JavaScript interface that Capacitor registers under the name androidBridge.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** What fromNative(...) brought the page for a callback id so far. */
    List<String> answers(String id) {
        // Runs posted main-thread work, so the answers it sends are recorded before the search.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        // A copy is iterated, so scripts added during the loop cannot break it.
        for (String s : new ArrayList<>(RecordingWebView.scripts)) {
            if (s.contains("\"callbackId\":\"" + id + "\"")) found.add(s);
        }
        return found;
    }

    String listen(String plugin, String event) {
        // The listener's callback id also receives every later event for it.
        return post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    String await(String id) throws Exception {
        // Polls up to 1000 × 10 ms = 10 s; with no answer by then, get(0) throws. Only the first
        // answer is returned.
        for (int i = 0; i < 1000 && answers(id).isEmpty(); i++) Thread.sleep(10);
        return answers(id).get(0);
    }

    String call(String plugin, String method, String options) throws Exception {
        return await(post(plugin, method, options));
    }
}
