/*
 * Drives MainActivity from outside as a launch, a remote and the page would: each test builds a
 * fresh App, then checks the loaded page and window flags, key events turned into scripts, link
 * handling, and the device and store calls of the NightdeckAndroid bridge. The qualifiers fix the
 * screen at 1280 by 720 pixels, since mdpi makes one dp one pixel.
 */
package com.belretro.nightdeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Launch, remote keys, links, device and the store through the NightdeckAndroid bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class, qualifiers = "w1280dp-h720dp-mdpi")
public class MainActivityTest {

    @Test
    public void launchShowsTheBundledPageFullScreen() {
        App app = new App();
        assertEquals("file:///android_asset/index.html", shadowOf(app.web).getLastLoadedUrl());
        assertTrue(app.web.getSettings().getUserAgentString().endsWith(" NightdeckAndroid/1.0.4"));
        // 1280 / 1920 is 66.67 percent, so expecting 67 means the activity rounds it up rather
        // than truncating to 66.
        assertEquals(67, app.page().initialScale); // 1280-px long side of 1920
        View root = (View) app.web.getParent();
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
        View decor = app.activity.getWindow().getDecorView();
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        // Clearing the flags and then giving focus back checks that the bars are hidden again on
        // every focus gain, not only at launch.
        decor.setSystemUiVisibility(0);
        app.activity.onWindowFocusChanged(true);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }

    @Test
    public void mappedRemoteKeysReachThePageAndOthersDoNot() {
        App app = new App();
        app.clear();
        // The last argument is a repeat count of 2, hence repeat:true in the keydown script; each
        // mapped key becomes a script whose KeyboardEvent returns the number the activity maps it
        // to, 179 for play/pause and 461 for Back.
        assertTrue(app.activity.dispatchKeyEvent(
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2)));
        assertTrue(app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        List<String> keys = app.scripts("KeyboardEvent");
        assertEquals(2, keys.size());
        assertTrue(keys.get(0).contains("KeyboardEvent('keydown',{bubbles:true,cancelable:true,repeat:true})"));
        assertTrue(keys.get(0).contains("return 179"));
        assertTrue(keys.get(1).contains("'keyup'") && keys.get(1).contains("repeat:false"));
        assertTrue(keys.get(1).contains("return 461"));
        // DPAD_LEFT has no mapping, so the count of key scripts stays at 2.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(2, app.scripts("KeyboardEvent").size());
        assertFalse(app.activity.isFinishing()); // Back goes to the page, which decides
    }

    @Test
    public void fileLinksLoadInPlaceAndOthersOpenOutside() {
        App app = new App();
        // false means the WebView loads the asset itself and nothing is started; true for the
        // https link means it was handed off as an ACTION_VIEW intent.
        assertFalse(shadowOf(app.web).getWebViewClient().shouldOverrideUrlLoading(app.web,
                request("file:///android_asset/other.html")));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertTrue(shadowOf(app.web).getWebViewClient().shouldOverrideUrlLoading(app.web,
                request("https://example.org/help")));
        Intent view = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
        // openUrl starts the same kind of view intent, here for a non-web scheme.
        app.call("NightdeckAndroid", "openUrl", "market://details?id=x");
        assertEquals("market://details?id=x", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deviceBridgeTellsIdAndModelAndExits() {
        App app = new App();
        Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("abc123", app.call("NightdeckAndroid", "deviceId"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE,
                app.call("NightdeckAndroid", "model"));
        app.call("NightdeckAndroid", "exit");
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void storeWithoutBackendNeverSellsAnything() throws Exception {
        App app = new App();
        // With no store backend: no store name, nothing owned, not ready, and an empty product
        // object.
        assertEquals("", app.call("NightdeckAndroid", "store"));
        JSONObject state = new JSONObject((String) app.call("NightdeckAndroid", "storeState"));
        assertEquals(0, state.getJSONArray("owned").length());
        assertFalse(state.getBoolean("ready"));
        assertEquals("{}", app.call("NightdeckAndroid", "products"));
        app.clear();
        // Only two nightdeckstore events follow, one per buy, so restore sends none; each buy
        // answers unavailable with nothing owned, and the null SKU comes back as an empty string.
        app.call("NightdeckAndroid", "buy", StoreBase.SKU_LIFE);
        app.call("NightdeckAndroid", "buy", (Object) null);
        app.call("NightdeckAndroid", "restore");
        List<String> events = app.scripts("nightdeckstore");
        assertEquals(2, events.size());
        JSONObject first = detail(events.get(0));
        assertEquals("nightdeck_lifetime", first.getJSONObject("result").getString("sku"));
        assertEquals("unavailable", first.getJSONObject("result").getString("status"));
        assertEquals(0, first.getJSONArray("owned").length());
        assertEquals("", detail(events.get(1)).getJSONObject("result").getString("sku"));
        assertEquals(false, app.call("NightdeckAndroid", "openStorePage"));
    }

    /**
     * For a script ending in {detail:{"a":1}})), the text after "detail:" (7 characters) up to the
     * last "}))" is {"a":1}: the first closing brace belongs to the JSON, the second to the event
     * options.
     */
    private static JSONObject detail(String script) throws Exception {
        String json = script.substring(script.indexOf("detail:") + 7, script.lastIndexOf("}))"));
        return new JSONObject(json);
    }

    /**
     * A bare main-frame GET with a gesture and no headers, enough for shouldOverrideUrlLoading to
     * read the URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
