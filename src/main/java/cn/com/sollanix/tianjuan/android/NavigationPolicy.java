/*
 * Two URL checks. trusted accepts only https on the host in HOME, with no user info, the default
 * port and no backslash. external decides whether a user-tapped link may leave the app: a
 * non-blank mailto or tel link, or an http(s) link with a host and no user info.
 */
package cn.com.sollanix.tianjuan.android;

import java.net.URI;
import java.net.URISyntaxException;

final class NavigationPolicy {
  static final String HOME = "https://sollanix.com.cn/";
  private NavigationPolicy() {}

  static boolean trusted(String value) {
    try {
      URI uri = new URI(value);
      return "https".equalsIgnoreCase(uri.getScheme())
          && "sollanix.com.cn".equalsIgnoreCase(uri.getHost())
          && uri.getRawUserInfo() == null
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && !value.contains("\\");
    } catch (URISyntaxException | NullPointerException ignored) {
      // A null value makes the URI constructor throw NullPointerException, so null gives false.
      return false;
    }
  }

  static boolean external(String value, boolean gesture) {
    // Requires a user gesture and rejects control characters, including DEL (127).
    if (!gesture || value == null || value.chars().anyMatch(character -> character < 32 || character == 127)) {
      return false;
    }
    try {
      URI uri = new URI(value);
      String scheme = uri.getScheme();
      if ("mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
        return !uri.getSchemeSpecificPart().isBlank();
      }
      return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
          && uri.getHost() != null && uri.getRawUserInfo() == null && !value.contains("\\");
    } catch (URISyntaxException ignored) {
      return false;
    }
  }
}
