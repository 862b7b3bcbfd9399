package com.jalbebex.scm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the page's part: starts MainActivity, calls one plugin action as the JavaScript bridge does
 * and prints each result and each script the page receives. Not part of the test run; README:
 * mvn -q test -Dtest=Launch -Dservice=Tools -Daction=getDeviceInfo -Dargs='[]' [-Dwait=ms]
 * The tests start the app and call plugins through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** What the page received, in order: the results of call() and the scripts plugins sent. */
    public static final List<PluginResult> results = new ArrayList<>();
    public static final List<String> scripts = new ArrayList<>();

    /**
     * Starts MainActivity as Android does and takes the page's place at the bridge. The page counts as loaded,
     * so Cordova's load timeout doesn't show its error dialog during a later test; onPageStarted resets the
     * bridge mode, so it runs first.
     */
    public static MainActivity start() throws Exception {
        results.clear();
        scripts.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = (WebView) webView(activity).getView();
        view.getWebViewClient().onPageStarted(view, view.getUrl(), null);
        view.getWebViewClient().onPageFinished(view, view.getUrl());
        NativeToJsMessageQueue queue = field(webView(activity), "nativeToJsMessageQueue");
        queue.addBridgeMode(new NativeToJsMessageQueue.BridgeMode() {
            @Override
            public void onNativeToJsMessageAvailable(NativeToJsMessageQueue q) {
                for (String js; (js = q.popAndEncodeAsJs()) != null; ) {
                    scripts.add(js);
                }
            }
        });
        queue.setBridgeMode(((List<?>) field(queue, "bridgeModes")).size() - 1);
        return activity;
    }

    public static CordovaWebView webView(CordovaActivity activity) throws Exception {
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        return (CordovaWebView) f.get(activity);
    }

    /** Calls service.action(args) on the activity's plugin, as the bridge does, and runs the main looper. */
    public static CallbackContext call(CordovaActivity activity, String service, String action, String args)
            throws Exception {
        CordovaWebView webView = webView(activity);
        CallbackContext callback = new CallbackContext(service + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        if (!webView.getPluginManager().getPlugin(service).execute(action, args, callback)) {
            results.add(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    /** Runs the main looper until the first result with no callback kept, or until ms have passed. */
    public static void await(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (results.stream().anyMatch(r -> !r.getKeepCallback())) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = start();
        call(activity, System.getProperty("service", "Tools"), System.getProperty("action", "getDeviceInfo"),
                System.getProperty("args", "[]"));
        await(Long.getLong("wait", 5000));
        for (PluginResult r : results) {
            System.out.println("result: " + PluginResult.StatusMessages[r.getStatus()] + " " + r.getMessage());
        }
        for (String js : scripts) {
            System.out.println("script: " + js);
        }
    }
}
