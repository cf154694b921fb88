/*
 * Serves the App's HTML pages and a pattern-limited set of packaged assets to a WebView from the
 * APK's assets, but only after a live request chain to the App origin ends in HTTP 200 with the
 * expected environment header. verifyEnvironment follows redirects by hand, copies every
 * Set-Cookie into WebView's cookie store and remembers the route cookie, which routeSelected later
 * checks is still present. document runs that verification on every page load, fills placeholders
 * in the page and wraps it with no-store headers through response. asset maps allowed request
 * paths to asset files and returns null for anything else.
 */
package dev.local.advancedenglish;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Serves bundled App pages and assets after verifying the service environment. */
final class CloudFrontend {
  private final Context context;
  private final String userAgent;
  /**
   * Set only after a successful verification; routeSelected falls back to it when no route cookie
   * name is configured.
   */
  private volatile boolean environmentVerified;
  /**
   * The name=value pair of the last route cookie received, with its attributes stripped.
   */
  private volatile String routeCookie;
  private static final Set<String> PAGES = new HashSet<>(Arrays.asList(
      "/", "/assessment.html", "/v3-cloud-workspace.html", "/v3-account-deletion.html"));

  CloudFrontend(Context context, String userAgent) {
    this.context = context;
    this.userAgent = userAgent;
  }

  static boolean page(String path) { return PAGES.contains(path); }

  private void installCookie(String url, String cookie) throws IOException {
    // The cookie write is posted to the main looper and this thread then blocks on it, so calling
    // from the main thread would wait on itself until the 5-second timeout.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IOException("Cookie verification requires a worker");
    }
    CountDownLatch done = new CountDownLatch(1);
    AtomicBoolean accepted = new AtomicBoolean(false);
    new Handler(Looper.getMainLooper()).post(() ->
        CookieManager.getInstance().setCookie(
            url, cookie, value -> { accepted.set(Boolean.TRUE.equals(value)); done.countDown(); }));
    try {
      // Fails if the main thread did not answer within 5 seconds or CookieManager reported the
      // cookie as rejected.
      if (!done.await(5, TimeUnit.SECONDS) || !accepted.get()) {
        throw new IOException("Service cookie was not accepted");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers further up can still see the interruption.
      Thread.currentThread().interrupt();
      throw new IOException("Service cookie verification interrupted", e);
    }
  }

