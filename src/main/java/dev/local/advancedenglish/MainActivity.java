/*
 * Hosts the App in one WebView and acts as the page's native side. onCreate first reads the
 * Chromium version from the WebView's user agent. When that version is too old, it shows a message
 * and builds nothing else. Otherwise it installs AppClient, which serves or blocks requests for
 * the App's own host. It also installs the XzdBridge object, whose calls must carry the
 * per-activity token and are moved to the main thread before reaching the download, payment,
 * speech and listening helpers. Results go back to the page as window CustomEvents built by event.
 */
package dev.local.advancedenglish;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/** Shows the App in a WebView and carries out the native jobs its pages ask for through the bridge. */
public final class MainActivity extends Activity implements ListeningService.Listener {
    /**
     * AppClient serves or blocks only requests whose host equals this one; requests for any other
     * host go to the network untouched.
     */
    private static final String APP_HOST = Uri.parse(BuildConfig.BASE_ORIGIN).getHost();
    /** Made once per activity; CloudFrontend writes it into each page and every bridge call must carry it. */
    private final String token = UUID.randomUUID().toString();
    private WebView web;
    /**
     * frontend through update stay null when onCreate stops at the WebView version check, though
     * web is already built by then. onActivityResult and onDestroy test downloads for that case;
     * payments and speech are set in the same run, so that one test covers all three.
     */
    private CloudFrontend frontend;
    private AuthorizedDownloads downloads;
    private NativePayments payments;
    private AndroidSpeech speech;
    private OfficialAndroidUpdate update;
    /**
     * tablet is fixed at creation and is true when the smallest screen width is 600 dp or more.
     * resumed is true between onResume and onPause, and isInForeground and the update helper both
     * read it.
     */
    private boolean tablet, resumed;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // JavaScript and DOM storage are switched on before the check, which only reads the user
        // agent. In the tests, Chromium major 120 passes and 70 fails.
        if (!WebViewCompatibility.supported(settings.getUserAgentString(), BuildConfig.MIN_WEBVIEW_CHROMIUM)) {
            TextView message = new TextView(this);
            message.setText("系统 WebView 版本过低，请先更新 Android System WebView，再打开本应用。");
            setContentView(message);
            // Returning here loads no URL and registers no bridge, so an old WebView never reaches
            // the App.
            return;
        }
        setContentView(web);
        frontend = new CloudFrontend(this, settings.getUserAgentString());
        tablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        // Client and bridge are installed before loadUrl below, so the very first page request
        // already goes through AppClient and the page can reach XzdBridge.
        web.setWebViewClient(new AppClient());
        web.addJavascriptInterface(new Bridge(), "XzdBridge");
        downloads = new AuthorizedDownloads(this, web);
        payments = new NativePayments(this);
        speech = new AndroidSpeech(this);
        // The WeakReference keeps this static hook from holding the activity reachable after it is
        // destroyed.
        ListeningService.listener = new WeakReference<>(this);
        if (BuildConfig.OFFICIAL_DOWNLOAD_UPDATES && OfficialAndroidUpdate.usesOfficialDownload(this)) {
            // The lambda reads resumed on each call, so the helper sees the current foreground
            // state rather than the value at creation.
            update = new OfficialAndroidUpdate(this, () -> resumed);
        }
        web.loadUrl(BuildConfig.BASE_ORIGIN + BuildConfig.ENTRY_PATH);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // update.check runs on every resume, including the first one right after onCreate.
        if (update != null) update.check();
    }

    @Override protected void onPause() {
        // resumed is cleared before super.onPause, so anything asking isInForeground during the
        // pause already sees false.
        resumed = false;
        super.onPause();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // downloads.result returns true when the result belongs to its save picker; DownloadsTest
        // delivers the picked document this way. Any other result, and every result on an old
        // WebView, goes to the default handling.
        if (downloads == null || !downloads.result(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onDestroy() {
        if (downloads != null) { downloads.close(); payments.close(); speech.shutdown(); }
        if (update != null) update.close();
        super.onDestroy();
    }

    /** Sends the page a window CustomEvent, as AuthorizedDownloads sends xzd:download. */
    private void event(String name, String detail) {
        // detail is pasted in as a JavaScript expression, so callers pass object text whose
        // strings went through JSONObject.quote. For example, name xzd:listening with detail
        // {token:"listen-abc",action:"started"} gives the exact script ListeningTest compares
        // against.
        String script = "window.dispatchEvent(new CustomEvent('" + name + "',{detail:" + detail + "}))";
        // WebView calls belong on the main thread, while bridge callbacks and service listeners
        // may arrive on other threads. runOnUiThread runs the script at once when already on the
        // main thread.
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    @Override public void onListeningCommand(String listenToken, String action) {
        // Forwards each ListeningService command to the page with both strings JSON-quoted;
        // ListeningTest sees started, pause, stale and sleep.
        event("xzd:listening", "{token:" + JSONObject.quote(listenToken) + ",action:" + JSONObject.quote(action) + "}");
    }

    @Override public boolean isInForeground() { return resumed; }

    /** Asks the page for the position in milliseconds of its playing audio or video element, -1 when none plays. */
    @Override public void probeListeningPosition(String listenToken, LongConsumer consumer) {
        // evaluateJavascript hands back the script's result as JSON text: 12346 for 12.3456 s of
        // playback, or -1 when no element plays. Anything Long.parseLong cannot read, such as
        // null, also becomes -1, so the consumer always receives a number.
        web.evaluateJavascript("(function(){var m=Array.prototype.find.call(document.querySelectorAll('audio,video'),"
            + "function(e){return !e.paused;});return m?Math.round(m.currentTime*1000):-1;})()", value -> {
            long position;
            try { position = Long.parseLong(value); } catch (NumberFormatException unknown) { position = -1L; }
            consumer.accept(position);
        });
    }

    /** Serves the App's pages and bundled assets; the WebView calls shouldInterceptRequest off the main thread. */
    private final class AppClient extends WebViewClient {
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Returning null lets the WebView fetch the request itself; PagesTest shows another
            // host's script getting null.
            if (!APP_HOST.equals(uri.getHost())) return null;
            String path = uri.getPath();
            try {
                // The raw URL is checked before any path routing. So a path with encoded dot
                // segments, such as /assets/%2e%2e/index.html, gets 403 even though it starts with
                // an asset prefix.
                if (!OriginPolicy.trusted(uri.toString())) return CloudFrontend.blocked();
                // Pages are rendered with the token and the tablet flag written in; PagesTest
                // finds them in the body as {token: ..., tablet: false, wechatPay: false}.
                if (CloudFrontend.page(path)) return frontend.document(path, token, tablet);
                if (path.startsWith("/__ae_android__/") || path.startsWith("/assets/word-audio/")
                        || path.startsWith("/assets/pdfjs/6.3.289/")) {
                    WebResourceResponse asset = frontend.asset(uri);
                    // A path under an asset prefix with no bundled file, such as an unknown
                    // word-audio clip, is refused instead of being sent to the network.
                    return asset == null ? CloudFrontend.blocked() : asset;
                }
                // Anything else on the App's origin is the service's own, reached only on the verified route.
                return frontend.routeSelected() ? null : CloudFrontend.blocked();
            } catch (IOException failed) {
                // Any IOException from rendering or loading is answered with the same 403 as a
                // blocked request.
                return CloudFrontend.blocked();
            }
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Returning false keeps the navigation inside the WebView. That happens for the App's
            // trusted URLs and, per PagesTest, for a sibling host of the App's domain that
            // OriginPolicy.sourceSite accepts.
            if (OriginPolicy.trusted(url) || OriginPolicy.sourceSite(url)) return false;
            // Every other link goes to whichever app handles ACTION_VIEW, and with none installed
            // the click is dropped. True is returned either way, so the WebView does not load it.
            try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (ActivityNotFoundException ignored) {}
            return true;
        }
    }

    /**
     * Lets bridge lambdas parse JSON without catching the checked JSONException themselves.
     */
    private interface Job { void run() throws JSONException; }

    /** The page's native calls. Each carries the page's token first; a call with another token does nothing. */
    final class Bridge {
        /**
         * JavascriptInterface methods are called on a WebView background thread. The token is
         * compared there, and only matching calls are posted to the main thread where the helpers
         * live. A JSONException from a malformed request ends the job, and the page gets no event.
         */
        private void run(String pageToken, Job job) {
            if (!token.equals(pageToken)) return;
            runOnUiThread(() -> { try { job.run(); } catch (JSONException malformed) {} });
        }

        /** Answers a question about the running listening session on the main thread; false when none runs. */
        private boolean ask(String pageToken, Predicate<ListeningService> question) {
            if (!token.equals(pageToken)) return false;
            FutureTask<Boolean> answer = new FutureTask<>(() -> {
                ListeningService service = ListeningService.instance;
                return service != null && question.test(service);
            });
            // Blocks the calling bridge thread until the main thread has read
            // ListeningService.instance and answered, so the page gets a synchronous boolean. When
            // the caller is already on the main thread, as in ListeningTest, runOnUiThread runs
            // the task inline and get returns at once.
            runOnUiThread(answer);
            // Interruption, or an exception thrown by the question, reads as false, the same
            // answer as when no session runs.
            try { return answer.get(); } catch (InterruptedException | ExecutionException failed) { return false; }
        }

        @JavascriptInterface public void download(String pageToken, String request) {
            // The request is the JSON object DownloadsTest builds: id, kind, url, fileName, and
            // expiresAt in epoch milliseconds.
            run(pageToken, () -> downloads.start(new JSONObject(request)));
        }

        @JavascriptInterface public void cancelDownload(String pageToken, String id) {
            run(pageToken, () -> downloads.cancel(id));
        }

        @JavascriptInterface public void pay(String pageToken, String request) {
            // The payment result arrives later through the callback and becomes an xzd:payment
            // event carrying the request id and status.
            run(pageToken, () -> payments.pay(new JSONObject(request), (id, status) -> event("xzd:payment",
                "{requestId:" + JSONObject.quote(id) + ",status:" + JSONObject.quote(status) + "}")));
        }

        @JavascriptInterface public void startListening(String pageToken, String session) {
            run(pageToken, () -> {
                JSONObject values = new JSONObject(session);
                // Starts ListeningService in the foreground with the session fields copied into
                // extras. Missing numbers become 0, a missing token becomes the empty string and a
                // missing title becomes null. ListeningTest calls this again every 10 s to refresh
                // the same session.
                startForegroundService(new Intent(MainActivity.this, ListeningService.class)
                    .putExtra("token", values.optString("token")).putExtra("title", values.optString("title", null))
                    .putExtra("position", values.optLong("position")).putExtra("duration", values.optLong("duration"))
                    .putExtra("sleep", values.optLong("sleep")).putExtra("revision", values.optLong("revision"))
                    .putExtra("audioOnly", values.optBoolean("audioOnly")));
            });
        }

        @JavascriptInterface public void stopListening(String pageToken, String listenToken) {
            // A plain startService with action pause; ListeningTest shows the service then sending
            // a pause event and stopping itself.
            run(pageToken, () -> startService(new Intent(MainActivity.this, ListeningService.class)
                .setAction("pause").putExtra("token", listenToken)));
        }

        @JavascriptInterface public boolean holdForNextEpisode(String pageToken, String listenToken) {
            // ListeningTest shows this false when no session runs and for an audioOnly session,
            // and true right after a video session starts.
            return ask(pageToken, service -> service.holdForNextEpisode(listenToken));
        }

        @JavascriptInterface public boolean canContinueQueue(String pageToken, String listenToken) {
            return ask(pageToken, service -> service.canContinueQueue(listenToken));
        }

        @JavascriptInterface public void speak(String pageToken, String id, String text) {
            // The WAV bytes are Base64-encoded without line breaks and quoted into the event. A
            // null wave is sent as audio:null, so the page still hears back for that id.
            run(pageToken, () -> speech.speak(id, text, wave -> event("xzd:speech", "{id:" + JSONObject.quote(id)
                + ",audio:" + (wave == null ? "null" : JSONObject.quote(Base64.encodeToString(wave, Base64.NO_WRAP))) + "}")));
        }

        @JavascriptInterface public void stopSpeaking(String pageToken) {
            run(pageToken, () -> speech.stop());
        }
    }
}
