/*
 * Drives AuthorizedDownloads end to end through the bridge against the StandInService server. Each
 * test files responses under host-and-path names with a suffix, asks for a download, confirms the
 * dialog, answers the document picker and reads the event the page then receives. Saved bytes land
 * in one stream shared by the test, so each test checks what reached it.
 */
package dev.local.advancedenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saving authorized downloads that the page asks for through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String APP = "https://app.learning-app.example";
    /**
     * Sixteen hex characters after /api/downloads/; refusesBadTicketsAndBusyStartsAndCancels shows
     * a shorter path refused as an invalid ticket.
     */
    private static final String TICKET = "/api/downloads/ticket_0123456789abcdef";
    @Rule public final Harness service = new Harness();
    /**
     * Every picker URI registered in a test writes into this one stream, so a refused save leaves
     * it as the previous save left it.
     */
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    private MainActivity activity;
    /**
     * Counter that gives each request a distinct id, e.g. dl1abcdefghijk and then dl2abcdefghijk.
     */
    private int ids;

    @Before public void launch() { activity = Harness.launch(120); }

    private String download(String kind, String url, String name, long expiresIn) throws Exception {
        String id = "dl" + (++ids) + "abcdefghijk";
        Harness.bridge(activity).download(Harness.token(activity), new JSONObject().put("id", id)
            .put("kind", kind).put("url", url).put("fileName", name)
            .put("expiresAt", System.currentTimeMillis() + expiresIn).toString());
        return id;
    }

    private AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /** Asks through the bridge, chooses a place in the save picker, and gives the event the page then gets. */
    private String save(String kind, String url, String name) throws Exception {
        String id = download(kind, url, name, 300_000);
        // The confirmation dialog's message begins with the file name followed by a newline.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(name + "\n"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the main-thread work the click posted before the picker intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri place = Uri.parse("content://documents/" + name);
        shadowOf(activity.getContentResolver()).registerOutputStream(place, saved);
        // Delivering the result calls MainActivity.onActivityResult, which hands it to
        // AuthorizedDownloads.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(place));
        // The transfer finishes off the main thread, so await idles the looper until the last
        // script names this id.
        assertTrue(Harness.await(() -> script().contains(id)));
        return script();
    }

    private String script() { return Harness.lastScript(activity); }

    @Test public void savesAPdfThroughTheBridge() throws Exception {
        service.put("app.learning-app.example" + TICKET + ".pdf", "%PDF-1.7 lesson");
        assertTrue(save("document", APP + TICKET, "lesson.pdf").contains("status:\"saved\""));
        assertEquals("%PDF-1.7 lesson", saved.toString("UTF-8"));
    }

    @Test public void savesMagazinePdfsOfTheAppsPages() throws Exception {
        service.put("app.learning-app.example/api/v3/magazine/issue-2/pdf-download.pdf", "%PDF-1.4 issue two");
        // A magazine PDF route of the App's pages is accepted even though it is not a ticket path.
        assertTrue(save("document", APP + "/api/v3/magazine/issue-2/pdf-download", "issue-2.pdf").contains("saved"));
        assertEquals("%PDF-1.4 issue two", saved.toString("UTF-8"));
    }

    @Test public void onlyMediaRedirectsToTheMediaHost() throws Exception {
        service.put("app.learning-app.example" + TICKET + ".redirect", "https://media.vendor.example/clip.mp4");
        service.put("media.vendor.example/clip.mp4", "mp4 clip");
        assertTrue(save("media", APP + TICKET, "clip.mp4").contains("status:\"saved\""));
        assertEquals("mp4 clip", saved.toString("UTF-8"));
        // The same redirect is refused for a document, and in the next case a media redirect back
        // to the App's own host is refused too.
        assertTrue(save("document", APP + TICKET, "clip.pdf").contains("DOWNLOAD_REDIRECT_REJECTED"));
        service.put("app.learning-app.example" + TICKET + ".redirect", "https://app.learning-app.example/clip.mp4");
        assertTrue(save("media", APP + TICKET, "clip.mp4").contains("DOWNLOAD_REDIRECT_REJECTED"));
    }

    @Test public void documentsMustBePdfs() throws Exception {
        service.put("app.learning-app.example" + TICKET + ".html", "<p>sign in</p>");
        // An HTML answer fails the type check even though the requested file name ends in .pdf.
        assertTrue(save("document", APP + TICKET, "lesson.pdf").contains("DOWNLOAD_FILE_TYPE_INVALID"));
        service.folder.resolve("app.learning-app.example" + TICKET + ".html").toFile().delete();
        service.put("app.learning-app.example" + TICKET + ".pdf", "not a pdf");
        // A .pdf entry whose body is not a PDF fails as well; saved stays empty, so neither
        // failure wrote any bytes.
        assertTrue(save("document", APP + TICKET, "lesson.pdf").contains("DOWNLOAD_FILE_TYPE_INVALID"));
        assertEquals(0, saved.size());
    }

    @Test public void refusesBadTicketsAndBusyStartsAndCancels() throws Exception {
        String id = download("document", APP + "/api/downloads/short", "lesson.pdf", 300_000);
        assertTrue(script().contains(id) && script().contains("DOWNLOAD_TICKET_INVALID"));
        id = download("document", APP + TICKET, "lesson.pdf", -1);
        assertTrue(script().contains(id) && script().contains("DOWNLOAD_TICKET_INVALID"));
        // Neither refused request opened a confirmation dialog.
        assertNull(dialog());

        String first = download("document", APP + TICKET, "lesson.pdf", 300_000);
        id = download("document", APP + TICKET, "other.pdf", 300_000);
        // A second start while the first dialog is still open is refused as busy, and the first
        // keeps its dialog.
        assertTrue(script().contains(id) && script().contains("DOWNLOAD_BUSY"));
        // The negative button on the first request's dialog cancels that request.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(script().contains(first) && script().contains("status:\"cancelled\""));

        id = download("media", APP + TICKET, "clip.mp4", 300_000);
        // Cancelling through the bridge before any dialog answer ends the request as cancelled.
        Harness.bridge(activity).cancelDownload(Harness.token(activity), id);
        assertTrue(script().contains(id) && script().contains("status:\"cancelled\""));
    }
}
