/*
 * Plays media from a local MediaServer through the NightdeckPlayer bridge and checks the JSON
 * messages sent to the page's window.__ndPlayer. Each test loads with its own session number,
 * which every message echoes in "s", polls the recorded scripts for events, and where messages
 * tell too little reads the ExoPlayer by reflection from the activity's nativePlayer field. Every
 * test gets a fresh server and activity, released afterwards.
 */
package com.belretro.nightdeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Native playback through the NightdeckPlayer bridge that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PlayerTest {
    private MediaServer media;
    private App app;

    @Before
    public void start() throws Exception {
        media = new MediaServer();
        app = new App();
        // Launch scripts are dropped so the message list holds only what the test causes.
        app.clear();
    }

    @After
    public void stop() {
        // Skipped when the test has already destroyed the activity itself.
        if (!app.activity.isDestroyed()) app.controller.pause().stop().destroy();
        media.close();
    }

    private List<JSONObject> messages() {
        return app.messages("__ndPlayer");
    }

    /**
     * The latest message of that kind, or null if none has come yet.
     */
    private JSONObject last(String event) {
        JSONObject found = null;
        for (JSONObject m : messages()) if (m.optString("e").equals(event)) found = m;
        return found;
    }

    private void awaitEvent(String event) {
        app.await(() -> last(event) != null, 20);
    }

    private Object player(String member) throws Exception {
        return field(field(app.activity, "nativePlayer"), member);
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private void load(String path, int session) {
        // Only the URL and the session vary between tests; the session returns as "s" in every
        // message.
        assertEquals(true, app.call("NightdeckPlayer", "load", media.url(path), 0.0, false, "", session));
    }

    @Test
    public void playsServedMediaToTheEnd() throws Exception {
        load("/tone.wav", 7);
        awaitEvent("playing");
        JSONObject state = new JSONObject((String) app.call("NightdeckPlayer", "getState"));
        assertEquals(7, state.getInt("s"));
        assertEquals(2000, state.getLong("dur"));
        awaitEvent("ended");
        List<String> seen = new ArrayList<>();
        for (JSONObject m : messages()) {
            assertEquals(7, m.getInt("s"));
            if (!seen.contains(m.getString("e"))) seen.add(m.getString("e"));
        }
        // Repeats are folded, so only that each kind arrived is checked, not order or count.
        for (String e : new String[]{"loadstart", "tracks", "meta", "play", "playing", "time", "ended"}) {
            assertTrue(e + " in " + seen, seen.contains(e));
        }
        assertEquals(2000, last("time").getLong("pos"));
        assertEquals(1, last("tracks").getJSONArray("audio").length());
        // The player's request carries the WebView's User-Agent suffix.
        assertTrue(media.userAgents.get(0).endsWith(" NightdeckAndroid/1.0.4"));
        assertEquals(1, app.call("NightdeckPlayer", "version"));

        app.clear();
        // No host, a space, a file URL or an empty string are refused at once, and a second of
        // running shows no message for any.
        for (String bad : new String[]{"", "file:///sdcard/a.wav", "http://", "http://h/a b"}) {
            assertEquals(false, app.call("NightdeckPlayer", "load", bad, 0.0, false, "", 8));
        }
        app.run(1000);
        assertTrue(messages().isEmpty());
    }

    @Test
    public void controlsPauseResumeSeekMuteAndStop() throws Exception {
        load("/tone.wav", 3);
        awaitEvent("playing");
        app.call("NightdeckPlayer", "pause");
        awaitEvent("pause");
        assertFalse(new JSONObject((String) app.call("NightdeckPlayer", "getState")).getBoolean("playing"));
        app.clear();
        // The next time report shows 1500, so seek takes milliseconds.
        app.call("NightdeckPlayer", "seek", 1500.0);
        awaitEvent("time");
        assertEquals(1500, last("time").getLong("pos"));
        app.call("NightdeckPlayer", "setMuted", true);
        app.call("NightdeckPlayer", "play");
        awaitEvent("play");
        ExoPlayer player = (ExoPlayer) player("player");
        assertEquals(0f, player.getVolume(), 0f);
        assertTrue(player.getPlayWhenReady());
        // The first second lets messages already on their way land before clear; the next three
        // must stay silent, showing stop ended the time reports.
        app.call("NightdeckPlayer", "stop");
        app.run(1000);
        app.clear();
        app.run(3000);
        assertTrue(messages().isEmpty());
        assertEquals("{\"state\":\"idle\"}", app.call("NightdeckPlayer", "getState"));
    }

    @Test
    public void videoBoxFollowsTheRectangleAndHidesAtZeroArea() throws Exception {
        load("/tone.wav", 2);
        awaitEvent("playing");
        // Left, top, width and height as fractions of the WebView's parent; for a 1280-px-wide
        // root the left margin is round(1280 * 0.25) = 320.
        app.call("NightdeckPlayer", "setRect", 0.25, 0.5, 0.5, 0.25);
        app.run(100);
        View root = (View) app.web.getParent();
        // The box is the root's first child, so it is drawn beneath the WebView.
        View box = ((ViewGroup) root).getChildAt(0);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertTrue(root.getWidth() > 0);
        assertEquals(Math.round(root.getWidth() * 0.25f), p.leftMargin);
        assertEquals(Math.round(root.getHeight() * 0.5f), p.topMargin);
        assertEquals(Math.round(root.getWidth() * 0.5f), p.width);
        assertEquals(Math.round(root.getHeight() * 0.25f), p.height);
        assertEquals(View.VISIBLE, box.getVisibility());
        app.call("NightdeckPlayer", "setRect", 0.0, 0.0, 1.0, 0.0);
        app.run(100);
        // A zero height hides the box as INVISIBLE, keeping its layout params.
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    @Test
    public void trackIdsSelectFromTheLastTracksMessage() throws Exception {
        load("/tone.wav", 4);
        awaitEvent("tracks");
        // Track ids index the arrays of the latest tracks message; 0 is the tone's only audio
        // track.
        assertEquals(0, last("tracks").getJSONArray("audio").getJSONObject(0).getInt("id"));
        app.call("NightdeckPlayer", "setAudioTrack", 0);
        // -1 disables the text type, while the audio choice becomes the single override.
        app.call("NightdeckPlayer", "setTextTrack", -1);
        app.run(100);
        TrackSelectionParameters params = ((ExoPlayer) player("player")).getTrackSelectionParameters();
        assertTrue(params.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertEquals(1, params.overrides.size());
        assertEquals(C.TRACK_TYPE_AUDIO, params.overrides.keySet().iterator().next().type);
    }

    @Test
    public void errorsAreCategorisedAndUnreadableMediaIsRetriedAsHls() throws Exception {
        load("/missing.wav", 5);
        awaitEvent("error");
        // A 404 is reported as a network error with the status in "http".
        assertEquals("network", last("error").getString("cat"));
        assertEquals(404, last("error").getInt("http"));
        app.clear();
        // The junk body fails as progressive media and once more as HLS; that last failure is
        // reported, a malformed manifest categorised as media, still under session 6.
        load("/junk.bin", 6);
        awaitEvent("error");
        int starts = 0;
        for (JSONObject m : messages()) if (m.getString("e").equals("loadstart")) starts++;
        assertEquals(2, starts); // the progressive try, then the one HLS retry
        assertEquals(6, last("error").getInt("s"));
        assertEquals("media", last("error").getString("cat"));
        assertEquals(PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED, last("error").getInt("code"));
    }

    @Test
    public void backgroundPausesAndReturnResumesThenDestroyReleases() throws Exception {
        load("/tone.wav", 9);
        awaitEvent("playing");
        ExoPlayer player = (ExoPlayer) player("player");
        app.clear();
        // Background pauses and sends pause without play; returning resumes and sends play.
        app.controller.pause().stop();
        assertFalse(player.getPlayWhenReady());
        assertTrue(last("pause") != null && last("play") == null);
        app.controller.start().resume();
        assertTrue(player.getPlayWhenReady());
        assertTrue(last("play") != null);
        // Kept before destroy so the test can wait for the playback thread to end once the player
        // is released.
        Thread playback = player.getPlaybackLooper().getThread();
        app.controller.pause().stop().destroy();
        app.await(() -> !playback.isAlive(), 10);
    }
}
