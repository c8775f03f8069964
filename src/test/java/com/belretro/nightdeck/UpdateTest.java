/*
 * Runs the online update end to end: a local HTTPS UpdateHost serves a prepared archive, the page
 * side is the NightdeckUpdate bridge, and progress is read from the JSON states sent to
 * window.__ndUpdate. Each test starts the host, then the activity, installs with the archive's
 * SHA-256 and waits for a state. Permission steps are played by toggling the shadow package
 * manager's install permission and pausing and resuming the activity, at which point the app
 * checks again. Archives and key store come from the updateHost.dir directory.
 */
package com.belretro.nightdeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import downloads.UpdateHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The online update through the NightdeckUpdate bridge, against the stub update host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdateTest {
    private static final File BUILD = new File(System.getProperty("updateHost.dir"));
    private static final File NEWER = new File(BUILD, "update.apk");      // versionCode 10005
    private static final File SAME = new File(BUILD, "resources.apk");    // the app's own 10004

    private UpdateHost host;
    private App app;

    @Before
    public void reset() throws Exception {
        // FileProvider keeps path strategies in a static cache; emptying it lets each test's fresh
        // application build one for its own directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Every test starts without install permission, so the permission state is reached.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void close() {
        if (host != null) host.close();
    }

    private void host(File archive) throws Exception {
        // Port 443, since allowedUrl refuses any other port; a null archive makes the host answer
        // 404.
        host = new UpdateHost(443, new File(BUILD, "update-host.p12"), "changeit", archive);
    }

    private void serve(File archive) throws Exception {
        host(archive);
        app = new App();
        app.clear();
    }

    private List<JSONObject> events() {
        return app.messages("__ndUpdate");
    }

    private String lastState() throws Exception {
        List<JSONObject> e = events();
        return e.isEmpty() ? "" : e.get(e.size() - 1).getString("state");
    }

    private JSONObject awaitState(String state) throws Exception {
        // Ending on "error" too stops a failed job's wait at once, and the assertion below then
        // prints that error event.
        app.await(() -> {
            try {
                String last = lastState();
                return last.equals(state) || last.equals("error");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20);
        JSONObject last = events().get(events().size() - 1);
        assertEquals(last.toString(), state, last.getString("state"));
        return last;
    }

    private static String sha256(File file) throws Exception {
        // Uses the app's own hex encoding; the first test upper-cases the result to show case does
        // not matter.
        return AppUpdate.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    private Object install(String url, String sha) {
        return app.call("NightdeckUpdate", "installUpdate", url, sha);
    }

    @Test
    public void downloadsAsksForPermissionThenHandsTheArchiveToTheInstaller() throws Exception {
        serve(NEWER);
        assertEquals(true, app.call("NightdeckUpdate", "updateAvailable"));
        assertEquals(true, install(AppUpdate.APK_URL, sha256(NEWER).toUpperCase(Locale.ROOT)));
        awaitState("permission");
        List<String> states = new ArrayList<>();
        for (JSONObject e : events()) states.add(e.getString("state"));
        // Only the last three states are checked, since progress may come more than once before
        // them.
        assertEquals(List.of("progress", "verifying", "permission"), states.subList(states.size() - 3, states.size()));
        // The progress total equals the archive length the host sends as Content-Length.
        assertEquals(NEWER.length(), events().get(states.size() - 3).getLong("total"));

        app.call("NightdeckUpdate", "openInstallSettings");
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.belretro.nightdeck", settings.getDataString());
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming makes the app check again and, now granted, start the installer with a content
        // URI and a read grant.
        app.controller.pause().resume();
        Intent installer = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertTrue(installer.getDataString().startsWith("content://com.belretro.nightdeck.update/"));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        awaitState("installing");
    }

    @Test
    public void refusedPermissionIsReportedAsDenied() throws Exception {
        serve(NEWER);
        install(AppUpdate.APK_URL, sha256(NEWER));
        awaitState("permission");
        app.call("NightdeckUpdate", "openInstallSettings");
        shadowOf(app.activity).getNextStartedActivity();
        app.controller.pause().resume();
        // Without the grant, resume reports denied and starts no installer.
        awaitState("denied");
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void refusesOtherUrlsBadDigestsAndArchivesThatAreNotNewer() throws Exception {
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update/nightdeck-1.apk.part");
        // A leftover partial download in the cache's update folder, which the app removes on
        // launch.
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        serve(SAME);
        app.await(() -> !stale.exists(), 10); // stale files go at start
        String sha = sha256(SAME);
        // Another path, another port, a 63-character digest and no digest are each refused at
        // once, with no event.
        assertEquals(false, install("https://downloads.example/dl/other.apk", sha));
        assertEquals(false, install("https://downloads.example:8443/dl/update.apk", sha));
        assertEquals(false, install(AppUpdate.APK_URL, sha.substring(1)));
        assertEquals(false, install(AppUpdate.APK_URL, null));
        app.run(300);
        assertTrue(events().isEmpty());

        // Replacing every occurrence of the first character keeps 64 characters but changes the
        // digest, so verification fails with checksum.
        install(AppUpdate.APK_URL, sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'));
        assertEquals("checksum", awaitState("error").getString("code"));
        app.clear();
        install(AppUpdate.APK_URL, sha);
        // The right digest of an archive whose version equals the app's fails as package, since it
        // is not newer.
        assertEquals("package", awaitState("error").getString("code"));
    }

    @Test
    public void missingArchiveIsAnHttpErrorAndCancelStopsTheJob() throws Exception {
        serve(null);
        install(AppUpdate.APK_URL, sha256(NEWER));
        assertEquals("http", awaitState("error").getString("code"));
        // The old host stops first because the new one binds the same port.
        host.close();
        host(NEWER);
        app.clear();
        install(AppUpdate.APK_URL, sha256(NEWER));
        // Cancelling right after the start leaves no event within 1.5 s and no finished archive in
        // the cache.
        app.call("NightdeckUpdate", "cancelUpdate");
        app.run(1500);
        assertTrue(events().isEmpty());
        assertFalse(new File(app.activity.getCacheDir(), "update/nightdeck.apk").exists());
    }

    @Test
    public void redirectHopsMustStayOnTheUpdateHostOverHttps() throws Exception {
        // Host case is ignored, an explicit :443 is fine, and any path under /dl/ is allowed.
        assertTrue(AppUpdate.allowedUrl(new URL("https://DOWNLOADS.example:443/dl/v2/update.apk")));
        // Refused: plain http, another host, another port, user info, a path outside /dl/ and one
        // climbing out with "..".
        for (String url : new String[]{"http://downloads.example/dl/update.apk",
                "https://mirror.example/dl/update.apk", "https://downloads.example:8443/dl/update.apk",
                "https://user@downloads.example/dl/update.apk", "https://downloads.example/update.apk",
                "https://downloads.example/dl/../secret.apk"}) {
            assertFalse(url, AppUpdate.allowedUrl(new URL(url)));
        }
    }
}
