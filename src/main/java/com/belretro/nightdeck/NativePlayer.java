/*
 * Plays video with ExoPlayer on a SurfaceView inside a positioned box, under the control of a
 * WebView's JavaScript. Api methods run on the JavaScript bridge thread: they check their
 * arguments, then post the work to the main Handler, which owns every session field. load records
 * the session and calls start, which creates the player if needed and prepares a media source.
 * Listener callbacks and the self-rescheduling ticker then report back as JSON through Sink, each
 * message tagged with the session id. Playback errors can lead to a live-edge restart, a one-time
 * restart without audio passthrough, or a one-time retry as HLS before an error is reported.
 */
package com.belretro.nightdeck;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native playback: ExoPlayer drawing into a SurfaceView placed under the WebView. Compressed
 * audio (e.g. E-AC-3 JOC) is passed through unless an audio track error forced decoding.
 *
 * Protocol: every method of {@link Api} mirrors one JavaScript call; every listener answer is
 * pushed to JavaScript via {@code Sink.send}, tagged with the session id given on load.
 */
final class NativePlayer {

    /** Protocol version reported by {@code Api.version()}. */
    static final int API_VERSION = 1;

    /** Receives the JSON messages for JavaScript. */
    interface Sink {
        /**
         * Receives one serialized object per message; base() builds each one with "e" for the
         * event type and "s" for the session id.
         */
        void send(String json);
    }

    /** Longest URL accepted by {@link #safeUrl}. */
    private static final int MAX_URL = 8192;

    /**
     * Context for the player, the renderers and the views created in the constructor.
     */
    private final Activity activity;
    private final Sink sink;

    private final FrameLayout box;      // positioned container for the video
    private final SurfaceView surface;
    private final View root;            // decor root — layout-change source for repositioning
    private final String userAgent;     // sent with every media request

    final class Api {
        @JavascriptInterface
        public boolean load(String url, double startMs, boolean live, String type, int session) {
            // Only this check returns a synchronous false to JavaScript; a URL that passes is then
            // loaded asynchronously, and failures after that arrive as "error" messages.
            if (!safeUrl(url)) return false;
            // The start position is cleaned before posting; for example, a startMs of -5 or NaN
            // becomes 0.
            long start = finiteMs(startMs);
            // Only the exact string "hls" forces HLS; any other type, including null, still
            // becomes HLS in load() if the URL is inferred to be a playlist.
            boolean hls = "hls".equals(type);
            // A session id of 0 means no message is ever sent for this load, because event() and
            // send() drop everything while session is 0.
            main.post(() -> NativePlayer.this.load(url, start, live, hls, session));
            return true;
        }

        @JavascriptInterface
        public void play() {
            main.post(() -> {
                // Before the first load or after release() the player is null and the call does
                // nothing. Otherwise the change comes back as a "play" or "pause" event through
                // onPlayWhenReadyChanged.
                if (player != null) player.setPlayWhenReady(true);
            });
        }

        @JavascriptInterface
        public void pause() {
            main.post(() -> {
                if (player != null) player.setPlayWhenReady(false);
            });
        }

        @JavascriptInterface
        public void seek(double ms) {
            long target = finiteMs(ms);
            main.post(() -> {
                // Ignored after stop() because url is null then. tick(true) sends a "time" message
                // at once, so the new position shows without waiting for the next 250 or 1000 ms
                // tick.
                if (player != null && url != null) {
                    player.seekTo(target);
                    tick(true);
                }
            });
        }

        @JavascriptInterface
        public void stop() {
            main.post(() -> NativePlayer.this.stop());
        }

        @JavascriptInterface
        public void setMuted(boolean muted) {
            main.post(() -> {
                // The flag is stored even with no player, so that ensurePlayer() applies it to a
                // player created later.
                NativePlayer.this.muted = muted;
                if (player != null) player.setVolume(muted ? 0f : 1f);
            });
        }