  /**
   * Follows up to three trusted redirects (four requests) from the fixed App origin and requires
   * the production environment marker.
   */
  void verifyEnvironment(boolean proxy) throws IOException {
    String url = BuildConfig.BASE_ORIGIN + "/";
    for (int hop = 0; hop < 4; hop++) {
      // Each hop rechecks the URL, so a redirect to a disallowed origin fails before any request
      // is sent to it.
      if (!OriginPolicy.trusted(url)) throw new IOException("Untrusted service redirect");
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        // Redirects are followed manually so each Location can be checked and its cookies copied
        // before moving on.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Cookies are read from WebView's store, so those installed on earlier hops are sent on
        // later ones.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        int status = connection.getResponseCode();
        // Diagnostics appear only in debuggable builds and log the path, status, whether any
        // cookie exists and whether the marker matched, not the cookie values.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
          Log.i("AEEnvironment", "path=" + new URL(url).getPath() + " status=" + status
              + " cookiesPresent=" + (cookie != null && !cookie.isEmpty())
              + " marked=" + BuildConfig.ENVIRONMENT_MARKER.equals(
                  connection.getHeaderField("X-XZD-Environment")));
        }
        // WebView and HttpURLConnection do not share cookie storage; copy each
        // received cookie into WebView.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
          if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
          for (String value : header.getValue()) {
            installCookie(url, value);
            if (BuildConfig.ROUTE_COOKIE_NAME != null
                && value.startsWith(BuildConfig.ROUTE_COOKIE_NAME + "=")) {
              // Splitting on the first ';' keeps only name=value, e.g. "r=abc; Path=/" becomes
              // "r=abc", the exact form routeSelected looks for.
              routeCookie = value.split(";", 2)[0];
            }
          }
        }
        if (EnvironmentPolicy.redirect(status)) {
          String location = connection.getHeaderField("Location");
          if (location == null) throw new IOException("Missing service redirect");
          // Location is resolved against the current URL, so a relative value such as "/home"
          // becomes absolute on the same host.
          url = new URL(new URL(url), location).toString();
          continue;
        }
        if (!EnvironmentPolicy.accepted(
                url, status, connection.getHeaderField("X-XZD-Environment"))) {
          throw new IOException("Service verification failed (HTTP " + status
              + ", environment "
              + (connection.getHeaderField("X-XZD-Environment") == null
                  ? "missing" : connection.getHeaderField("X-XZD-Environment"))
              + ")");
        }
        // Writes the copied WebView cookies to persistent storage before success is recorded.
        CookieManager.getInstance().flush();
        environmentVerified = true;
        return;
      } finally {
        connection.disconnect();
      }
    }
    throw new IOException("Too many service redirects");
  }

  /** Whether the route cookie received during verification is still present. */
  boolean routeSelected() {
    // Without a configured route cookie name, a completed verification alone counts as a selected
    // route.
    if (BuildConfig.ROUTE_COOKIE_NAME == null) return environmentVerified;
    String cookies = CookieManager.getInstance().getCookie(BuildConfig.BASE_ORIGIN + "/");
    if (routeCookie == null || cookies == null) return false;
    // The cookie header is split on ';' and each part trimmed so it can equal the stored
    // name=value exactly.
    for (String cookie : cookies.split(";")) {
      if (cookie.trim().equals(routeCookie)) return true;
    }
    return false;
  }

  WebResourceResponse asset(Uri uri) throws IOException {
    String path = uri.getPath();
    // A null result means this class serves nothing for the URI.
    if (!OriginPolicy.trusted(uri.toString()) || path == null) return null;
    if (path.equals("/__ae_android__/frontend.js")) {
      return response("application/javascript",
          context.getAssets().open("web/PackagedFrontend.js"));
    }
    if (path.equals("/__ae_android__/bridge.js")) {
      return response("application/javascript",
          context.getAssets().open("web/android-bridge.js"));
    }
    // The pattern allows only lowercase letters, digits and hyphens in the name, so no '/' or '..'
    // reaches the asset path; a missing word file yields null rather than an exception.
    if (path.startsWith("/assets/word-audio/")
        && path.matches("/assets/word-audio/[a-z0-9-]+\\.mp3")) {
      try {
        return response("audio/mpeg", context.getAssets().open("web" + path));
      } catch (FileNotFoundException missingWord) {
        return null;
      }
    }
    // PDF.js files are served only from their version-locked directory.
    if (path.startsWith("/assets/pdfjs/6.3.289/")
        && path.matches("/assets/pdfjs/6\\.3\\.289/[A-Za-z0-9_./-]+")) {
      // MIME is chosen by extension: .js and .mjs as JavaScript, .wasm as WebAssembly, anything
      // else as octet-stream.
      String mime = path.endsWith(".js") || path.endsWith(".mjs")
          ? "application/javascript" : path.endsWith(".wasm")
          ? "application/wasm" : "application/octet-stream";
      return response(mime, context.getAssets().open("web" + path));
    }
    return null;
  }

  WebResourceResponse document(String page, String token, boolean tablet) throws IOException {
    // Unknown pages are rejected before any network work; verification then runs on every page
    // load and throws on failure, so no page is returned unverified.
    if (!page(page)) throw new IOException("Unknown App page");
    verifyEnvironment(false);
    // "/" maps to index.html and other pages drop the leading slash, e.g. "/assessment.html"
    // becomes "assessment.html".
    String asset = page.equals("/") ? "index.html" : page.substring(1);
    String html;
    try (InputStream input = context.getAssets().open("web/" + asset);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] data = new byte[8192];
      for (int read; (read = input.read(data)) != -1; ) output.write(data, 0, read);
      html = new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
    // Placeholders are replaced as plain text: the bridge token verbatim, then the tablet and
    // payment-configured flags as the literals true or false.
    html = html.replace("__AE_BRIDGE_TOKEN__", token)
        .replace("__AE_TABLET__", tablet ? "true" : "false")
        .replace("__AE_WECHAT_PAY__",
            WechatPayments.configured(context) ? "true" : "false");
    return response("text/html",
        new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * An empty 403 with no-store, for requests that must receive no content.
   */
  static WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
        Collections.singletonMap("Cache-Control", "no-store"),
        new ByteArrayInputStream(new byte[0]));
  }

  private WebResourceResponse response(String mime, InputStream data) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    // Only HTML gets the content security policy and the environment header, the same header
    // verifyEnvironment demands from the service.
    if (mime.equals("text/html")) {
      headers.put("Content-Security-Policy",
          "object-src 'none'; frame-src 'self'; base-uri 'self'; form-action 'self'");
      headers.put("X-XZD-Environment", BuildConfig.ENVIRONMENT_MARKER);
    }
    return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, data);
  }
}
