/*
 * Tests AppClient's routing and CloudFrontend's page serving against the Harness server. It also
 * covers the link rule in shouldOverrideUrlLoading, the redirect limit of verifyEnvironment, and
 * OriginPolicy's checks on the raw URL text. Requests go through Harness.intercept so that they
 * run off the main thread, as they do in the WebView.
 */
package dev.local.advancedenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The App's pages and bundled assets through MainActivity's WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private static final String APP = "https://app.learning-app.example";
    @Rule public final Harness service = new Harness();

    @Test public void servesPagesAfterTheServiceShowsItsMarker() throws Exception {
        MainActivity activity = Harness.launch(120);
        String token = Harness.token(activity);
        for (String page : new String[] {"/", "/assessment.html"}) {
            WebResourceResponse response = Harness.intercept(activity, APP + page);
            assertEquals(200, response.getStatusCode());
            assertEquals("text/html", response.getMimeType());
            // The service's environment header is passed through; later in this test a staging
            // value makes the page answer 403.
            assertEquals("xzd-production", response.getResponseHeaders().get("X-XZD-Environment"));
            assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
            assertTrue(response.getResponseHeaders().get("Content-Security-Policy").contains("object-src 'none'"));
            // Each page carries the bridge token and flags as an object literal.
            assertTrue(Harness.body(response).contains(
                "{token: \"" + token + "\", tablet: false, wechatPay: false}"));
        }
        // Serving a page leaves a session cookie for the App's origin.
        assertTrue(CookieManager.getInstance().getCookie(APP + "/").startsWith("session="));
        // Once pages were served, other paths on the origin go to the network; in the next test,
        // with no page requested first, the same path gets 403.
        assertNull("the service's own API goes to the network", Harness.intercept(activity, APP + "/api/me"));

        System.setProperty("standin.environment", "xzd-staging");
        // A different environment value from the service makes page serving refuse with 403.
        assertEquals(403, Harness.intercept(activity, APP + "/").getStatusCode());
    }

    @Test public void servesBundledAssetsAndBlocksTheRest() throws Exception {
        MainActivity activity = Harness.launch(120);
        assertEquals("application/javascript", Harness.intercept(activity, APP + "/__ae_android__/frontend.js").getMimeType());
        assertEquals("audio/mpeg", Harness.intercept(activity, APP + "/assets/word-audio/hello.mp3").getMimeType());
        WebResourceResponse pdfjs = Harness.intercept(activity, APP + "/assets/pdfjs/6.3.289/pdf.mjs");
        assertEquals("application/javascript", pdfjs.getMimeType());
        assertTrue(Harness.body(pdfjs).contains("6.3.289"));
        // Refused here: unknown files under asset prefixes, unlisted prefixes, the API before any
        // page was served, and encoded dot segments.
        for (String blocked : new String[] {"/assets/word-audio/zebra.mp3", "/__ae_android__/nope.js", "/__xzd_legacy/x",
                "/api/me", "/assets/%2e%2e/index.html"}) {
            assertEquals(blocked, 403, Harness.intercept(activity, APP + blocked).getStatusCode());
        }
        // Other hosts are left to the network.
        assertNull(Harness.intercept(activity, "https://cdn.other.example/a.js"));
    }

    @Test public void linksLeaveTheWebViewOnlyForOtherSites() {
        MainActivity activity = Harness.launch(120);
        WebView web = Harness.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, Harness.request(APP + "/assessment.html")));
        // A sibling host of the App's domain also stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, Harness.request("https://learn.learning-app.example/unit-1")));
        assertTrue(client.shouldOverrideUrlLoading(web, Harness.request("https://news.other.example/")));
        // The outside link was handed to Android as an ACTION_VIEW intent.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.other.example/", outside.getDataString());
    }

    @Test public void verifyEnvironmentFollowsAtMostFourTrustedRequests() throws Exception {
        MainActivity activity = Harness.launch(120);
        Files.delete(service.folder.resolve("app.learning-app.example/index.html"));
        service.put("app.learning-app.example/index.redirect", "/a");
        service.put("app.learning-app.example/a.redirect", "/b");
        service.put("app.learning-app.example/b.redirect", "/c");
        service.put("app.learning-app.example/c.html", "three hops");
        // The index plus three redirects makes four requests, which is accepted.
        assertTrue(verifies(activity));
        Files.delete(service.folder.resolve("app.learning-app.example/c.html"));
        service.put("app.learning-app.example/c.redirect", "/d");
        service.put("app.learning-app.example/d.html", "four hops");
        // A fourth redirect makes a fifth request, which is refused.
        assertFalse(verifies(activity));
        service.put("app.learning-app.example/a.redirect", "https://media.vendor.example/");
        service.put("media.vendor.example/index.html", "media");
        // A redirect to a host outside the App's origin is refused even within the hop limit.
        assertFalse(verifies(activity));
    }

    private static boolean verifies(MainActivity activity) throws Exception {
        // Runs off the main thread like intercept does; an IOException counts as a refusal.
        return Harness.offMain(() -> {
            try {
                new CloudFrontend(activity, "test").verifyEnvironment(false);
                return true;
            } catch (IOException refused) {
                return false;
            }
        });
    }

    @Test public void originPolicyChecksTheRawPath() {
        assertTrue(OriginPolicy.trusted(APP + "/v3/lesson.html"));
        // An explicit :443, a double dot inside a segment name and a trailing dot are all allowed.
        assertTrue(OriginPolicy.trusted(APP + ":443/a..b/c."));
        // Refused: an empty segment, plain or encoded dot segments, an encoded slash or backslash,
        // user info, another port, plain http, and a host that only begins with the App's host.
        for (String refused : new String[] {APP + "//__xzd_legacy/x", APP + "/a/%2E%2E/b", APP + "/a%2fb", APP + "/a%5Cb",
                APP + "/a/../b", APP + "/./b", "https://user@app.learning-app.example/", APP + ":8443/",
                "http://app.learning-app.example/", "https://app.learning-app.example.evil/"}) {
            assertFalse(refused, OriginPolicy.trusted(refused));
        }
    }
}
