/*
 * Tests the update offer shown to copies installed from a downloaded file. The Harness rule serves
 * release.json, and checked waits until MainActivity's update object has finished its check. The
 * test moves the main looper clock forward between resumes, then compares the served versionCode
 * against the installed app. Store installs get no update object at all. parseRelease is checked
 * alone against the installed version 102.
 */
package dev.local.advancedenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The official update offer, checked each time MainActivity resumes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String PACKAGE = "dev.local.advancedenglish";
    @Rule public final Harness service = new Harness();

    private static void installedBy(String installer, int source) {
        // Uses the given installer for each installer name and the given package source.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setInstallSourceInfo(PACKAGE, installer, null, null, installer, installer, source);
    }

    private static String release(String versionCode, String versionName) {
        return "{\"schemaVersion\":1,\"channel\":\"official-download\",\"packageName\":\"" + PACKAGE
            + "\",\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\"}";
    }

    private static void checked(ActivityController<MainActivity> controller) throws InterruptedException {
        Object update = Harness.field(controller.get(), "update");
        // A check runs on resume in the background, so this waits for checking to go false before
        // anything is asserted.
        assertTrue(Harness.await(() -> !(Boolean) Harness.field(update, "checking")));
    }

    @Test public void offersANewerOfficialRelease() throws Exception {
        installedBy("com.google.android.packageinstaller", PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
        ActivityController<MainActivity> controller = Harness.start(120);
        // The first check runs before any release file is served.
        checked(controller);
        service.put("app.learning-app.example/download/android/release.json", release("102", "3.1.74"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        controller.pause().resume();
        checked(controller);
        // A release with versionCode 102 brings no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        service.put("app.learning-app.example/download/android/release.json", release("103", "3.2.0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        controller.pause().resume();
        checked(controller);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The title carries the release's versionName.
        assertEquals("发现新版本 3.2.0", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download address is built from the same host and the versionName, here 3.2.0.
        assertEquals("https://app.learning-app.example/download/android/xiaomaoyudao-3.2.0-android.apk", download.getDataString());
    }

    @Test public void storeInstallsGetNoOffer() {
        installedBy("com.android.vending", PackageInstaller.PACKAGE_SOURCE_STORE);
        // A store install gets no update object at all.
        assertNull(Harness.field(Harness.launch(120), "update"));
        installedBy("com.example.installer", PackageInstaller.PACKAGE_SOURCE_STORE);
        // With the same installer, the package source alone decides: store is false, and a
        // downloaded file is true.
        assertFalse(OfficialAndroidUpdate.usesOfficialDownload(Harness.launch(120)));
        installedBy("com.example.installer", PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
        assertTrue(OfficialAndroidUpdate.usesOfficialDownload(Harness.launch(120)));
    }

    @Test public void parseReleaseRules() throws Exception {
        assertNotNull(OfficialAndroidUpdate.parseRelease(release("103", "3.2.0"), PACKAGE, 102));
        // Refused in turn: a versionCode not above 102, a two-part or suffixed versionName, and a
        // quoted versionCode. Also refused below are a schemaVersion of 1.0, another channel, and
        // another package.
        String[] refused = {release("102", "3.2.0"), release("103", "3.2"), release("103", "3.2.0-beta"), release("\"103\"", "3.2.0"),
            release("103", "3.2.0").replace("\"schemaVersion\":1", "\"schemaVersion\":1.0"),
            release("103", "3.2.0").replace("official-download", "store"), release("103", "3.2.0").replace(PACKAGE, "dev.other")};
        for (String text : refused) assertNull(text, OfficialAndroidUpdate.parseRelease(text, PACKAGE, 102));
    }
}
