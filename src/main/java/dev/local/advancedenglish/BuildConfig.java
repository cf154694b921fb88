package dev.local.advancedenglish;

/**
 * Release channel selected at build time.
 */
final class BuildConfig {
    static final String VERSION_NAME = "3.1.74";
    static final int VERSION_CODE = 102;
    static final boolean FIXTURE = false;
    static final boolean OFFICIAL_DOWNLOAD_UPDATES = true;
    static final int MIN_WEBVIEW_CHROMIUM = 83;
    static final String BASE_ORIGIN = "https://app.learning-app.example";
    static final String ENTRY_PATH = "/";
    static final String ROUTE_COOKIE_NAME = null;
    static final String ENVIRONMENT_MARKER = "xzd-production";
}
