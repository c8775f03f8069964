/*
 * Starts MainActivity under Robolectric and gives tests a handle on its WebView. Bridge calls go
 * through the JavaScript interfaces the activity registered, and what the page received is read
 * back from the scripts RecordingWebView keeps. Because the app also works on other threads, await
 * and run alternate fake looper time with short real sleeps.
 */
package com.belretro.nightdeck;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** MainActivity as Android starts it, with the bridges it registered and what the page got. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    App() {
        // setup() runs create, start, resume and visible, so the WebView is attached and the
        // bridges are registered before the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree; gives the first WebView found, or null when there is
     * none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    RecordingWebView page() {
        // Works only because the test classes configure RecordingWebView as the WebView shadow.
        return Shadow.extract(web);
    }

    /** Calls a public method of a registered bridge as the page does. */
    Object call(String bridge, String method, Object... args) {
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        // The first public method with a matching name and argument count wins, so same-count
        // overloads are split only by getMethods order; a lone null argument must be passed as
        // (Object) null.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    // Needed when the bridge's class itself is not public, since invoking even its
                    // public methods fails otherwise.
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + bridge + "." + method);
    }

    /** Scripts evaluated so far that contain the text; the list is cleared by {@link #clear}. */
    List<String> scripts(String containing) {
        List<String> out = new ArrayList<>();
        for (String s : page().scripts) if (s.contains(containing)) out.add(s);
        return out;
    }

    /** The JSON argument of each call to the page's window.NAME(...) so far. */
    List<JSONObject> messages(String name) {
        String call = "window." + name + "(";
        List<JSONObject> out = new ArrayList<>();
        for (String s : scripts(call)) {
            try {
                // Takes the text between "window.NAME(" and the final character, so
                // window.__ndPlayer({"e":"play"}) yields {"e":"play"}; any text after the closing
                // parenthesis breaks the parse.
                out.add(new JSONObject(s.substring(s.indexOf(call) + call.length(), s.length() - 1)));
            } catch (JSONException e) {
                throw new AssertionError(s, e);
            }
        }
        return out;
    }

    void clear() {
        page().scripts.clear();
    }

    /** Runs the main looper in small steps until the condition holds, at most the time given. */
    void await(BooleanSupplier condition, long seconds) {
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out; page got " + page().scripts);
            step();
        }
    }

    /** Runs the main looper and the other threads for about the time given. */
    void run(long millis) {
        long end = System.nanoTime() + Duration.ofMillis(millis).toNanos();
        while (System.nanoTime() < end) step();
    }

    private void step() {
        // Advances the main looper's fake clock by 20 ms, then sleeps 5 ms of real time so server,
        // player and download threads can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
