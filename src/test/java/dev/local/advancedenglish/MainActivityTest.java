/*
 * Checks MainActivity's start under Robolectric with the Harness server running. It covers the
 * first load, the HTML page served for it, the message shown instead on an old WebView, and
 * keeping the same activity through a screen rotation.
 */
package dev.local.advancedenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: MainActivity as Robolectric launches it, showing the App from the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final Harness service = new Harness();

    @Test public void startsTheApp() throws Exception {
        MainActivity activity = Harness.launch(120);
        // BASE_ORIGIN plus ENTRY_PATH resolves to the root of the App's origin in this build.
        assertEquals("https://app.learning-app.example/", shadowOf(Harness.web(activity)).getLastLoadedUrl());
        WebResourceResponse page = Harness.intercept(activity, "https://app.learning-app.example/");
        assertEquals("text/html", page.getMimeType());
        String html = Harness.body(page);
        // The token is written into the page so that the page's bridge calls match.
        assertTrue(html, html.contains("token: \"" + Harness.field(activity, "token") + "\""));
        assertTrue(html.contains("<h1>首页</h1>"));
    }

    @Test public void oldWebViewGetsAMessageInstead() throws Exception {
        MainActivity activity = Harness.launch(70);
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) content).getText().toString().contains("更新 Android System WebView"));
        // No URL was loaded, because onCreate returned before loadUrl.
        assertNull(shadowOf(Harness.web(activity)).getLastLoadedUrl());
    }

    @Test public void turningTheScreenKeepsTheApp() {
        ActivityController<MainActivity> controller = Harness.start(120);
        MainActivity activity = controller.get();
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp + 1;
        // Robolectric recreates the activity on a configuration change unless it handles that
        // change itself. assertSame therefore proves there was no restart.
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
    }
}
