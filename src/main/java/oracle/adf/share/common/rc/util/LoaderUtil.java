package oracle.adf.share.common.rc.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;

import oracle.adf.share.common.ClassUtils;
import oracle.adf.share.common.rc.util.impl.URLUtil;
import oracle.adf.share.common.util.ADFJarUtil;

/**
 * This utility class provides a single location to promote 2 important aspects:
 * <ol>
 * <li>the use of a leaner, faster {@link ClassLoader ClassLoader}
 * <li>the ability to reuse {@link ClassLoader ClassLoader}s via a thread-based cache
 * </ol>
 * Since this is a quasi-static utility class, the following additional steps are required to
 * ensure that classes are not leaked.
 * <ol>
 * <li>such classes must first explicitly activate the cache;
 * <li>they should clear the cache in a <code>finally</code> block;
 * <li>they should also clear all local references to returned {@link ClassLoader ClassLoader} 
 * instances.
 * </ol>
 * @see oracle.adf.share.common.rc.util.impl.LoaderUtilImpl
 */
public class LoaderUtil {

  /**
   * Use the specified {@link URL URL[]) URL[]} array as the {@link ClassLoader.#getURLs() search
   * locations} for a new {@link ClassLoader ClassLoader} instance, then this factory method repackages
   * the <code>URL[]</code> array into the cannonical {@link URL URL[]} array required by the 
   * {@link ClassLoader ClassLoader} instance.
   * <p>Additionally, if a specific parent is not specified, then this factory method ensures that 
   * a NOP parent is used, and a single URL is served from the thread cache when it is active.
   * @see #cleanURLs(URL[])
   * @param urls The array of {@link URL URL[]} instances representing the {@link ClassLoader.#getURLs() 
   * search locations} to be used by the newly-created {@link ClassLoader ClassLoader} instance.
   * @param parent The {@link ClassLoader ClassLoader} to used as the {@link ClassLoader#getParent() 
   * parent} of the newly-created {@link ClassLoader ClassLoader} instance.  If <code>null</code>, 
   * then a default instance is used.
   * @return {@link ClassLoader ClassLoader} containing cannonical
   * {@link URL URL[]) URL[]} array establised by the {@link ClassLoader ClassLoader#getURLs() URL[])
   * URL() array.
   */
  public static ClassLoader getLoader(URL[] urls, ClassLoader parent) {
    // Nulls become an empty array. Otherwise the URLs are put into their canonical form; if a URL
    // cannot be formed, the MalformedURLException is rethrown as a RuntimeException.
    urls = cleanURLs(urls);

    if (parent == null) {
      // With no parent given, the NOP parent is used, so the new loader sees only its own URLs and
      // never delegates to system or application classes.
      parent = NOP_PARENT;
      
      //if the caller gets a loader with this next statement being true, 
      //then caller must cleanup.....
      if (urls.length == 1 && isTLCacheActive()) {
        return getAndCacheLoader(urls, parent);
      }
    }
    
    return justGetLoader(urls, parent);
  }

  /**
   * Returns the specified {@link URL URL[]} array transformed into both a cannonical
   * form as well as a form more appropriate for compatible use as a factor for the
   * creation of a new {@link ClassLoader ClassLoader} instance.
   * @param urls The array of {@link URL URL[]} instances to be canonically transformed. 
   * @return The {@link URL URL[]) URL[]} array transformed into a cannonical form.
   */
  static URL[] cleanURLs(URL[] urls) {
    if (urls == null) {
      urls = new URL[0];
    } else {
      try {
        urls = URLUtil.getURLForPath(urls);
      } catch (MalformedURLException e) {
        throw new RuntimeException(e);
      }
    }
    return urls;
  }
  
  private static ClassLoader justGetLoader(URL[] urls, ClassLoader parent) {
    // Once myImpl is loaded, the JRL path is always used, even if a later check would disable it.
    if ((myImpl != null) || (! DISABLE_JRL && JRL_AVAILABLE)) {
      // use the JRL-based loader when it is available and not disabled
      return newJRLClassLoader(urls, parent);
    } else {
      // URLClassLoader gets the URLs back in their plain form; the cleaned form is kept for the
      // JRL path and the cache keys.
      return new URLClassLoader(URLUtil.stripCleanedURLs(urls), parent);
    }   
  }
  