        /** Video rectangle as fractions (0..1) of the root view. */
        @JavascriptInterface
        public void setRect(double x, double y, double w, double h) {
            // Each value is clamped to 0..1 before posting. For example, (-0.2, 0.5, 1.4, NaN)
            // becomes (0, 0.5, 1, 0); the zero height then hides the box.
            float nx = unit(x), ny = unit(y), nw = unit(w), nh = unit(h);
            main.post(() -> {
                rx = nx;
                ry = ny;
                rw = nw;
                rh = nh;
                // A (near) zero-area rectangle hides the box.
                rectVisible = nw > 0.001f && nh > 0.001f;
                layout();
            });
        }

        @JavascriptInterface
        public void setAudioTrack(int id) {
            // The id is a position in audioRefs from the last "tracks" message; an id out of range
            // leaves the audio selection unchanged.
            main.post(() -> selectTrack(C.TRACK_TYPE_AUDIO, audioRefs, id));
        }

        @JavascriptInterface
        public void setTextTrack(int id) {
            // An id out of range, such as -1, switches subtitles off instead of being ignored.
            main.post(() -> selectTrack(C.TRACK_TYPE_TEXT, textRefs, id));
        }

        @JavascriptInterface
        public String getState() {
            // Returns the last snapshot written by updateState() or stop(), not a live query of
            // the player; the field is volatile because the main thread writes it and the bridge
            // thread reads it.
            return state;
        }

        @JavascriptInterface
        public int version() {
            return API_VERSION;
        }
    }

    /**
     * Every posted Api action, the ticker and the deferred error restarts go through this
     * main-looper Handler, so session fields need no locking.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // Session state — touched only on the main thread.
    private int session;
    /**
     * Non-null while a load is active; stop() clears it, and then the ticker, seek and listener
     * reports stand down.
     */
    private String url;
    private boolean hls, live, muted;
    private boolean noPassthrough;      // after an audio track error: decode instead of passthrough
    private boolean triedAsHls;         // once only progressive→HLS per session
    private boolean pausedByStop;       // because app in background
    /**
     * Until setRect is called, the box covers the whole root: width and height are 1, and the
     * offsets are 0.
     */
    private float rw = 1, rh = 1, rx, ry;   // layout fractions
    private boolean rectVisible = true;     // rw/rh > 0 — hidden rectangle = fully collapsed
    /**
     * Zero means the video size is not known yet; layout() then lets the surface fill the box.
     */
    private int videoW, videoH;
    /**
     * Pixel aspect ratio from the stream; it widens or narrows the displayed aspect in layout().
     */
    private float pixelRatio = 1f;
    /**
     * playedOnce keeps the first buffering before playback from being reported as "waiting";
     * metaSent limits "meta" to one message per start.
     */
    private boolean playedOnce, metaSent;
    /**
     * The -1 and -2 sentinels can never equal real values, which are clamped to 0 or more, so the
     * first tick after start() always counts as changed.
     */
    private long lastPos = -1, lastBuf = -1, lastDur = -2, lastTick;

    /**
     * Pairs a media track group with a track index in it, the two values a TrackSelectionOverride
     * needs; its position in the list is the id sent to JavaScript.
     */
    private static final class TrackRef {
        final TrackGroup group;
        final int index;

        TrackRef(TrackGroup group, int index) {
            this.group = group;
            this.index = index;
        }
    }

    /**
     * Rebuilt by sendTracks() and cleared by start(), so the ids from an earlier media item never
     * select tracks of a new one.
     */
    private final List<TrackRef> audioRefs = new ArrayList<>();
    private final List<TrackRef> textRefs = new ArrayList<>();

    /**
     * Starts as idle and is set back to idle by stop(); updateState() overwrites it with a full
     * snapshot.
     */
    private volatile String state = "{\"state\":\"idle\"}";
    private ExoPlayer player;

