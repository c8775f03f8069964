/*
 * Replaces Robolectric's WebView shadow where a test names it in @Config, keeping every
 * evaluateJavascript call in order and the scale given to setInitialScale, which stays 0 until
 * set.
 */
package com.belretro.nightdeck;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app evaluates (ShadowWebView keeps the last only) and the scale. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    int initialScale;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Delegates so ShadowWebView's own record of the last script still works.
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void setInitialScale(int scale) {
        initialScale = scale;
    }
}
