/*
 * Static URL checks for downloads, each parsing with java.net.URI and returning false on any
 * exception instead of throwing. ticket accepts a download path with a 20 to 80 character token on
 * an origin passing OriginPolicy.trusted; redirect and magazinePdf accept only HTTPS on the
 * default port without user info, each on one fixed host.
 */
package dev.local.advancedenglish;

import java.net.URI;

/** First-party downloads and the only media URL they may redirect to. */
final class DownloadPolicy {
  static boolean ticket(String url) {
    try {
      URI uri = new URI(url);
      return OriginPolicy.trusted(url) && uri.getRawQuery() == null
          && uri.getRawFragment() == null
          && uri.getRawPath().matches("/api/downloads/[A-Za-z0-9_-]{20,80}");
    } catch (Exception error) {
      return false;
    }
  }

  static boolean redirect(String url) {
    try {
      URI uri = new URI(url);
      return "https".equals(uri.getScheme()) && uri.getRawUserInfo() == null
          && uri.getRawFragment() == null && (uri.getPort() == -1 || uri.getPort() == 443)
          && "media.vendor.example".equalsIgnoreCase(uri.getHost());
    } catch (Exception error) {
      return false;
    }
  }

  static boolean magazinePdf(String currentAppUrl, String url) {
    try {
      URI page = new URI(currentAppUrl);
      URI link = new URI(url);
      // Both the page the link came from and the link itself must be on the App host; paths cover
      // issues 1 to 4, e.g. /api/v3/magazine/issue-2/pdf-download.
      return officialApp(page) && officialApp(link) && link.getRawQuery() == null
          && link.getRawFragment() == null && link.getRawPath()
          .matches("/api/v3/magazine/issue-[1-4]/(?:pdf-download|player185/quiz\\.pdf)");
    } catch (Exception error) {
      return false;
    }
  }

  private static boolean officialApp(URI uri) {
    return "https".equals(uri.getScheme()) && "app.learning-app.example".equalsIgnoreCase(uri.getHost())
        && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getRawUserInfo() == null;
  }
}
