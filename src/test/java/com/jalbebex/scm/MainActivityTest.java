package com.jalbebex.scm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsLoadsItsPageAndServesTools() throws Exception {
        MainActivity activity = Launch.start();
        WebView page = (WebView) Launch.webView(activity).getView();
        assertEquals("https://localhost/index.html", shadowOf(page).getLastLoadedUrl());

        Launch.call(activity, "Tools", "getDeviceInfo", "[]");
        // Exactly one result, because call() idles the main looper before returning.
        assertEquals(1, Launch.results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), Launch.results.get(0).getStatus());
        assertEquals("success", Launch.results.get(0).getStrMessage());
    }
}