  /**
   * Uses the specified {@link URL URL[]) URL[]} array as the {@link ClassLoader.#getURLs() search
   * locations} for a new {@link ClassLoader ClassLoader} instance iff
   * <ul>
   * <li> that same {@link ClassLoader ClassLoader} instance has net been previously returned;
   * <li> the cache has been activated in a previous invocation
   * </ul>
   * @param urls The array of {@link URL URL[]} instances representing the {@link ClassLoader.#getURLs()  
   * search locations} to be used by the newly-created {@link ClassLoader ClassLoader} instance.
   * @param parent The {@link ClassLoader ClassLoader} to used as the {@link ClassLoader#getParent() 
   * parent} of the newly-created {@link ClassLoader ClassLoader} instance.
   * @return A {@link ClassLoader ClassLoader} instance created using the specified arguments, or an
   * existing {@link ClassLoader ClassLoader} instance matched by caching.
   */
  public static ClassLoader getAndCacheLoader(URL[] urls, ClassLoader parent) {
    // Calling this without activateTLCache first throws rather than caching silently into nothing.
    if (! isTLCacheActive())
      throw new IllegalStateException("Must activate the TLCache first");

    // Loaders are matched by key only: hash codes of the URL strings plus the parent's string, so
    // two different URL sets whose hashes collide would share one loader.
    String mapKey = getTLCacheKey(urls, parent);
    ClassLoader ldr = tlMap.get().get(mapKey);
    if (ldr == null) {
      ldr = justGetLoader(urls, parent);
      tlMap.get().put(mapKey, ldr);
    }
    return ldr;
  }

  //
  // Generate the key for a ClassLoader-reuse thread-based cache.
  // @param urls URL[] array used to generate cache and accompanying keys.
  // @param parent ClassLoader instance that is used to generae the cache key.
  //
  private static String getTLCacheKey(URL[] urls, ClassLoader parent) {
    StringBuilder mapKey = new StringBuilder();
    
    if (urls != null) {
      // plain archive URLs are keyed in their jar: form so that
      // equivalent entries share a key.
      for (int i = 0; i < urls.length; i++) {
        String k = urls[i].toString();
        int x = k.indexOf(':');
        if (x != -1) {
          String proto = k.substring(0, x);
          // Turns a plain archive URL such as "file:/a/b.jar" into "jar:file:/a/b.jar!/" so both
          // spellings produce the same key.
          if (    (! ADFJarUtil.isJarProtocol(urls[i]))
               && (! proto.equals("zip"))
               && (URLUtil.getArchiveExtension(k) != null) )
            k = "jar:" + k + "!/";
        }
        mapKey.append("@" + k.hashCode());
      }
    }
    // String.valueOf turns a null parent into the string "null", so a null parent still gives a
    // stable key part.
    mapKey.append("@" + String.valueOf(parent).hashCode());
    return mapKey.toString();
  }

  /**
   * Activates the {@link ClassLoader ClassLoader} cache per thread if inactive.
   * @return <code>true</code> iff the cache was activated.
   */
  public static boolean activateTLCache() {
    // Returns false if a cache is already active, leaving it untouched; only the caller that got
    // true should clear it, or nested users would wipe an outer caller's cache.
    if (isTLCacheActive())
      return false;
      
    tlMap.set(new HashMap<Object, ClassLoader>(4));
    return true;
  }
  
  /**
   * Clear the cache of <code>ClassLoader</code>s, which must be done in a 
   * <code>finally</code> block.
   */
  public static void clearTLCache() {
    // Removes the whole per-thread map, so loaders cached on this thread are released along with
    // it.
    tlMap.remove();
  }
  
  /**
   * Answers the status of the {@link ClassLoader ClassLoader} cache per thread.
   * @return <code>true</code> iff the cache is active.
   */
  public static boolean isTLCacheActive() {
    return (tlMap.get() != null);
  }
  
  /**
   * The per-thread map only holds loaders while a cache is active; a null value means the cache is
   * inactive.
   */
  private static ThreadLocal<HashMap<Object, ClassLoader>> tlMap = 
                                     new ThreadLocal<HashMap<Object, ClassLoader>>();
  
  /**
   * Generates a String representation into the specified {@link StringBuilder StringBuilder}
   * of the {@link ClassLoader#getParent() internal parent hierarchy} associated with the
   * specified {@link ClassLoader ClassLoader}.
   * @param loader The {@link ClassLoader ClassLoader} contained within a hierarchy whose
   * internal parent structure is to be profiled and String-formatted.
   * @param buf The {@link StringBuilder StringBuilder} to which the formatted output is to 
   * be appended.
   * @param prefix The prefix String to be used with each formatted line in the 
   * {@link ClassLoader ClassLoader} hierarchy.
   * @param incr The incremental String that is used with <code>prefix</code> with each formatted
   * line in the {@link ClassLoader ClassLoader} hierarchy.
   */
  public static void dumpClassLoaderHierarchy(ClassLoader loader, StringBuilder buf, 
                                              String prefix, String incr) {
    // Looked up only when there is a loader to print; each parent line gets incr put in front of
    // the previous prefix, so the indent grows with depth.
    final ClassLoader sysCL = (loader == null) ? null 
                                               : ClassLoader.getSystemClassLoader();
    String suffix;
    for (; loader != null; loader = loader.getParent()) {
      suffix = (sysCL == loader ? " (sysCL)" : "");
      
      buf.append(prefix + loader + suffix + "\n");
      prefix = incr + prefix;
    }
  }
  
  /**
   * Returns a singleton instance of a NOP class loader.
   */
  public static ClassLoader getNOPParent() {
    return NOP_PARENT;
  }
  
