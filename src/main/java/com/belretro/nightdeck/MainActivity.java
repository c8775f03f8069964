/*
 * Hosts the bundled HTML UI in a full-screen WebView and wires it to native code in both
 * directions. The page calls in through two JavaScript interfaces: one for device info, exit,
 * external links and store actions, and one for the native player. Player events and store
 * snapshots flow back by evaluating JavaScript on the UI thread. Mapped remote-control keys are
 * turned into KeyboardEvents with legacy keyCodes and dispatched into the page. Lifecycle
 * callbacks are forwarded to the WebView, player, store and updater, and onDestroy nulls web so
 * late callbacks become no-ops.
 */
package com.belretro.nightdeck;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/** Full-screen WebView container for the bundled Nightdeck UI. */
public class MainActivity extends Activity {

    /**
     * Set to null in onDestroy; both event callbacks check this so no JavaScript is evaluated on a
     * destroyed WebView.
     */
    private WebView web;
    /**
     * Nulled right after release in onDestroy; onStart and onStop check it before forwarding.
     */
    private NativePlayer nativePlayer;
    private StoreBase store;
    /**
     * May be null, which onResume and onDestroy both guard against.
     */
    private AppUpdate update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen window, keep screen awake.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);


        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // let <video> autoplay
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Fit the page's fixed 1920-wide layout to the display.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        // Real metrics give the whole display including areas under system bars, and the longer
        // side is the landscape width whatever the current rotation.
        int longPx = Math.max(dm.widthPixels, dm.heightPixels);
        // Scale from the long side so the mapping does not depend on the current orientation.
        int scale = Math.max(1, Math.round(100f * longPx / 1920f));
        // Initial scale is a percentage: 1920 px gives 100, 3840 gives 200, 1280 gives
        // round(66.67) = 67; the max with 1 keeps it from reaching 0.
        web.setInitialScale(scale);
        // Tag the UA so the page can identify Android installs.
        s.setUserAgentString(s.getUserAgentString() + " NightdeckAndroid/" + BuildConfigVersion.name(this));

        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK); // black backdrop
        // Every public @JavascriptInterface method of Bridge becomes callable from the page as
        // window.NightdeckAndroid.
        web.addJavascriptInterface(new Bridge(), "NightdeckAndroid");
        // Native player; its events are delivered to window.__ndPlayer.
        nativePlayer = new NativePlayer(this, root, root, s.getUserAgentString(),
                json -> runOnUiThread(() -> {
                    if (web == null) return; // Activity already destroyed.
                    // JSON allows raw U+2028/U+2029 but older JS string literals don't → escape them.
                    String safe = json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                    // The && guard makes this a no-op until the page defines window.__ndPlayer;
                    // the JSON text is spliced in as an object literal argument, so the handler
                    // receives a parsed object.
                    web.evaluateJavascript("window.__ndPlayer&&window.__ndPlayer(" + safe + ")", null);
                }));
        // Api is an inner class of the player, so this instance calls into that same player; the
        // page reaches it as window.NightdeckPlayer.
        web.addJavascriptInterface(nativePlayer.new Api(), "NightdeckPlayer");
        update = AppUpdate.attach(this, web);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // App assets load in-place; anything else opens externally.
                if ("file".equals(u.getScheme())) return false;
                openExternal(u.toString());
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Transparent 1x1 default video poster.
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Replaces the platform's default poster graphic shown before a video's first
                // frame.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        });

        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Called after setContentView so the flags apply to the decor view that now holds the
        // content.
        hideSystemBars();
        web.loadUrl("file:///android_asset/index.html");
        // Focus on the WebView lets keys that webKeyCode leaves unmapped, such as D-pad arrows,
        // reach the page through normal dispatch.
        web.requestFocus();

        // Store events are dispatched on the main thread, same as the native-player callback above.
        store = new StoreImpl(this, json -> runOnUiThread(() -> {
            if (web == null) return;
            String safe = json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            // Listeners read the snapshot from event.detail as an already-parsed object, because
            // the JSON is inlined as a literal.
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('nightdeckstore',{detail:" + safe + "}))", null);
        }));
        // StoreImpl does not override start, so this runs StoreBase's empty default.
        store.start();
    }

    // Immersive sticky full screen; re-applied when the window regains focus.
    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    /** Forward mapped Android keys to the page as web KeyboardEvents. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only keys listed in webKeyCode are intercepted; a result of 0 leaves the event to the
        // normal Activity and view dispatch.
        int code = webKeyCode(event.getKeyCode());
        if (code == 0) return super.dispatchKeyEvent(event);
        // Mapped keys are consumed for every action, but only down and up send an event; a held
        // key sets repeat once getRepeatCount is above 0.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            sendKey("keydown", code, event.getRepeatCount() > 0);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            sendKey("keyup", code, false);
        }
        return true;
    }

    private void sendKey(final String type, final int code, boolean repeat) {
        // The KeyboardEvent constructor cannot set keyCode or which, so getters are defined on the
        // instance for pages that read those legacy fields; the event goes to the focused element,
        // or body if none.
        String js = "(function(){var e=new KeyboardEvent('" + type + "',{bubbles:true,cancelable:true,repeat:"
                + repeat + "});"
                + "Object.defineProperty(e,'keyCode',{get:function(){return " + code + "}});"
                + "Object.defineProperty(e,'which',{get:function(){return " + code + "}});"
                + "(document.activeElement||document.body).dispatchEvent(e);})()";
        web.evaluateJavascript(js, null);
    }

    private void openExternal(String url) {
        try {
            // Any failure, such as no app handling the URI, is caught and dropped, so the call
            // then does nothing; NEW_TASK starts the handler in its own task.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        hideSystemBars();
        // store is created in onCreate before the first onResume, so it is not null here.
        store.resume();
        if (update != null) update.resume();
    }

    @Override protected void onStart() { super.onStart(); if (nativePlayer != null) nativePlayer.onStart(); }
    @Override protected void onStop()  { super.onStop();  if (nativePlayer != null) nativePlayer.onStop(); }


    @Override
    protected void onDestroy() {
        // The player is released before the WebView is destroyed, and web is nulled last so any
        // event callback still queued on the UI thread hits its null check.
        if (nativePlayer != null) {
            nativePlayer.release();
            nativePlayer = null;
        }
        if (update != null) update.destroy();
        store.destroy();
        web.destroy();
        web = null;
        super.onDestroy();
    }

    /** JS bridge exposed as window.NightdeckAndroid. */
    private class Bridge {
        @JavascriptInterface
        public String deviceId() {
            // Returns the empty string instead of null when the system gives no ID.
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        }

        @JavascriptInterface
        public String model() {
            // Built as manufacturer, a space, model, then " · Android " and the release string.
            return Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE;
        }

        @JavascriptInterface
        public void exit() {
            // Interface methods run on a WebView background thread, so Activity calls like finish
            // are posted to the UI thread; the store getters below call in directly and rely on
            // StoreBase's synchronized snapshot methods.
            runOnUiThread(() -> finish());
        }

        @JavascriptInterface
        public void openUrl(final String url) {
            runOnUiThread(() -> openExternal(url));
        }

        /** Name of the store backing the subscription. */
        @JavascriptInterface
        public String store() { return store.name(); }

        /** JSON {store,ready,checked,products:{sku:{price}},owned:[skus],pending:[skus],error,result?}. */
        @JavascriptInterface
        public String storeState() { return store.snapshot(); }

        /** Store price map only — {sku:{price}}. */
        @JavascriptInterface
        public String products() { return store.productsJson(); }

        /** Launch checkout for an SKU; fire-and-forget, outcome via the nightdeckstore event. */
        @JavascriptInterface
        public void buy(String sku) { store.buy(sku); }

        /** Re-query ownership. */
        @JavascriptInterface
        public void restore() { runOnUiThread(() -> store.refresh()); }

        /** "Manage" — open this device's store subscription page. */
        @JavascriptInterface
        public boolean openStorePage() { return store.openStorePage(); }
    }

    /** Android KeyEvent -> JS KeyboardEvent.keyCode (TV remote key codes); 0 = not handled. */
    private static int webKeyCode(int a) {
        switch (a) {
            // Keys not listed return 0 and are not intercepted; MENU and INFO both map to 457, so
            // the page cannot tell them apart.
            case KeyEvent.KEYCODE_BACK:               return 461;
            case KeyEvent.KEYCODE_MENU:               return 457;
            case KeyEvent.KEYCODE_GUIDE:              return 458;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:   return 179;
            case KeyEvent.KEYCODE_MEDIA_STOP:         return 413;
            case KeyEvent.KEYCODE_MEDIA_REWIND:       return 412;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return 417;
            case KeyEvent.KEYCODE_MEDIA_PLAY:         return 415;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:        return 19;
            case KeyEvent.KEYCODE_INFO:               return 457;
            case KeyEvent.KEYCODE_CHANNEL_UP:         return 427;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:       return 428;
            case KeyEvent.KEYCODE_PROG_RED:           return 403;
            case KeyEvent.KEYCODE_PROG_GREEN:         return 404;
            case KeyEvent.KEYCODE_PROG_YELLOW:        return 405;
            case KeyEvent.KEYCODE_PROG_BLUE:          return 406;
            default: return 0;
        }
    }
}
