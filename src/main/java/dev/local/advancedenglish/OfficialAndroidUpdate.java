/*
 * Decides whether the app was installed outside a known store, fetches a small release manifest
 * over HTTPS on a worker thread, and offers a dialog that opens the APK download in a browser.
 * check() throttles fetches through nextCheckAt: five minutes after a successful fetch, one minute
 * after a failed one. It hands the parsed result back on the UI thread, where showIfReady() offers
 * each newer version code at most once. promptedVersion remembers the last version offered and is
 * reset only when no browser can open the link. close() stops further work, dismisses any dialog
 * and interrupts the worker.
 */
package dev.local.advancedenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Checks for and offers updates downloaded from the official download site. */
final class OfficialAndroidUpdate {
    static final String DOWNLOAD = "https://app.learning-app.example/download/android/";
    private static final String RELEASE_URL = DOWNLOAD + "release.json";
    /**
     * Installer package names treated as app stores; a match on either the installing or the
     * initiating package counts as a store install.
     */
    private static final Set<String> STORE_INSTALLERS = new HashSet<>(Arrays.asList(
        "com.android.vending", "com.tencent.android.qqdownloader", "com.huawei.appmarket",
        "com.hihonor.appmarket", "com.xiaomi.market", "com.oppo.market", "com.heytap.market",
        "com.bbk.appstore", "com.vivo.appstore", "com.sec.android.app.samsungapps"));
    private static final long RECHECK_MS = 5 * 60_000L; private static final int MAX_MANIFEST_BYTES = 4096;
    private final Activity activity; private final BooleanSupplier canShow; private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean checking, closed; private long nextCheckAt; private int promptedVersion; private Release available; private AlertDialog dialog;
    OfficialAndroidUpdate(Activity activity, BooleanSupplier canShow) { this.activity = activity; this.canShow = canShow; }

    /**
     * On API 33 and above, a PACKAGE_SOURCE_STORE source alone returns false. From API 30, both
     * the installing and the initiating package are checked, and older versions fall back to
     * getInstallerPackageName. A null installer name is not in the set, so a sideloaded install
     * returns true, while an unknown package name returns false.
     */
    static boolean usesOfficialDownload(Activity activity) {
        PackageManager pm = activity.getPackageManager(); String packageName = activity.getPackageName();
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo source = pm.getInstallSourceInfo(packageName);
                if (Build.VERSION.SDK_INT >= 33 && source.getPackageSource() == PackageInstaller.PACKAGE_SOURCE_STORE) return false;
                return !STORE_INSTALLERS.contains(source.getInstallingPackageName()) && !STORE_INSTALLERS.contains(source.getInitiatingPackageName());
            }
            return !STORE_INSTALLERS.contains(pm.getInstallerPackageName(packageName));
        } catch (PackageManager.NameNotFoundException e) { return false; }
        // Apps installed from a known store get no download offer.
    }
    /**
     * Inside the recheck window the cached result is reused through showIfReady instead of
     * fetching, and checking keeps fetches from overlapping.
     */
    void check() { if (closed || checking) return; if (SystemClock.elapsedRealtime() < nextCheckAt) { showIfReady(); return; }
        checking = true; worker.execute(() -> {
            Release release; boolean refreshed;
            // Versions are compared against the installed BuildConfig.VERSION_CODE. parseRelease
            // returns null when there is no newer, well-formed release.
            try { release = parseRelease(fetchManifest(), activity.getPackageName(), BuildConfig.VERSION_CODE); refreshed = true; }
            catch (IOException | JSONException e) { release = null; refreshed = false; }
            // Effectively final copies for the UI lambda; a failed fetch sets available to null,
            // dropping any release found earlier, and retries after one minute.
            Release found = release; boolean ok = refreshed;
            activity.runOnUiThread(() -> { if (closed) return; checking = false; available = found; nextCheckAt = SystemClock.elapsedRealtime()
                + (ok ? RECHECK_MS : 60_000L); showIfReady(); });
        }); }
    void showIfReady() {
        if (closed || available == null || available.code <= promptedVersion || dialog != null || activity.isFinishing()
            || activity.isDestroyed() || !canShow.getAsBoolean()) return;
        // Example: with promptedVersion 0 and a release code of 42, the dialog shows once and
        // promptedVersion becomes 42; later checks that return 42 again are skipped until a higher
        // code appears.
        Release release = available; promptedVersion = release.code;
        dialog = new AlertDialog.Builder(activity).setTitle("发现新版本 " + release.name)
            .setMessage("下载完成后，打开安装包并按系统提示安装。覆盖更新会保留学习记录。")
            .setNegativeButton("稍后", null).setPositiveButton("立即更新", (d, w) -> openDownload(release)).create();
        // Clearing dialog on dismiss lets showIfReady run again, while the null test above stops a
        // second dialog from stacking on an open one.
        dialog.setOnDismissListener(d -> dialog = null); dialog.show();
    }
    private void openDownload(Release release) {
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.url())).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException | SecurityException e) {
            promptedVersion = 0; // Allow the prompt to show again later.
            Toast.makeText(activity, "无法打开浏览器，请在浏览器打开小猫语岛官网下载新版。", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * shutdownNow interrupts a running fetch; any result posted afterwards is ignored by the
     * closed test in the UI lambda.
     */
    void close() { closed = true; if (dialog != null) dialog.dismiss(); worker.shutdownNow(); }

    private static String fetchManifest() throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(RELEASE_URL).openConnection();
        try { connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache"); connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(4000); connection.setReadTimeout(4000);
            // Redirects are not followed, so a 3xx reply fails here as an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Release file unavailable");
            // A missing Content-Length reads as -1 and passes, so the loop below enforces the same
            // 4096-byte cap as bytes arrive; for example, 4000 bytes read plus 512 more exceeds
            // it.
            if (connection.getContentLength() > MAX_MANIFEST_BYTES) throw new IOException("Release file too large");
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[512]; int n; while ((n = in.read(buffer)) != -1) {
                    if (out.size() + n > MAX_MANIFEST_BYTES) throw new IOException("Release file too large");
                    out.write(buffer, 0, n); }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); }
    }

    static Release parseRelease(String text, String packageName, int currentVersion) throws JSONException {
        JSONObject object = new JSONObject(text);
        // Only an Integer equal to 1 matches the schemaVersion test, so a string "1" fails; opt
        // returns null for absent keys, so any missing field makes the method return null.
        if (!Integer.valueOf(1).equals(object.opt("schemaVersion")) || !"official-download".equals(object.opt("channel"))
            || !packageName.equals(object.opt("packageName"))) return null;
        Object code = object.opt("versionCode"); Object name = object.opt("versionName");
        // versionName must be three dot-separated numbers, such as 2.10.3, and versionCode must
        // exceed currentVersion, so an equal or older release yields null.
        if (!(code instanceof Integer) || ((Integer) code) <= currentVersion || !(name instanceof String)
            || !((String) name).matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")) return null;
        return new Release((Integer) code, (String) name);
    }
    static final class Release { final int code; final String name;
        Release(int code, String name) { this.code = code; this.name = name; }
        /**
         * For the name 2.10.3 this gives DOWNLOAD + xiaomaoyudao-2.10.3-android.apk; the name
         * pattern limits the inserted part to digits and dots.
         */
        String url() { return DOWNLOAD + "xiaomaoyudao-" + name + "-android.apk"; } }
}