  /**
   * Class loader that reports no resources and defines no classes of its own.
   *
   */
  private static class NOPParent extends ClassLoader {

    // The bootstrap loader, not the system loader, is the parent, so only platform classes load.
    NOPParent() {
      super(null);
    }

    protected URL findResource(String name) {
      return null;
    }
    
    protected Enumeration<URL> findResources(String name) throws IOException {
      // Both the protected find methods and the public lookups are overridden, so even delegation
      // to the bootstrap loader is skipped and every resource lookup comes back empty.
      return NOP_ENUM;
    }
    
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      throw new ClassNotFoundException(name);
    }
    
    public URL getResource(String name) {
      return null;
    }
   
    public InputStream getResourceAsStream(String name) {
      return null;
    }
        
    public Enumeration<URL> getResources(final String name) throws java.io.IOException {
      return NOP_ENUM;
    }
  }
  
  /**
   * Simple NOOP Enumeration class.
   *
   */
  private static class NOPEnumeration implements Enumeration {
    public boolean hasMoreElements() {
      return false;
    }

    public Object nextElement() {
      return null;
    }
  }
  
  /**
   * Field order matters: NOP_ENUM and NOP_PARENT are created first, and DISABLE_JRL and
   * JRL_AVAILABLE are fixed once at class initialization.
   */
  private static final NOPEnumeration NOP_ENUM = new NOPEnumeration();
  private static final LoaderUtil.NOPParent NOP_PARENT = new LoaderUtil.NOPParent();
  private static final boolean DISABLE_JRL = getDisableJRLBoolean();
  private static final String JRL_RESOURCE_NAME = 
                            "oracle/jdeveloper/java/util/JRLClassLoader.class";
  private static final String MY_IMPL_CLASS_NAME = 
                            "oracle.adf.share.common.rc.util.impl.LoaderUtilImpl";
  
  private static final boolean JRL_AVAILABLE = 
    (ClassUtils.getClassLoader(LoaderUtil.class).getResource(JRL_RESOURCE_NAME) != null);

  //
  // Decides whether JRL is disabled.
  // 
  // precedence:
  //   1. java system property disable flag sets explicit policy;
  //   2. os.name system property determines policy;
  //   3. the root(s) of the file system determines policy;
  //   4. the path and file separator characters.
  //
  private static final boolean getDisableJRLBoolean() {
    // The flag names state the value returned: false means JRL is enabled, true means it is
    // disabled.
    boolean jrlEnabled = false, jrlDisabled = true;
    try {
      final String disableJRL = System.getProperty("oracle.adf.share.common.rc.util.disableJRL");
      // An explicit property wins: only "true" (in any case) disables JRL, and any other value
      // enables it.
      if (disableJRL != null)
        return "true".equalsIgnoreCase(disableJRL);
    } catch (Exception ignore1) {
    }
    
    try {
      String osName = System.getProperty("os.name");
      if (osName != null) {
        osName = osName.toLowerCase();
        if (osName.contains("windows"))
          return jrlEnabled;
          
        if (osName.contains("linux"))
          return jrlDisabled;
      }
    } catch (Exception ignore2) {
    }

    // This is reached only when os.name names neither Windows nor Linux. A "/" root means
    // Unix-like and disables JRL; a drive root such as "C:\" enables it.
    for (File rt : File.listRoots()) {
      String absPath = rt.getAbsolutePath();
      if (absPath != null) {
        if ("/".equals(absPath))
          return jrlDisabled;
          
        if ( (absPath.length() == 3) && absPath.endsWith(":\\"))
          return jrlEnabled;
      }
    }
    
    if ( (File.pathSeparatorChar == ';') || (File.separatorChar == '\\') )
       return jrlEnabled;

    if ( (File.pathSeparatorChar == ':') || (File.separatorChar == '/') ){
      return jrlDisabled;
    } 
         
    // Enables JRL when no separator rule matched.
    return jrlEnabled;
  }

  public static interface NewJRLClassLoader {
    public ClassLoader newJRLClassLoader(URL[] urls, ClassLoader parent);  
  }
  
   // Set myImpl to an instance of NewJRLClassLoader
   private static NewJRLClassLoader myImpl = null;

  /* @see NewJRLClassLoader#newJRLClassLoader */
  private static ClassLoader newJRLClassLoader(URL[] urls, ClassLoader parent) {
    // Loaded lazily and reflectively, so the JRL implementation is needed only when used; there is
    // no locking, so two threads may each create an instance.
    if (myImpl == null) {
      try {
        // Any failure to load or instantiate the implementation becomes a RuntimeException on this
        // call and is retried on the next one, because myImpl stays null.
        myImpl = (NewJRLClassLoader)ClassUtils.forName
                                      (MY_IMPL_CLASS_NAME, LoaderUtil.class).newInstance();
      } catch (Exception e) {
          throw new RuntimeException(e);    
      }
    }
    return myImpl.newJRLClassLoader(urls, parent);
  }
}
