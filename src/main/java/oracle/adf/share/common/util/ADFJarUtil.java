package oracle.adf.share.common.util;

import java.net.URL;

/**
 * Helpers for URLs that point into archives.
 */
public final class ADFJarUtil {

  private ADFJarUtil() {
  }

  /**
   * Returns true if the URL uses the <code>jar</code> protocol.
   */
  public static boolean isJarProtocol(URL url) {
    // java.net.URL lowercases the protocol, so JAR: URLs match too.
    return "jar".equals(url.getProtocol());
  }
}
