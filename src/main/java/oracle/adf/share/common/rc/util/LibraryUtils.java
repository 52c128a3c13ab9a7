package oracle.adf.share.common.rc.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.share.common.util.ADFJarUtil;
import oracle.adf.share.services.ServicesFactory;

/**
 * This class comprises a couple of static utility methods. The methods of this class don't
 * require any APIs that are only available at run time.  They can be executed at both
 * design time and run time.
 *
 */
public class LibraryUtils {

  /**
   * Since this class is not intended to be instantiated, we make the constructor private.
   */
  private LibraryUtils() {
  }

  private static Logger logger = Logger.getLogger(LibraryUtils.class.getName());

  private static final String RESOURCE_SERVICE_NAME = 
    "oracle.adf.common.services.ResourceService";
  /**
   * Computed once during class initialization through ServicesFactory, so every lookup in this
   * class probes the same service-file resource name.
   */
  private static final String RESOURCE_SIGNATURE = 
    ServicesFactory.getServiceFileName(RESOURCE_SERVICE_NAME);
  private static final int SIGNATURE_SUB_LEN = RESOURCE_SIGNATURE.length();

  // Constants to represent aspects of an ADF URL.
  private static final String MODULES_DIR = "/modules/";
  private static final int MODULES_DIR_LEN = MODULES_DIR.length();
  private static final String ORACLE_PREFIX = "oracle.";
  private static final int ORACLE_PREFIX_LEN = ORACLE_PREFIX.length();
  private static final String COM_ORACLE_PREFIX = "com.oracle.";
  private static final int COM_ORACLE_PREFIX_LEN = COM_ORACLE_PREFIX.length();

  /**
   * Returns true if the specified {@link ClassLoader ClassLoader} contains any ADF JAR files.
   * @param loader {@link ClassLoader ClassLoader} to interrogate
   * @return <code>true</code> if there are any ADF JARs in the {@link ClassLoader ClassLoader}.
   */
  public static boolean hasADFJars(ClassLoader loader) {
    // One signature resource anywhere in the loader is enough to report ADF JARs; which library
    // holds it does not matter.
    URL url = loader.getResource(RESOURCE_SIGNATURE);
    return (url != null);
  }

  /**
   * Returns a list of URL objects representing ADF libraries in the specified 
   * {@link ClassLoader ClassLoader}.  If the {@link ClassLoader ClassLoader} contains no ADF JARs, 
   * this method returns a zero-length array URL[] instead of null.
   * @param loader {@link ClassLoader ClassLoader} to interrogate.
   * @return {@link URL[] URL[]} representing ADF libraries in the specified {@link ClassLoader ClassLoader}.
   * @throws IOException
   */
  public static URL[] getADFLibraryURLs(ClassLoader loader) throws IOException
  {
    // In order to find the ADF JARs, we get all instances of RESOURCE_SIGNATURE
    // in this ClassLoader
    LinkedList<URL> retList = new LinkedList<URL>();
    Enumeration<URL> resourceEnum = loader.getResources(RESOURCE_SIGNATURE);
    while (resourceEnum.hasMoreElements()) {
      String urlStr = resourceEnum.nextElement().toString();
      // Cuts the signature resource path off the end of each match, leaving the URL of the library
      // root that holds it; for example, if the signature were 20 characters long, the last 20
      // characters are removed.
      urlStr = urlStr.substring(0, urlStr.length() - SIGNATURE_SUB_LEN);
      retList.add(new URL(urlStr));
    }

    // Convert the list to a URL array.  If there are no elements in the list a zero-length
    // array will be returned.
    if (retList.size() == 0)
      return new URL[0];

    return retList.toArray(new URL[0]);
  }


  /**
   * Filters the specified {@link URL URL}s, dropping entries that belong to
   * known non-ADF libraries, and returns the ADF library URLs found among the
   * remaining entries.
   * @param items - a list of resource entries to filter.
   * @param jarOnly - if true, only archive entries (jar/zip files, jar protocol
   *        URLs or paths containing '!') are considered.
   * @return the ADF library URLs, never null.
   *
   */
  public static List<URL> filterNonADFItems(Collection<URL> items) {
    // Any URL kind is accepted here, not only archives.
    return filterNonADFItems(items, false);
  }

