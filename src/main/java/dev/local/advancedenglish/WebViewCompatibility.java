/*
 * Reads the Chromium major version from a user-agent string and compares it with a minimum; a
 * missing or unparsable version counts as 0.
 */
package dev.local.advancedenglish;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebViewCompatibility {
    private static final Pattern CHROMIUM_VERSION = Pattern.compile("(?:^|\\s)Chrome/(\\d+)\\.");

    static int chromiumMajor(String userAgent) {
        Matcher matcher = CHROMIUM_VERSION.matcher(userAgent == null ? "" : userAgent);
        try {
            // For " Chrome/120.0" the group is 120; a digit run beyond int range throws and also
            // yields 0.
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    static boolean supported(String userAgent, int minimumMajor) {
        return chromiumMajor(userAgent) >= minimumMajor;
    }
}
