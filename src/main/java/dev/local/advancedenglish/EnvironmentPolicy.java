/*
 * Checks used by CloudFrontend.verifyEnvironment: a response is accepted only as a 200 from a URL
 * passing OriginPolicy.trusted with the build's exact marker, and redirect recognises five HTTP
 * redirect codes.
 */
package dev.local.advancedenglish;

/** Checks service responses for the official environment marker. */
public final class EnvironmentPolicy {
  private EnvironmentPolicy() {}

  public static boolean accepted(String url, int status, String marker) {
    return OriginPolicy.trusted(url) && status == 200
        && BuildConfig.ENVIRONMENT_MARKER.equals(marker);
  }

  public static boolean redirect(int status) {
    return status == 301 || status == 302 || status == 303
        || status == 307 || status == 308;
  }
}