  @SuppressWarnings("unchecked")
  public static List<URL> filterNonADFItems(Collection<URL> items, boolean jarOnly) {
    if ((items == null) || (items.size() == 0))
      return Collections.<URL>emptyList();

    final ArrayList<URL> wrk = new ArrayList<URL>(items.size());
    for (URL url : items) {
      String path = url.getPath();
      String proto;
      if (jarOnly) {
        proto = url.getProtocol();
        // With jarOnly, a plain file URL survives only when its path ends in jar or zip; a
        // directory is dropped.
        if ((proto.equals("file")) && 
            ((!path.endsWith("jar")) && (!path.endsWith("zip"))))
          continue;
        
        // Non-file URLs are kept only when they use the jar protocol, contain a '!' entry
        // separator, or end in jar or zip.
        if (    ((!ADFJarUtil.isJarProtocol(url)) && 
                (path.lastIndexOf('!') == -1))
             && ((!path.endsWith("jar")) && (!path.endsWith("zip"))))
          continue;
      }
      // Paths under a /modules/ directory are matched by module name prefix; all other paths fall
      // through to the fixed substring checks below.
      final int x = path.indexOf(MODULES_DIR);
      if (x != -1) {
        // Keeps only the text after the first /modules/, so "/x/modules/oracle.jps_1.jar" becomes
        // "oracle.jps_1.jar" and then "jps_1.jar" before the prefix test.
        path = path.substring(x + MODULES_DIR_LEN);
        if (path.startsWith(ORACLE_PREFIX)) {
          path = path.substring(ORACLE_PREFIX_LEN);
          if (isNonADFOracle(path)) 
            continue;

        } else if (path.startsWith(COM_ORACLE_PREFIX)) {
          path = path.substring(COM_ORACLE_PREFIX_LEN);
          if (isNonADFOracle(path)) 
            continue;
          
        } else if (path.startsWith("javax.") || 
                   path.startsWith("jsf.")               ||
                   path.startsWith("groovy-")            ||
                   path.startsWith("org.apache.ant.")    ||
                   path.startsWith("org.apache.ant_")    || 
                   path.startsWith("org.apache.bcel_")   ||
                   path.startsWith("org.apache.commons.")||
                   path.startsWith("org.apache.openjpa_")||
                   path.startsWith("org.eclipse.")       || 
                   path.startsWith("glassfish.")         ||
                   path.startsWith("jakarta.")           ||
                   path.startsWith("com.bea.")) 
          continue;

      } else if (    (path.indexOf("/weblogic.jar") != -1)
                  || (path.indexOf("/ant/lib/") != -1)
                  || (path.indexOf("/webservices/lib/") != -1) 
                  || (path.indexOf("/xdo/lib/") != -1)
                  || (path.indexOf("/jsf-ri/") != -1) ) {
        continue;
      }
      if (logger.isLoggable(Level.FINER)) {
        // Only URLs without /adflib in their path are logged, and only at FINER.
        if  (path.indexOf("/adflib") == -1) {
          logger.finer(String.valueOf(url));
        }
      }
      wrk.add(url);
    }
    try {
      if (wrk.size() > 0) {
        // Builds a throwaway loader over the surviving URLs (NOP parent, so nothing comes from
        // outside them) and keeps only the roots that carry the ADF signature resource. If the
        // thread cache is active and exactly one URL survived, that loader is cached, and the
        // caller must clear the cache.
        URL[] adfItems = LibraryUtils.getADFLibraryURLs
                                        (LoaderUtil.getLoader(wrk.toArray(new URL[0]), null));
        
        return Arrays.asList(adfItems);
           
      }
    } catch (OutOfMemoryError oom) {
      logger.log(Level.INFO, "wrk=" + String.valueOf(wrk), oom);
      throw oom;
    } catch (Exception e) {
      logger.log(Level.INFO, wrk.toString(), e);
    }
    return Collections.<URL>emptyList();  
  }
  
  /**
   * Answers whether the given path is for a non-ADF Oracle library.
   */
  private static final boolean isNonADFOracle(String path) {
    if (path.startsWith("jrf_") || path.startsWith("javatools_") ||
        path.startsWith("bali.") || path.startsWith("bulkops_") ||
        path.startsWith("cie.") || path.startsWith("classloader_") ||
        path.startsWith("dms_") || path.startsWith("ejb_") ||
        path.startsWith("help_") || path.startsWith("http_") ||
        path.startsWith("iau_") || path.startsWith("identitystore_") ||
        path.startsWith("identityutils_") || path.startsWith("idm_") ||
        path.startsWith("igf_") || path.startsWith("jacc-") ||
        path.startsWith("jdbc_") || path.startsWith("jmx_") ||
        path.startsWith("jps-") || path.startsWith("jps_") ||
        path.startsWith("jsf_") || path.startsWith("jsp_") ||
        path.startsWith("ldap_") || path.startsWith("mds_") ||
        path.startsWith("nlsrtl_") || path.startsWith("ocm_") ||
        path.startsWith("oraclepki_") || path.startsWith("odl_") ||
        path.startsWith("osdt_") || path.startsWith("pki_") ||
        path.startsWith("pwdgen_") || path.startsWith("security-") ||
        path.startsWith("sslconfig_") || path.startsWith("ssofilter_") ||
        path.startsWith("toplink_") || path.startsWith("ucp_") ||
        path.startsWith("uix_") || path.startsWith("weblogic.") ||
        path.startsWith("webservices_") || path.startsWith("ws.") ||
        path.startsWith("wsm.") || path.startsWith("xdb_") ||
        path.startsWith("xdk_") || path.startsWith("xds_") ||
        path.startsWith("xmlef_") || path.startsWith("xqs-"))
        {
          return true;
        }
        return false;
  }
}