    /**
     * Reschedules itself only while a player and URL exist, so stop() ends the loop by clearing
     * url and removing callbacks. Callers remove pending callbacks before posting, which keeps a
     * single loop running.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick(false);
            if (player != null && url != null) {
                // Polls every 250 ms while playing and every 1000 ms otherwise; tick() decides
                // whether a message actually goes out.
                main.postDelayed(this, player.isPlaying() ? 250 : 1000);
            }
        }
    };

    /**
     * Builds a hidden box holding a full-size surface and adds it to contentParent, then watches
     * the root view so the box follows size changes.
     */
    NativePlayer(Activity activity, FrameLayout contentParent, View root, String userAgent, Sink sink) {
        this.activity = activity;
        this.sink = sink;
        this.root = root;
        this.userAgent = userAgent;

        box = new FrameLayout(activity);
        box.setFocusable(false);
        box.setVisibility(View.GONE);
        surface = new SurfaceView(activity);
        surface.setFocusable(false);
        box.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Index 0 puts the box behind the parent's other children, so views added before or after
        // it draw on top.
        contentParent.addView(box, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.START));

        root.addOnLayoutChangeListener((v, l, top, r, b, ol, ot, or, ob) -> {
            // Only a change of width or height triggers a relayout, not a pure move. Posting runs
            // layout() after the current layout pass instead of inside it.
            if (r - l != or - ol || b - top != ob - ot) main.post(this::layout);
        });
    }

    /**
     * Accepts only http or https URLs that have a non-empty host, are at most MAX_URL characters
     * long and contain no spaces or control characters; a path with no scheme is rejected.
     */
    static boolean safeUrl(String url) {
        if (url == null || url.isEmpty() || url.length() > MAX_URL) return false;
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // The check c <= ' ' covers space and the control characters 0 to 31; 127 is DEL.
            // Characters above 127 are allowed.
            if (c <= ' ' || c == 127) return false;
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null) return false;
            // The scheme comparison ignores case, so "HTTPS" passes. Any exception during parsing
            // leads to rejection.
            scheme = scheme.toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            return ("http".equals(scheme) || "https".equals(scheme))
                    && host != null && !host.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static long finiteMs(double ms) {
        // NaN, infinities and negative values become 0; values are capped at 1e12 ms, about 31.7
        // years, so the cast to long cannot overflow.
        return Double.isNaN(ms) || Double.isInfinite(ms) || ms < 0
                ? 0 : (long) Math.min(ms, 1.0e12);
    }

    private static float unit(double value) {
        // NaN and infinities become 0, and other values are clamped; for example, 1.5 becomes 1
        // and -0.3 becomes 0.
        if (Double.isNaN(value) || Double.isInfinite(value)) return 0f;
        return (float) Math.max(0, Math.min(1, value));
    }

    private ExoPlayer ensurePlayer() {
        // One player is reused across loads; the passthrough choice only changes when onError
        // releases the player and this method builds a new one.
        if (player != null) return player;
        // The flag is copied into a final local that the renderers factory reads when it builds
        // the audio sink, which fixes the decode or passthrough choice for this player's lifetime.
        boolean decodeAudio = noPassthrough;
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(activity) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                               boolean enableAudioTrackPlaybackParams) {
                DefaultAudioSink.Builder b = new DefaultAudioSink.Builder(context)
                        .setEnableFloatOutput(enableFloatOutput)
                        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams);
                // No passthrough after an audio track error: compressed formats are decoded
                // to PCM.
                if (decodeAudio) b.setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES);
                return b.build();
            }
        };
        // If a decoder fails to initialise, the renderers fall back to the next available decoder
        // instead of failing at once.
        renderers.setEnableDecoderFallback(true);
        // Buffering targets at least 15 s and at most 50 s. Playback starts after 1.5 s is
        // buffered and resumes after a rebuffer at 3 s.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 50_000, 1500, 3000)
                .build();
        player = new ExoPlayer.Builder(activity, renderers)
                .setTrackSelector(new DefaultTrackSelector(activity))
                .setLoadControl(loadControl)
                // handleAudioFocus=false: the player does not manage audio focus itself.
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), false)
                .build();
        player.setVideoSurfaceView(surface);
        // The volume comes from muted, so a mute set before the player existed still applies.
        player.setVolume(muted ? 0f : 1f);
        player.addListener(new Listener());
        return player;
    }

    private MediaSource source(String url, boolean hls) {
        // A new factory is made for each source. Every request sends userAgent, times out after 10
        // s to connect or 15 s to read, and follows redirects between http and https.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(true);
        MediaItem item = new MediaItem.Builder().setUri(Uri.parse(url)).build();
        if (hls) {
            // For HLS the item is rebuilt with the m3u8 MIME type, so it is treated as a playlist
            // whatever its URL looks like.
            item = new MediaItem.Builder().setUri(Uri.parse(url))
                    .setMimeType(MimeTypes.APPLICATION_M3U8).build();
            // Chunkless preparation lets the source prepare from playlist information without
            // first downloading media segments, when the playlist declares enough of it.
            return new HlsMediaSource.Factory(http)
                    .setExtractorFactory(new DefaultHlsExtractorFactory(
                            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES, true))
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(item);
        }
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                // TS: accept non-IDR keyframes and detect access units.
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
                // Constant-bitrate seeking for files without a seek index.
                .setConstantBitrateSeekingEnabled(true);
        return new ProgressiveMediaSource.Factory(http, extractors).createMediaSource(item);
    }

    private void load(String url, long startMs, boolean live, boolean hls, int session) {
        // Stored before start(), so messages sent during start, such as "loadstart", carry the new
        // session id.
        this.session = session;
        this.url = url;
        this.live = live;
        // The HLS retry is allowed again for each new load, but noPassthrough is never cleared, so
        // decoded audio persists across later loads.
        this.triedAsHls = false;
        // HLS if the caller says so or the URL looks like a playlist.
        this.hls = hls || Util.inferContentType(Uri.parse(url)) == C.CONTENT_TYPE_HLS;
        start(startMs);
    }

    private void start(long startMs) {
        // Resetting per-start state makes meta, size, tracks and time be sent again for the new
        // media.
        metaSent = false;
        playedOnce = false;
        videoW = videoH = 0;
        pixelRatio = 1f;
        lastBuf = lastPos = -1;
        lastDur = -2;
        audioRefs.clear();
        textRefs.clear();
        ExoPlayer p = ensurePlayer();
        // INVISIBLE instead of VISIBLE when the rectangle has no area; setRect can reveal the box
        // later without a new load.
        box.setVisibility(rectVisible ? View.VISIBLE : View.INVISIBLE);
        layout();
        event("loadstart");
        // Live streams pass C.TIME_UNSET, which lets the player choose its default position;
        // startMs is used only for on-demand media.
        p.setMediaSource(source(url, hls), live ? C.TIME_UNSET : startMs);
        p.setPlayWhenReady(true);
        p.prepare();
        // Removing the pending tick first keeps a single ticker loop when start() runs again.
        main.removeCallbacks(ticker);
        main.post(ticker);
    }

    private void stop() {
        // Session 0 goes first, so nothing is sent to JavaScript after stop, even from callbacks
        // the player still fires while stopping.
        session = 0;
        pausedByStop = false;
        url = null;
        main.removeCallbacks(ticker);
        if (player != null) {
            // The player is stopped but kept, so the next load reuses it; only release() frees it.
            player.stop();
            player.clearMediaItems();
        }
        box.setVisibility(View.GONE);
        state = "{\"state\":\"idle\"}";
    }

    // --- Lifecycle: pause while the activity is stopped, resume on start --------------------

    void onStop() {
        // Pauses only if playback was wanted, and remembers this in pausedByStop; a pause made by
        // the user is not undone in onStart().
        if (player != null && url != null && player.getPlayWhenReady()) {
            pausedByStop = true;
            player.setPlayWhenReady(false);
        }
    }

    void onStart() {
        // The flag is cleared in every case, so one stop/start pair resumes at most once.
        if (pausedByStop && player != null && url != null) player.setPlayWhenReady(true);
        pausedByStop = false;
    }

    void release() {
        // stop() first clears session and url, so nothing is reported while the player is
        // released. The null player lets a later load build a new one.
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // --- Layout: video box follows the rectangle set from JavaScript ------------------------

    private void layout() {
        // Before the root is measured both sizes are 0 and nothing changes; the root's layout
        // listener calls this again once it has a size.
        int rootW = root.getWidth(), rootH = root.getHeight();
        if (rootW <= 0 || rootH <= 0) return;
        // With no active URL the box stays GONE even when the rectangle is visible.
        if (url != null) box.setVisibility(rectVisible ? View.VISIBLE : View.INVISIBLE);

        // Box = positioned rectangle; SurfaceView inside = centred and fitted to the video's
        // aspect ratio.
        int bw = Math.max(1, Math.round(rw * rootW)), bh = Math.max(1, Math.round(rh * rootH));
        // Example: a 1920x1080 root with rect (0.25, 0.25, 0.5, 0.5) gives a 960x540 box with
        // margins 480 and 270; Math.max keeps each size at least 1.
        FrameLayout.LayoutParams bl = (FrameLayout.LayoutParams) box.getLayoutParams();
        bl.width = bw;
        bl.height = bh;
        bl.leftMargin = Math.round(rx * rootW);
        bl.topMargin = Math.round(ry * rootH);
        bl.gravity = Gravity.TOP | Gravity.START;
        box.setLayoutParams(bl);

        int vw = bw, vh = bh;
        if (videoW > 0 && videoH > 0) {
            // Example: a 1440x1080 video with pixel ratio 1 gives an aspect of 1.333; a 960x540
            // box has 1.778, which is wider, so vw = round(540 x 1.333) = 720 and vh stays 540,
            // centred with side bars.
            float ar = videoW * pixelRatio / videoH;
            if (bw / (float) bh > ar) vw = Math.max(1, Math.round(bh * ar));
            else vh = Math.max(1, Math.round(bw / ar));
        }
        FrameLayout.LayoutParams sl = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // LayoutParams are reassigned only when the size changes, so repeated calls do not keep
        // requesting layout.
        if (sl.width != vw || sl.height != vh) {
            sl.width = vw;
            sl.height = vh;
            sl.gravity = Gravity.CENTER;
            surface.setLayoutParams(sl);
        }
    }

    // --- Track selection (tracks come from onTracksChanged, already filtered per device) -----

    private void selectTrack(int type, List<TrackRef> refs, int id) {
        if (player == null) return;
        TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon();
        // An id out of range turns text off, but for audio it returns without changing the
        // parameters.
        if (id < 0 || id >= refs.size()) {
            if (type == C.TRACK_TYPE_TEXT) {
                // Off: drop the override and disable the text renderer.
                params.clearOverridesOfType(type).setTrackTypeDisabled(type, true);
            } else return;
        } else {
            TrackRef ref = refs.get(id);
            // Re-enables the type in case an earlier "off" disabled it; the new override replaces
            // any override of this type.
            params.setTrackTypeDisabled(type, false)
                    .setOverrideForType(new TrackSelectionOverride(ref.group, ref.index));
        }
        player.setTrackSelectionParameters(params.build());
    }

    /** MimeType → short label such as "E-AC-3". */
    private static String codecName(String mimeType) {
        // A null MIME type gives "", which sendTracks treats as unknown.
        if (mimeType == null) return "";
        switch (mimeType) {
            case MimeTypes.AUDIO_AC3:
                return "AC-3";
            case MimeTypes.AUDIO_E_AC3:
            case MimeTypes.AUDIO_E_AC3_JOC:
                return "E-AC-3";
            case MimeTypes.AUDIO_AC4:
                return "AC-4";
            case MimeTypes.AUDIO_TRUEHD:
                return "TrueHD";
            case MimeTypes.AUDIO_DTS:
            case MimeTypes.AUDIO_DTS_HD:
            case MimeTypes.AUDIO_DTS_EXPRESS:
                return "DTS";
            case MimeTypes.AUDIO_MPEG_L1:
                return "MP1";
            case MimeTypes.AUDIO_MPEG_L2:
                return "MP2";
            default:
                // Other audio types drop the "audio/" prefix and are upper-cased, so
                // "audio/mp4a-latm" becomes "MP4A-LATM"; other types come back unchanged.
                return mimeType.startsWith("audio/")
                        ? mimeType.substring(6).toUpperCase(Locale.ROOT) : mimeType;
        }
    }

    private static JSONObject trackJson(int id, Format format, boolean active) throws Exception {
        // The id is the track's position in its ref list; a missing label gives "", and a missing
        // or undetermined language gives "".
        return new JSONObject()
                .put("id", id)
                .put("label", format.label == null ? "" : format.label)
                .put("lang", format.language == null || C.LANGUAGE_UNDETERMINED.equals(format.language)
                        ? "" : format.language)
                .put("active", active)
                .put("codec", codecName(format.sampleMimeType));
    }

    private void sendTracks(Tracks tracks) {
        // Both lists are rebuilt from scratch, so each id in the message is exactly the index that
        // selectTrack() will look up.
        audioRefs.clear();
        textRefs.clear();
        try {
            JSONArray audio = new JSONArray(), text = new JSONArray();
            boolean sawAudio = false, audioPlayable = false;
            // Holds the codec name of the first unsupported audio track, to explain a "noAudio"
            // report.
            String undecodable = "";
            for (Tracks.Group group : tracks.getGroups()) {
                int type = group.getType();
                if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue;
                for (int i = 0; i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    boolean supported = group.isTrackSupported(i);
                    if (type == C.TRACK_TYPE_AUDIO) {
                        sawAudio = true;
                        if (supported) {
                            audioPlayable = true;
                            audio.put(trackJson(audioRefs.size(),
                                    format, group.isTrackSelected(i)));
                            audioRefs.add(new TrackRef(group.getMediaTrackGroup(), i));
                        } else if (undecodable.isEmpty()) {
                            // Unsupported audio gets no id and cannot be selected; only the first
                            // one's codec name is kept.
                            undecodable = codecName(format.sampleMimeType);
                        }
                    } else {
                        // Bitmap subtitles (DVB, PGS) carry no text for the cue events.
                        if (!supported
                                || MimeTypes.APPLICATION_DVBSUBS.equals(format.sampleMimeType)
                                || MimeTypes.APPLICATION_PGS.equals(format.sampleMimeType)) continue;
                        // Only supported, text-bearing subtitle tracks get ids, so the text ids
                        // can skip nothing the cue events could not show.
                        text.put(trackJson(textRefs.size(), format, group.isTrackSelected(i)));
                        textRefs.add(new TrackRef(group.getMediaTrackGroup(), i));
                    }
                }
            }
            JSONObject msg = base("tracks").put("audio", audio).put("text", text);
            // noAudio only when audio exists but none of it can be decoded.
            if (sawAudio && !audioPlayable) msg.put("noAudio", undecodable.isEmpty() ? "?" : undecodable);
            // An unknown codec name (empty string) is reported as "?".
            send(msg);
        } catch (Exception ignored) {
        }
    }

    // --- Event & time reporting ------------------------------------------------------------

    private JSONObject base(String type) throws Exception {
        // Every outgoing message starts from this object, so each one carries "e" and the current
        // session id as "s".
        return new JSONObject().put("e", type).put("s", session);
    }

    private void event(String type) {
        // A zero session means no active load, or a load whose caller asked for silence.
        if (session == 0) return;
        try {
            send(base(type));
        } catch (Exception ignored) {
        }
    }

    private void send(JSONObject msg) {
        // Checked again here because several senders call send() directly, without going through
        // event().
        if (session == 0) return;
        sink.send(msg.toString());
    }

    private long durationMs() {
        if (player == null) return 0;
        long d = player.getDuration();
        // An unknown duration, such as a live stream before its window is known, is reported as 0.
        return d == C.TIME_UNSET || d < 0 ? 0 : d;
    }

    private void tick(boolean force) {
        if (player == null || url == null) return;
        long pos = Math.max(0, player.getCurrentPosition());
        long buf = Math.max(0, player.getBufferedPosition());
        long dur = durationMs();
        long now = System.currentTimeMillis();
        // Compares against the last values sent, not the last values polled.
        boolean changed = pos != lastPos || buf != lastBuf || dur != lastDur;
        // The snapshot for getState() is refreshed on every tick, even when no message follows.
        updateState();
        // Unchanged values are re-sent as a heartbeat after 2 s. For example, when paused, with a
        // 1 s ticker, the tick at 1 s is skipped and the tick at 2 s sends, since 2000 is not
        // under 2000.
        if (!force && !changed && now - lastTick < 2000) return;
        lastPos = pos;
        lastBuf = buf;
        lastTick = now;
        lastDur = dur;
        try {
            send(base("time").put("pos", pos).put("buf", buf).put("dur", dur));
        } catch (Exception ignored) {
        }
    }

    private void updateState() {
        if (player == null) return;
        try {
            JSONObject snapshot = new JSONObject();
            // Player.STATE_IDLE and any other value fall to the default and report "idle".
            switch (player.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    snapshot.put("state", "buffering");
                    break;
                case Player.STATE_READY:
                    snapshot.put("state", "ready");
                    break;
                case Player.STATE_ENDED:
                    snapshot.put("state", "ended");
                    break;
                default:
                    snapshot.put("state", "idle");
                    break;
            }
            // "passthrough" turns false for good once an audio track error has switched to
            // decoding.
            snapshot.put("s", session)
                    .put("playing", player.isPlaying())
                    .put("pos", Math.max(0, player.getCurrentPosition()))
                    .put("dur", durationMs())
                    .put("w", videoW).put("h", videoH)
                    .put("live", live)
                    .put("passthrough", !noPassthrough);
            state = snapshot.toString();
        } catch (Exception ignored) {
        }
    }

    private void sendMeta() {
        // Set before sending, so a failure while building the message still counts as the single
        // meta for this start.
        metaSent = true;
        try {
            // Live is true if the caller said so or the player reports the current item as live.
            send(base("meta").put("dur", durationMs())
                    .put("w", videoW).put("h", videoH)
                    .put("live", live || player != null && player.isCurrentMediaItemLive()));
        } catch (Exception ignored) {
        }
    }

    // --- Errors & decoder fallback -----------------------------------------------------------

    private void onError(PlaybackException error) {
        // Live windows roll off (BEHIND_LIVE_WINDOW) → start again at the default position.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                && player != null) {
            // After this error the player is idle, so it needs prepare() again after the seek to
            // the default position; no error is sent to JavaScript.
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        // Audio track failure → one session restart without passthrough. Single retry: once
        // noPassthrough is set this case is not taken again.
        if ((error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED)
                && !noPassthrough && url != null) {
            // The position is captured now, before the player is released, so on-demand playback
            // resumes where it failed.
            long pos = player != null ? Math.max(0, player.getCurrentPosition()) : 0;
            int failedSession = session;
            noPassthrough = true;
            // Deferred, so the player is not released inside its own listener callback. It is
            // skipped if stop() or a new load happened in between.
            main.post(() -> {
                if (session != failedSession || url == null) return;
                if (player != null) {
                    player.release();
                    player = null;
                }
                // For live, the 0 does not matter, because start() passes C.TIME_UNSET for live
                // streams.
                start(live ? 0 : pos);
            });
            return;
        }
        // Container not recognised as progressive → retry once as HLS.
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                && !hls && !triedAsHls && url != null) {
            // The HLS retry restarts from 0 and does not keep the position.
            int failedSession = session;
            triedAsHls = true;
            hls = true;
            // Deferred; skipped if the session was stopped or replaced in between.
            main.post(() -> {
                if (session != failedSession || url == null) return;
                start(0);
            });
            return;
        }

        String category;
        // && binds tighter than ||: codes from IO_UNSPECIFIED below 3000, or a timeout, count as
        // network.
        if (error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && error.errorCode < 3000
                || error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) {
            category = "network";
        } else if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                || error.errorCode >= PlaybackException.ERROR_CODE_DRM_UNSPECIFIED
                && error.errorCode < 7000) {
            // Other codes from 3000 up to the DRM range, such as an audio track failure after the
            // one retry, fall into "media"; anything else, including unspecified errors, is
            // "other".
            category = "unsupported";
        } else if (error.errorCode >= 3000
                && error.errorCode < PlaybackException.ERROR_CODE_DRM_UNSPECIFIED) {
            category = "media";
        } else {
            category = "other";
        }
        // Unwrap the cause chain to find the HTTP status, if any.
        int httpCode = 0;
        // Stops at the first InvalidResponseCodeException in the cause chain; 0 means no HTTP
        // status was found.
        for (Throwable cause = error.getCause(); cause != null && httpCode == 0; cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                httpCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            }
        }
        try {
            // For example, a bad HTTP status with code 404 gives the error code's name followed by
            // " HTTP 404".
            send(base("error").put("cat", category)
                    .put("code", error.errorCode)
                    .put("http", httpCode)
                    .put("msg", error.getErrorCodeName()
                            + (httpCode > 0 ? " HTTP " + httpCode : "")));
        } catch (Exception ignored) {
        }
    }

    /**
     * Attached to each player built by ensurePlayer(). Each callback except onVideoSizeChanged
     * ignores events while url is null.
     */
    private final class Listener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (url == null) return;
            // "waiting" is sent only for a rebuffer after playback has started while play is
            // wanted, so the first load and buffering while paused are not reported as stalls.
            if (playbackState == Player.STATE_READY && !metaSent) sendMeta();
            else if (playbackState == Player.STATE_BUFFERING && playedOnce
                    && player != null && player.getPlayWhenReady()) event("waiting");
            else if (playbackState == Player.STATE_ENDED) {
                // A forced tick sends the final position before the "ended" event.
                tick(true);
                event("ended");
            }
            updateState();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (url == null) return;
            // Stopping is not reported here; "pause" comes from onPlayWhenReadyChanged and "ended"
            // from the state change.
            if (isPlaying) {
                if (!metaSent) sendMeta();
                playedOnce = true;
                event("playing");
                // Restarting the ticker switches to 250 ms ticks at once instead of after the
                // pending 1000 ms delay.
                main.removeCallbacks(ticker);
                main.post(ticker); // 250 ms ticks while playing
            }
            updateState();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (url == null) return;
            // Also fires for the pause made by onStop(); the reason is not passed on.
            event(playWhenReady ? "play" : "pause");
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (url == null) return;
            onError(error);
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            if (url == null) return;
            sendTracks(tracks);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (videoSize.width <= 0 || videoSize.height <= 0) return; // size not known yet
            videoW = videoSize.width;
            videoH = videoSize.height;
            // A missing pixel ratio falls back to 1, that is, square pixels.
            pixelRatio = videoSize.pixelWidthHeightRatio > 0 ? videoSize.pixelWidthHeightRatio : 1f;
            // The relayout runs even with no active URL, so the surface shape is right before the
            // next load.
            layout();
            if (url != null) {
                try {
                    send(base("size").put("w", videoW).put("h", videoH));
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            if (url == null) return;
            // Non-null cue texts are joined with newlines; cues with no text are skipped.
            StringBuilder text = new StringBuilder();
            for (Cue cue : cueGroup.cues) {
                if (cue.text == null) continue;
                if (text.length() > 0) text.append('\n');
                text.append(cue.text);
            }
            try {
                // An empty cue group sends an empty text, which signals that no subtitle is
                // showing.
                send(base("cues").put("text", text.toString()));
            } catch (Exception ignored) {
            }
        }
    }
}
