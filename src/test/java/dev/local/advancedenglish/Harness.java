/*
 * Test support shared by the Robolectric tests. As a JUnit rule, it starts StandInService over a
 * temporary folder, where files named by host and path become responses, and stops it afterwards.
 * Static helpers launch MainActivity with a chosen Chromium major in the user agent and read its
 * private web and token fields by reflection. Others fetch the registered XzdBridge and the last
 * evaluated script, and run work on a worker thread while idling the main looper, since the
 * WebView and the bridge call in from other threads.
 */
package dev.local.advancedenglish;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebSettings;

import standin.StandInService;

/** Runs the stand-in service around a test and plays the WebView's part for MainActivity. */
final class Harness extends ExternalResource {
    Path folder;
    private HttpsServer server;

    @Override protected void before() throws Throwable {
        folder = Files.createTempDirectory("standin");
        server = StandInService.start(folder);
        // Gives the App's root a plain answer by default; PagesTest replaces it to build redirect
        // chains.
        put("app.learning-app.example/index.html", "<p>service</p>");
    }

    @Override protected void after() {
        server.stop(0);
        // PagesTest sets this property to change the environment the service reports; clearing it
        // puts later tests back on the default.
        System.clearProperty("standin.environment");
    }

    void put(String path, String content) throws IOException {
        // path begins with the host name, so one folder holds answers for several hosts.
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static MainActivity launch(int chromeMajor) { return start(chromeMajor).get(); }

    static ActivityController<MainActivity> start(int chromeMajor) {
        // WebViewCompatibility reads the Chromium major from this user agent; in the tests 120
        // passes and 70 does not.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
            + chromeMajor + ".0.6099.230 Mobile Safari/537.36");
        // setup drives create, start, postCreate, resume and visible, so onResume has already run
        // when the controller returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView web(MainActivity activity) { return (WebView) field(activity, "web"); }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("XzdBridge");
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at fields declared on the runtime class itself, which is
            // MainActivity for every caller here.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException missing) {
            // A missing or renamed field fails the test as an AssertionError instead of returning
            // null.
            throw new AssertionError(missing);
        }
    }

    static String token(MainActivity activity) { return (String) field(activity, "token"); }

    static String lastScript(MainActivity activity) {
        // String.valueOf turns "no script evaluated yet" into the text null, which ListeningTest
        // strips before comparing.
        return String.valueOf(shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    /** Idles the main looper, as the running app would, until the condition holds or 10 s pass. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Each round checks first, then idles the looper and sleeps 5 ms. A condition already true
        // returns at once, and one still false after 10 000 ms gives false.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // A plain GET with no headers, marked as main frame and as neither a redirect nor a
            // gesture.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The WebView's request for the URL, made off the main thread as the WebView makes it. */
    static WebResourceResponse intercept(MainActivity activity, String url) throws Exception {
        WebView web = web(activity);
        return offMain(() -> shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url)));
    }

    /** Runs the task on a worker while the main looper is idled. */
    static <T> T offMain(Callable<T> task) throws Exception {
        FutureTask<T> result = new FutureTask<>(task);
        // await idles the main looper while the worker runs, so work the task posts to the main
        // thread gets done. get then returns the value or rethrows the task's exception wrapped in
        // ExecutionException.
        new Thread(result).start();
        await(result::isDone);
        return result.get();
    }

    static String body(WebResourceResponse response) throws IOException {
        // Reads the whole body as UTF-8 and closes both streams.
        try (InputStream input = response.getData(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            input.transferTo(output);
            return output.toString(StandardCharsets.UTF_8);
        }
    }
}
