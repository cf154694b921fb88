/*
 * Runs one user-confirmed file download at a time from the WebView page to a location the user
 * picks, and reports each outcome back to the page as a DOM event. start checks the request and
 * shows a confirmation dialog. The dialog's positive button opens the system create-document
 * picker, and the activity must pass the picker's outcome to result. result fetches the file on
 * one background thread into a cache temp file, checks status, type, size and PDF header, then
 * copies it to the chosen content URI. The id in active is the shared guard: complete clears it,
 * and the worker polls it to abort.
 */
package dev.local.advancedenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AuthorizedDownloads {
    /**
     * result returns false for any other request code, so the activity can hand those results to
     * other handlers.
     */
    static final int REQUEST_SAVE = 82;
    /**
     * active is empty when idle and is volatile because the worker polls it. pending and
     * pendingMagazinePdf carry the request from start to result. connection is volatile so cancel
     * on the UI thread can disconnect the worker's current request.
     */
    private final Activity activity; private final WebView web; private final ExecutorService worker = Executors.newSingleThreadExecutor(); private volatile String active = ""; private String pickerRequest = ""; private JSONObject pending; private boolean pendingMagazinePdf; private volatile HttpURLConnection connection; private AlertDialog confirmation;
    AuthorizedDownloads(Activity act, WebView view) { activity = act; web = view; }
    void start(JSONObject request) {
        // A busy rejection calls event directly rather than fail, so it does not clear active for
        // the download already running.
        if (!active.isEmpty() || !pickerRequest.isEmpty()) { event(request.optString("id"), "failed", "destination", "DOWNLOAD_BUSY", 0); return; }
        String id = request.optString("id"); String url = request.optString("url"); String name = request.optString("fileName"); String kind = request.optString("kind");
        boolean magazinePdf = "document".equals(kind) && DownloadPolicy.magazinePdf(web.getUrl(), url);
        // expiresAt must lie in the future but no more than 600000 ms ahead. For example, now plus
        // 700000 is rejected. A document kind requires a .pdf name, and a media kind forbids one.
        if (!Arrays.asList("document", "media").contains(kind) || !id.matches("dl[a-zA-Z0-9]{10,50}") || !(ticket(url) || magazinePdf) || !safeName(name) || "document".equals(request.optString("kind")) != name.toLowerCase().endsWith(".pdf") || request.optLong("expiresAt") <= System.currentTimeMillis() || request.optLong("expiresAt") > System.currentTimeMillis() + 600_000L) { event(id, "failed", "ticket", "DOWNLOAD_TICKET_INVALID", 0); return; }
        // active is set before the dialog shows, so a second start during confirmation gets
        // DOWNLOAD_BUSY.
        active = id; pending = request; pendingMagazinePdf = magazinePdf;
        // Each button checks that its id is still active, so a dialog left over after cancel does
        // nothing. pickerRequest is set before launching the picker and reset if the launch
        // throws.
        confirmation = new AlertDialog.Builder(activity).setTitle("保存学习资料").setMessage(name + "\n仅限本人学习使用，请保留水印，不得传播。").setPositiveButton("选择保存位置", (dialog, ignored) -> { if (!id.equals(active)) return; Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(name.toLowerCase().endsWith(".pdf") ? "application/pdf" : "application/octet-stream").putExtra(Intent.EXTRA_TITLE, name); pickerRequest = id; try { activity.startActivityForResult(intent, REQUEST_SAVE); } catch (RuntimeException exception) { pickerRequest = ""; fail(id, "destination", "DOWNLOAD_PICKER_UNAVAILABLE", 0); } }).setNegativeButton("取消", (dialog, ignored) -> finish(id, "cancelled")).setOnCancelListener(dialog -> finish(id, "cancelled")).show();
    }
    static boolean ticket(String url) { return DownloadPolicy.ticket(url); }
    /**
     * The name must be 1 to 180 characters, with no slashes, control characters or reserved
     * characters, and must end in a listed extension in any case. For example, "Notes.PDF" passes
     * and "a/b.pdf" fails.
     */
    static boolean safeName(String name) { return name != null && !name.isEmpty() && name.length() <= 180 && !name.matches(".*[\\\\/\\x00-\\x1f<>:\"|?*].*") && name.toLowerCase().matches(".+\\.(pdf|mp4|mp3|m4a|webm|ogg|wav|vtt|srt)"); }
    static boolean redirectAllowed(URL target) { return DownloadPolicy.redirect(target.toString()); }
    boolean result(int requestCode, int resultCode, Intent data) {
        // pickerRequest is cleared on every save result. A result that arrives after cancel still
        // returns true but does nothing.
        if (requestCode != REQUEST_SAVE) return false; String id = pickerRequest; pickerRequest = ""; JSONObject request = pending; if (id.isEmpty() || !id.equals(active) || request == null) return true; boolean magazine = pendingMagazinePdf; pending = null;
        // RESULT_OK without a URI counts as a failure. Any other result code counts as the user
        // cancelling.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) { if (resultCode == Activity.RESULT_OK) fail(id, "destination", "DOWNLOAD_DESTINATION_MISSING", 0); else finish(id, "cancelled"); return true; }
        Uri destination = data.getData(); if (!"content".equals(destination.getScheme())) { fail(id, "destination", "DOWNLOAD_DESTINATION_INVALID", 0); return true; }
        // The cookie and user agent are read here on the UI thread and captured for the worker.
        String cookie = CookieManager.getInstance().getCookie(request.optString("url")); String userAgent = web.getSettings().getUserAgentString();
        worker.execute(() -> {
            // phase decides whether an unexpected exception is reported as a transfer error or a
            // storage write error.
            File temp = null; String code = "DOWNLOAD_TRANSFER_IO"; int status = 0; String phase = "transfer"; Error fatal = null;
            try {
                // Expiry is checked again because time may have passed while the picker was open.
                if (request.optLong("expiresAt") <= System.currentTimeMillis()) throw new TransferFailure("DOWNLOAD_TICKET_EXPIRED");
                temp = File.createTempFile("ae-export-", ".part", activity.getCacheDir());
                URL remote = new URL(request.getString("url")); long limit; int redirects = 0; boolean initial = true; while (true) {
                    if (!id.equals(active)) throw new IOException("cancelled");
                    connection = (HttpURLConnection) remote.openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000); connection.setRequestProperty("User-Agent", userAgent); connection.setRequestProperty("Cache-Control", "no-store"); connection.setRequestProperty("Accept-Encoding", "identity");
                    // Cookie and device headers go only with the first request, never to redirect targets.
                    if (initial) {
                        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                        JSONObject headers = request.optJSONObject("headers"); if (headers != null) for (String header : new String[]{"X-Device-Id","X-Device-Name","X-Device-Name-Encoded","X-Device-Fingerprint","X-Device-Family","X-Device-Physical-Profile"}) { String value = headers.optString(header); if (value.length() <= 1024 && !value.contains("\r") && !value.contains("\n")) connection.setRequestProperty(header, value); }
                    }
                    status = connection.getResponseCode(); phase = "transfer";
                    // Magazine PDFs reject any 3xx response, including ones the loop would
                    // otherwise follow.
                    if (magazine && status >= 300 && status < 400) throw new TransferFailure("DOWNLOAD_REDIRECT_REJECTED");
                    if (status == 302 || status == 303 || status == 307 || status == 308) {
                        // Location is resolved against the current URL. Only media may follow a
                        // redirect, for at most three hops, and each target must pass
                        // redirectAllowed. A fourth hop makes redirects 4, which is over 3, so it
                        // is rejected. Other 3xx codes such as 301 leave the loop and fail as
                        // non-200.
                        initial = false; remote = new URL(remote, connection.getHeaderField("Location")); connection.disconnect(); connection = null; if (!"media".equals(request.optString("kind")) || ++redirects > 3 || !redirectAllowed(remote)) throw new TransferFailure("DOWNLOAD_REDIRECT_REJECTED"); continue;
                    }
                    break;
                } String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase(); if (status != 200) throw new TransferFailure("DOWNLOAD_HTTP_REJECTED"); if (type.contains("text/html") || type.contains("json") || (magazine && !"application/pdf".equals(type.split(";", 2)[0].trim())) || ("document".equals(request.optString("kind")) && !type.startsWith("application/pdf"))) throw new TransferFailure("DOWNLOAD_FILE_TYPE_INVALID"); limit = magazine ? 40L * 1024L * 1024L : "document".equals(request.optString("kind")) ? 64L * 1024L * 1024L : 2L * 1024L * 1024L * 1024L; if (connection.getContentLengthLong() > limit) throw new TransferFailure("DOWNLOAD_FILE_TOO_LARGE");
                // The byte count is checked against the limit before each write. An empty body, or
                // one that differs from a declared length, is reported as incomplete.
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) { byte[] buffer = new byte[65536]; long total = 0; for (int size; (size = input.read(buffer)) != -1;) { if (!id.equals(active)) throw new IOException("cancelled"); total += size; if (total > limit) throw new TransferFailure("DOWNLOAD_FILE_TOO_LARGE"); output.write(buffer, 0, size); } if (total == 0 || connection.getContentLengthLong() >= 0 && total != connection.getContentLengthLong()) throw new TransferFailure("DOWNLOAD_BODY_INCOMPLETE"); }
                // A document must start with the five bytes "%PDF-". After this, failures are
                // storage errors reported with status 0.
                connection.disconnect(); connection = null; if (!id.equals(active)) throw new IOException("cancelled"); if ("document".equals(request.optString("kind"))) { try (DataInputStream input = new DataInputStream(new FileInputStream(temp))) { byte[] head = new byte[5]; try { input.readFully(head); } catch (EOFException exception) { throw new TransferFailure("DOWNLOAD_BODY_INCOMPLETE"); } if (!"%PDF-".equals(new String(head, StandardCharsets.US_ASCII))) throw new TransferFailure("DOWNLOAD_FILE_TYPE_INVALID"); } } phase = "save"; status = 0;
                try (FileInputStream input = new FileInputStream(temp); OutputStream output = activity.getContentResolver().openOutputStream(destination, "w")) { if (output == null) throw new IOException("save unavailable"); byte[] buffer = new byte[65536]; for (int size; (size = input.read(buffer)) != -1;) { if (!id.equals(active)) throw new IOException("cancelled"); output.write(buffer, 0, size); } }
                code = "saved";
            } catch (TransferFailure exception) { code = exception.code; } catch (Exception exception) { code = "save".equals(phase) ? "DOWNLOAD_STORAGE_WRITE_FAILED" : "DOWNLOAD_TRANSFER_IO"; } catch (Error error) { fatal = error; code = "save".equals(phase) ? "DOWNLOAD_STORAGE_WRITE_FAILED" : "DOWNLOAD_TRANSFER_IO"; } finally {
                // The temp file is deleted on every path, whether the download succeeds or fails.
                if (connection != null) connection.disconnect(); connection = null; if (temp != null) temp.delete();
                // On any failure, the document the picker created is deleted so no partial file
                // remains. Errors from the delete are ignored.
                if (!"saved".equals(code)) try { DocumentsContract.deleteDocument(activity.getContentResolver(), destination); } catch (Exception ignored) {}
            }
            // The outcome is reported on the UI thread through finish or fail, which do nothing if
            // cancel already cleared active.
            String saved = code; String savePhase = phase; int finalStatus = status; activity.runOnUiThread(() -> { if ("saved".equals(saved)) finish(id, "saved"); else fail(id, savePhase, saved, finalStatus); });
            // An Error is rethrown only after the page has been told of the failure.
            if (fatal != null) throw fatal;
        });
        return true;
    }
    /**
     * Reporting clears active first, and disconnecting then unblocks a pending read, so the worker
     * stops at its next check.
     */
    void cancel(String id) { if (!id.isEmpty() && id.equals(active)) { finish(id, "cancelled"); HttpURLConnection current = connection; if (current != null) current.disconnect(); } }
    private void finish(String id, String status) { complete(id, status, "", "", 0); }
    private void fail(String id, String phase, String code, int status) { complete(id, "failed", phase, code, status); }
    private void complete(String id, String status, String phase, String code, int httpStatus) {
        // complete is where active is cleared. Ignoring other ids stops a late callback from
        // ending a newer download.
        if (!id.equals(active)) return; active = ""; pending = null; pendingMagazinePdf = false; if (confirmation != null) { confirmation.dismiss(); confirmation = null; }
        event(id, status, phase, code, httpStatus);
    }
    private void event(String id, String status, String phase, String code, int httpStatus) {
        // A null id, or one longer than 80 characters, produces no event at all.
        if (id == null || id.length() > 80) return;
        // JSONObject.quote turns each value into a quoted string literal that is safe to embed in
        // the script.
        String script = "window.dispatchEvent(new CustomEvent('xzd:download',{detail:{id:" + JSONObject.quote(id) + ",status:" + JSONObject.quote(status) + ",phase:" + JSONObject.quote(phase) + ",code:" + JSONObject.quote(code) + ",httpStatus:" + httpStatus + "}}))";
        web.evaluateJavascript(script, null);
    }
    /**
     * shutdownNow interrupts the worker after cancel has reported the active download.
     */
    void close() { cancel(active); worker.shutdownNow(); }
    /**
     * TransferFailure is an IOException carrying a code, and it is caught before the generic
     * Exception handler so its code is kept.
     */
    private static final class TransferFailure extends IOException { final String code; TransferFailure(String value) { code = value; } }
}
