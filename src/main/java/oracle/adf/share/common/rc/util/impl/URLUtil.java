package oracle.adf.share.common.rc.util.impl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Turns class path URLs into the cleaned form that LoaderUtil uses, and back.
 */
public final class URLUtil {

  private static final String JAR_PREFIX = "jar:";
  /**
   * jar:X!/ addresses the root of archive X.
   */
  private static final String JAR_SUFFIX = "!/";

  private URLUtil() {
  }

  /**
   * Returns the cleaned form of each URL: a <code>file:</code> URL of a .jar or .zip becomes
   * <code>jar:file:...!/</code>, a <code>file:</code> URL of a folder ends in '/', any other
   * URL is kept.
   */
  public static URL[] getURLForPath(URL[] urls) throws MalformedURLException {
    URL[] cleaned = new URL[urls.length];
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      String str = url.toString();
      if ("file".equals(url.getProtocol())) {
        // The check is on the URL text only, so a .jar or .zip URL is wrapped whether or not the
        // file exists.
        if (getArchiveExtension(str) != null) {
          url = new URL(JAR_PREFIX + str + JAR_SUFFIX);
        } else if (!str.endsWith("/")) {
          File file = toFile(url);
          if ((file != null) && file.isDirectory())
            url = new URL(str + "/");
        }
      }
      cleaned[i] = url;
    }
    return cleaned;
  }

  /**
   * Returns the URLs with each <code>jar:X!/</code> turned back into X, the form that
   * URLClassLoader wants; other URLs are kept.
   */
  public static URL[] stripCleanedURLs(URL[] urls) {
    URL[] stripped = new URL[urls.length];
    for (int i = 0; i < urls.length; i++) {
      String str = urls[i].toString();
      try {
        // Only the exact jar:X!/ form is unwrapped; jar:X!/inner/ stays as it is.
        stripped[i] = (str.startsWith(JAR_PREFIX) && str.endsWith(JAR_SUFFIX))
          ? new URL(str.substring(JAR_PREFIX.length(), str.length() - JAR_SUFFIX.length()))
          : urls[i];
      } catch (MalformedURLException e) {
        // If the unwrapped text is not a valid URL, the original is kept.
        stripped[i] = urls[i];
      }
    }
    return stripped;
  }

  /**
   * Returns the archive extension (.jar or .zip, in any case) that the string ends with, else null.
   */
  public static String getArchiveExtension(String path) {
    // Strings shorter than four characters cannot end in an extension. The extension is returned
    // in its own case, so lib/A.JAR gives ".JAR".
    int x = path.length() - 4;
    if (x < 0)
      return null;
    String ext = path.substring(x);
    return (ext.equalsIgnoreCase(".jar") || ext.equalsIgnoreCase(".zip")) ? ext : null;
  }

  /**
   * Returns the file behind a <code>file:</code> URL, else null.
   */
  static File toFile(URL url) {
    if (!"file".equals(url.getProtocol()))
      return null;
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }
}
