/*
 * Static URL checks: sourceSite accepts HTTPS on the default port for two fixed learning hosts.
 * trusted accepts only the app host with a matching scheme and effective port, plus a path that
 * passes permittedPath. Both reject user info and return false on null or unparsable input.
 */
package dev.local.advancedenglish;

import java.net.URI;
import java.util.Locale;

public final class OriginPolicy {
    private OriginPolicy() {}

    /** Whether the URL is an HTTPS page on one of the source learning sites. */
    public static boolean sourceSite(String value) {
        if (value == null) return false;
        try {
            final URI u = new URI(value); 
            final boolean httpsStandardPort = "https".equals(u.getScheme()) && u.getRawUserInfo() == null && (u.getPort() == -1 || u.getPort() == 443);
            return httpsStandardPort && ("learn.learning-app.example".equals(u.getHost()) || "kids.learning-app.example".equals(u.getHost()));
        } catch (Exception ignored) { return false; }
    }

    private static boolean permittedPath(String raw) {
        if (raw == null) return false;
        // Collapsing slash runs first means //__xzd_legacy is still caught by the prefix test, and
        // no empty middle segments reach the split.
        String path = raw.replaceAll("/+", "/");
        // Reject the reserved local namespace.
        if (path.startsWith("/__xzd_legacy")) return false;
        String encoded = path.toLowerCase(Locale.ROOT);
        // Reject encoded slashes, backslashes and dots.
        if (encoded.matches(".*%(?:2f|5c|2e).*")) return false;
        // Literal . and .. segments are rejected here; their percent-encoded forms were already
        // caught by the pattern above.
        for (String segment : path.split("/")) if (".".equals(segment) || "..".equals(segment)) return false;
        return true;
    }

    public static boolean trusted(String value) {
        if (value == null) return false;
        try {
            final URI candidate = new URI(value);
            final URI expected = new URI("https://app.learning-app.example");
            int candidatePort = candidate.getPort() == -1 ? ("https".equals(candidate.getScheme()) ? 443 : 80) : candidate.getPort();
            int expectedPort = expected.getPort() == -1 ? ("https".equals(expected.getScheme()) ? 443 : 80) : expected.getPort();
            // Compare scheme, host and effective port; reject user info.
            return expected.getScheme().equals(candidate.getScheme()) && expected.getHost().equals(candidate.getHost())
                && candidatePort == expectedPort && candidate.getRawUserInfo() == null && permittedPath(candidate.getRawPath());
        } catch (Exception ignored) { return false; }
    }
}
