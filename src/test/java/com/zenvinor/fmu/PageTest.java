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

import org.json.JSONObject;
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

/**
 * Harness: starts MainActivity as the launcher does and talks to its bridge as the page's
 * JavaScript does, by postMessage on "androidBridge"; answers are the fromNative(...) scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PageTest.RecordingWebView.class, PageTest.NoServiceWorkers.class })
public abstract class PageTest {

    /** Every script the bridge evaluates on the WebView, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The host has no WebView provider, so no ServiceWorkerController either. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    private int nextCallback;

    MainActivity launch(Intent intent) {
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Posts a plugin call as the page does and returns its callback id. */
    String post(String plugin, String method, String options) {
        String id = String.valueOf(++nextCallback);
        WebView webView = activity.getBridge().getWebView();
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        ((com.getcapacitor.MessageHandler) bridge).postMessage(String.format(
            "{\"callbackId\":\"%s\",\"pluginId\":\"%s\",\"methodName\":\"%s\",\"options\":%s}", id, plugin, method, options));
        return id;
    }

    /** Every answer the page has got for a callback id so far, after the main looper idles. */
    List<JSONObject> answers(String id) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> found = new ArrayList<>();
        for (String s : new ArrayList<>(RecordingWebView.scripts)) {
            JSONObject o = new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
            if (id.equals(o.getString("callbackId"))) found.add(o);
        }
        return found;
    }

    /** Waits for the first answer to a call, as the page's promise does. */
    JSONObject await(String id) throws Exception {
        for (int i = 0; i < 1000; i++) {
            List<JSONObject> a = answers(id);
            if (!a.isEmpty()) return a.get(0);
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to call " + id);
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return await(post(plugin, method, options));
    }
}
