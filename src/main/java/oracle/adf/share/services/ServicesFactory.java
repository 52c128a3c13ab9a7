package oracle.adf.share.services;

/**
 * Names the resources by which libraries declare the services they carry.
 */
public final class ServicesFactory {

  private ServicesFactory() {
  }

  /**
   * Returns the resource that marks a library as carrying the named service,
   * <code>META-INF/&lt;serviceName&gt;.sva</code>.
   */
  public static String getServiceFileName(String serviceName) {
    // The name "oracle.adf.common.services.ResourceService" gives the signature that
    // LibraryUtilsTest writes.
    return "META-INF/" + serviceName + ".sva";
  }
}
