/*
 * Downloads and checks an update archive for the running app, then hands it to the system
 * installer, all driven by a web page through a JavaScript bridge. The page calls
 * Api.installUpdate with the fixed archive URL and a SHA-256. start then runs download on a worker
 * thread, which follows redirects by hand, streams to a .part file while hashing, and checks size,
 * length, digest and, through isNewerArchive, package and versionCode. Back on the UI thread the
 * archive becomes ready, and proceed either launches the installer or reports that install
 * permission is needed; openSettings and resume carry out that permission detour. Every state
 * change reaches the page through emit as a JSON payload, and a per-job cancelled flag lets the
 * worker stop and suppresses reports from stale jobs.
 */
package com.belretro.nightdeck;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Web-driven online update for the directly distributed APK.
final class AppUpdate {
    /**
     * The only URL installUpdate accepts; download starts here and still checks it with allowedUrl
     * before connecting.
     */
    static final String APK_URL = "https://downloads.example/dl/update.apk";

    /**
     * Compared case-insensitively with the host of the first request and of every redirect target.
     */
    private static final String HOST = "downloads.example";
    /**
     * Sent with the archive URI on each install intent.
     */
    private static final String MIME = "application/vnd.android.package-archive";
    // Hard ceiling for the downloaded archive (300 MB).
    private static final long MAX_BYTES = 300L * 1024 * 1024;
    /**
     * Accepts exactly 64 hex digits of either case; installUpdate lowercases a match so it
     * compares directly with hex output.
     */
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-fA-F]{64}$");

    private final Activity activity;
    private final WebView web;
    /**
     * Used to match the archive's package, to build the FileProvider authority and to build the
     * per-app settings URI.
     */
    private final String pkg;

    private Job job; // every field below is touched on the UI thread only
    /**
     * Incremented for each start; the id names that job's .part file, so a replaced job and its
     * successor write different files.
     */
    private int jobSeq;
    private File ready; // a fully downloaded + verified archive awaiting the installer
    private boolean settingsOpen; // the user was sent to the unknown-sources settings

    private AppUpdate(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        this.pkg = activity.getPackageName();
    }

    /**
     * Exposes the Api to page scripts as NightdeckUpdate and runs cleanup on its own thread, which
     * keeps file hashing and package parsing off the caller's thread.
     */
    static AppUpdate attach(Activity activity, WebView web) {
        AppUpdate update = new AppUpdate(activity, web);
        web.addJavascriptInterface(update.new Api(), "NightdeckUpdate");
        new Thread(update::cleanup, "nd-update-cleanup").start();
        return update;
    }

    // Returning from the install-permission settings hands off to the installer
    // automatically, so granting the permission completes the flow in one trip.
    void resume() {
        // Only a trip started by a successful openSettings counts; any other resume returns at
        // once.
        if (!settingsOpen) return;
        settingsOpen = false;
        if (ready == null) return;
        if (canInstall()) {
            launchInstaller();
        } else {
            ready = null; // still not allowed: drop the pending archive and say so
            emit("denied", null);
        }
    }

    /**
     * Only flags the job; the worker stops at its next buffer or after verification, and its later
     * errors and progress are suppressed.
     */
    void destroy() {
        if (job != null) job.cancelled = true;
    }

    /**
     * One download attempt. cancelled is volatile because the UI thread sets it while the worker
     * polls it; thread is assigned in start right after construction, and start reads it to tell
     * whether the job still runs.
     */
    private static final class Job {
        final int id;
        Thread thread;
        volatile boolean cancelled;

        Job(int id) {
            this.id = id;
        }
    }

    // A known user-visible failure; the code is forwarded to the web client verbatim.
    private static final class UpdateError extends Exception {
        /**
         * Codes thrown by download are storage, url, redirect, http, size, cancelled, network,
         * checksum and package.
         */
        final String code;

        UpdateError(String code) {
            super(code);
            this.code = code;
        }
    }

    // JavaScript bridge: it can only start the native flow for the fixed APK URL with
    // a SHA-256 supplied by the page; it cannot choose a file path or installer target.
    private final class Api {
        @JavascriptInterface
        public boolean updateAvailable() {
            return true;
        }

        @JavascriptInterface
        public boolean installUpdate(String url, String sha256) {
            if (!AppUpdate.APK_URL.equals(url)
                    || sha256 == null
                    || !SHA256.matcher(sha256).matches()) {
                return false;
            }
            String expected = sha256.toLowerCase(Locale.ROOT);
            activity.runOnUiThread(() -> start(expected));
            return true;
        }

        @JavascriptInterface
        public void openInstallSettings() {
            // Posted to the UI thread; openSettings does nothing unless an archive is ready.
            activity.runOnUiThread(AppUpdate.this::openSettings);
        }

        @JavascriptInterface
        public void cancelUpdate() {
            // Flags the job, drops the pending archive and forgets the settings trip, so a later
            // resume launches nothing.
            activity.runOnUiThread(() -> {
                if (job != null) job.cancelled = true;
                ready = null;
                settingsOpen = false;
            });
        }
    }

    // Only plain HTTPS on the default port to the update host, below /dl/, without
    // credentials or parent-directory segments.
    static boolean allowedUrl(URL url) {
        if (url == null) return false;
        if (!"https".equalsIgnoreCase(url.getProtocol())) return false;
        if (!HOST.equalsIgnoreCase(url.getHost())) return false;
        // getPort returns -1 when the URL names no port, so only an absent port or an explicit 443
        // passes.
        if (url.getPort() != -1 && url.getPort() != 443) return false;
        if (url.getUserInfo() != null) return false;
        String path = url.getPath();
        // Example: /dl/update.apk passes, while /dl/../x and /files/update.apk fail; a null path
        // is rejected.
        return path != null && path.startsWith("/dl/") && !path.contains("..");
    }

    // Private update workspace inside the app cache.
    private File dir() {
        return new File(activity.getCacheDir(), "update");
    }

    private File apkFile() {
        return new File(dir(), "nightdeck.apk");
    }

    // Removes leftover partial downloads, and a previously downloaded apk once it
    // is no longer a newer archive (installed, or superseded).
    private void cleanup() {
        try {
            // listFiles returns null when the directory does not exist yet, which the next line
            // tolerates; any exception here is ignored.
            File[] parts = dir().listFiles((d, n) -> n.endsWith(".part"));
            if (parts != null) for (File part : parts) part.delete();
            File apk = apkFile();
            // An apk that is still newer is kept so download can reuse it after a hash match.
            if (apk.exists() && !isNewerArchive(apk)) apk.delete();
        } catch (Exception ignored) {
        }
    }

    private void start(String sha256) {
        // A live, uncancelled job turns repeat requests into no-ops; a cancelled or finished one
        // is replaced.
        if (job != null && !job.cancelled && job.thread.isAlive()) return;
        if (job != null) job.cancelled = true;
        Job current = new Job(++jobSeq);
        job = current;
        ready = null;
        settingsOpen = false;
        current.thread = new Thread(() -> {
            try {
                File archive = download(current, sha256);
                activity.runOnUiThread(() -> {
                    // Results from a job that was cancelled or superseded while the worker
                    // finished are dropped; only the current job may set ready.
                    if (current != job || current.cancelled) return;
                    ready = archive;
                    proceed();
                });
            } catch (UpdateError e) {
                // A cancelled job's errors are swallowed, so the page sees no error after
                // cancelling.
                if (!current.cancelled) emit("error", e.code);
            } catch (Exception e) {
                // Any other failure, such as an IOException, is reported as network.
                if (!current.cancelled) emit("error", "network");
            }
        }, "nd-update");
        current.thread.start();
    }

    private File download(Job current, String sha256) throws Exception {
        File root = dir();
        if (!root.isDirectory() && !root.mkdirs()) throw new UpdateError("storage");
        File apk = apkFile();
        // reuse an archive from an earlier download when it is bit-identical
        if (apk.exists() && sha256.equals(hashOf(apk)) && isNewerArchive(apk)) {
            makeReadable(apk);
            return apk;
        }
        apk.delete();
        // Example: job 3 writes nightdeck-3.apk.part, which becomes nightdeck.apk only after the
        // size, length and digest checks pass.
        File part = new File(root, "nightdeck-" + current.id + ".apk.part");
        part.delete();

        URL url = new URL(APK_URL);
        HttpURLConnection connection = null;
        try {
            // Redirects are followed by hand so every hop must pass allowedUrl.
            for (int hop = 0; ; hop++) {
                if (!allowedUrl(url)) throw new UpdateError("url");
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setUseCaches(false);
                // Identity encoding keeps the received bytes equal to the archive bytes, so
                // Content-Length and the digest describe the file itself.
                connection.setRequestProperty("Accept-Encoding", "identity");

                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    connection = null;
                    if (location == null || hop >= 3) throw new UpdateError("redirect");
                    url = new URL(url, location); // resolve, then re-validate at the loop top
                    continue;
                }
                // Any other status, 204 or 206 included, fails with http.
                if (code != 200) throw new UpdateError("http");
                break;
            }

            // Stays -1 when the header is absent or unparsable; the page then gets -1 as the total
            // and the final length check is skipped.
            long total = -1;
            try {
                String length = connection.getHeaderField("Content-Length");
                if (length != null) total = Long.parseLong(length.trim());
            } catch (NumberFormatException ignored) {
            }
            // Rejected before any body byte is read when the announced size exceeds the ceiling.
            if (total > MAX_BYTES) throw new UpdateError("size");

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                int read;
                long lastReport = 0;
                while ((read = in.read(buffer)) > 0) {
                    // Checked once per buffer, so cancellation takes effect within one 64 KB read;
                    // the catch below deletes the part file.
                    if (current.cancelled) throw new UpdateError("cancelled");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    done += read;
                    // enforce the ceiling even when the server lies about the length
                    if (done > MAX_BYTES) throw new UpdateError("size");
                    long now = System.currentTimeMillis();
                    // Throttles progress to about four reports a second; the call after the loop
                    // sends the final count unless the job was cancelled.
                    if (now - lastReport > 250) {
                        lastReport = now;
                        emitProgress(current, done, total);
                    }
                }
            }
            emitProgress(current, done, total);
            // A stream that ends early, for example 9 MB received of 10 MB announced, reports
            // network rather than checksum.
            if (total >= 0 && done != total) throw new UpdateError("network");
            if (!current.cancelled) emit("verifying", null);
            if (!sha256.equals(hex(digest.digest()))) throw new UpdateError("checksum");
            // A cancel during verification still discards the result instead of installing it.
            if (current.cancelled) throw new UpdateError("cancelled");
            if (!part.renameTo(apk)) throw new UpdateError("storage");
            // Runs after the rename because the apk path is what gets parsed; on failure the catch
            // deletes that file.
            if (!isNewerArchive(apk)) throw new UpdateError("package");
            makeReadable(apk);
            return apk;
        } catch (Exception e) {
            // Every failure removes the partial file, and the finished apk too unless the job was
            // cancelled; the exception is rethrown for start to report.
            part.delete();
            if (!current.cancelled) apk.delete();
            throw e;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // An archive qualifies only when it parses, names this package, and carries a
    // strictly higher versionCode than the installed package.
    private boolean isNewerArchive(File file) {
        PackageManager pm = activity.getPackageManager();
        // Returns null for a file that does not parse as a package, which covers truncated or
        // corrupt archives.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), 0);
        if (archive == null || !pkg.equals(archive.packageName)) return false;
        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // Example: installed 10004 and archive 10005 qualifies; equal codes do not.
        return versionCode(archive) > versionCode(installed);
    }

    private static long versionCode(PackageInfo info) {
        // getLongVersionCode exists from API 28; earlier releases only have the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
        return info.versionCode;
    }

    // Android 7.0+ hands the archive to the installer as a content:// URI; older
    // versions use a file:// URI, so the archive and its directories must be readable.
    private void makeReadable(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return;
        // Giving others search permission on both directories lets the installer reach the file
        // through them.
        activity.getCacheDir().setExecutable(true, false);
        dir().setExecutable(true, false);
        file.setReadable(true, false);
    }

    private static String hashOf(File file) {
        // Streams the file through SHA-256 in 64 KB chunks; any read error ends up as a result
        // that fails the comparison rather than an exception.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            return hex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // b & 0xff maps negative bytes into 0..255, so -1 prints as ff instead of a sign-extended
        // value.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    private boolean canInstall() {
        // From Android 8.0 install permission is granted per app; before that a single global
        // unknown-sources setting applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.getPackageManager().canRequestPackageInstalls();
        }
        try {
            // A missing setting defaults to 1, treated as allowed.
            return Settings.Secure.getInt(activity.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 1) != 0;
        } catch (Exception e) {
            return true; // setting unreadable: assume allowed
        }
    }

    private void proceed() {
        if (ready == null) return;
        if (canInstall()) {
            launchInstaller();
            return;
        }
        JSONObject data = new JSONObject();
        try {
            // legacy tells the page that only the global setting exists, so it can word its prompt
            // before calling openInstallSettings.
            data.put("legacy", Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
        } catch (JSONException ignored) {
        }
        emit("permission", data);
    }

    private void openSettings() {
        if (ready == null) return;
        Intent[] targets;
        // Tries this package's own screen first, then the general list; older versions fall back
        // from security settings to the main settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            targets = new Intent[]{
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + pkg)),
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
            };
        } else {
            targets = new Intent[]{
                    new Intent(Settings.ACTION_SECURITY_SETTINGS),
                    new Intent(Settings.ACTION_SETTINGS),
            };
        }
        // The first target that starts wins; settingsOpen is set only on success, so resume
        // ignores failed attempts.
        for (Intent target : targets) {
            try {
                activity.startActivity(target);
                settingsOpen = true; // resume() carries the flow on from here
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        launchInstaller(); // no settings screen is reachable: offer the installer itself
    }

    private void launchInstaller() {
        // ready is cleared first so a later resume or proceed cannot hand the same archive to the
        // installer twice.
        File archive = ready;
        ready = null;
        if (archive == null || !archive.exists()) {
            emit("error", "storage");
            return;
        }
        Uri uri;
        try {
            // The authority is the package name plus .update; getUriForFile throws when no
            // matching provider covers the file, which is reported as storage.
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(activity, pkg + ".update", archive)
                    : Uri.fromFile(archive);
        } catch (Exception e) {
            emit("error", "storage");
            return;
        }
        // ACTION_INSTALL_PACKAGE is tried before ACTION_VIEW, and each carries the read grant so
        // the installer can open a content URI.
        for (String action : new String[]{Intent.ACTION_INSTALL_PACKAGE, Intent.ACTION_VIEW}) {
            Intent install = new Intent(action);
            install.setDataAndType(uri, MIME);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, pkg);
            try {
                activity.startActivity(install);
                // installing only means an installer activity started, not that installation
                // finished.
                emit("installing", null);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
            }
        }
        emit("error", "installer");
    }

    private void emitProgress(Job current, long done, long total) {
        if (current.cancelled) return;
        JSONObject data = new JSONObject();
        try {
            data.put("done", done);
            data.put("total", total);
        } catch (JSONException ignored) {
        }
        emit("progress", data);
    }

    private void emit(String state, Object data) {
        // data is either a JSONObject to extend or a String taken as the error code; anything
        // else, null included, gives a payload with only state. Example: emit("error", "http")
        // sends state error with code http.
        JSONObject payload = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        String reason = data instanceof String ? (String) data : null;
        try {
            payload.put("state", state);
            if (reason != null) payload.put("code", reason);
        } catch (JSONException ignored) {
        }
        // U+2028/U+2029 are escaped so the JSON stays a valid script literal.
        String body = payload.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        // Callable from any thread, since evaluateJavascript must run on the UI thread; nothing is
        // sent once the activity is finishing.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            try {
                // The call does nothing when the page defines no window.__ndUpdate handler.
                web.evaluateJavascript("window.__ndUpdate&&window.__ndUpdate(" + body + ")", null);
            } catch (Exception ignored) {
            }
        });
    }
}
