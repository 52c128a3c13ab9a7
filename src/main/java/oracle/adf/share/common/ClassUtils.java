package oracle.adf.share.common;

import java.io.InputStream;
import java.net.URL;

/**
 * Wrap all class object creation and references to static or member fields
 * to allow for special handling in dynamic classpath environments.
 *
 */
public final class ClassUtils
{

  /**
   * Loads and initializes the class 'className' using the class loader
   * found with 'ClassUtils.class' as the reference class.
   *
   * Returns null if 'className' is null. If the class is not found,
   * a ClassNotFoundException is thrown.
   */
  public static Class forName(String className) throws ClassNotFoundException {
    Class cls = null;
    // Class.forName with initialize=true runs the class's static initializers on first load, so a
    // class that fails to initialize throws ExceptionInInitializerError here, not
    // ClassNotFoundException.
    if (className != null) cls = Class.forName(className, true, getClassLoader());
    return cls;
  }

  /**
   * Loads and initializes the class 'className' and uses 'refClazz' as the reference class.
   *
   * Returns null if 'className' is null. If the class is not found,
   * a ClassNotFoundException is thrown.
   */
  public static Class forName(String className, Class refClazz) throws ClassNotFoundException {
    Class cls = null;
    // A null refClazz is allowed and leaves the context class loader as the only source.
    if (className != null) cls = Class.forName(className, true, getClassLoader(refClazz));
    return cls;
  }

  /**
   * Searches for a classloader by calling 'getClassLoader(ClassUtils.class)'.
   *
   * Should Context ClassLoader be not set, then we (ADF as a library) will use
   * ClassUtils.class.getClassLoader().
   */
  public static ClassLoader getClassLoader()
  {
    // This can still be null only if both the context loader and ClassUtils.class.getClassLoader()
    // are null, e.g. when this class is on the bootstrap path with no context loader set.
    return getClassLoader(ClassUtils.class);
  }
  
  /**
   * Searches for a classloader based on the following sequence:
   * 1) Search Context ClassLoader
   * 2) Should Context ClassLoader be not set, then use referenceClass.getClassLoader().
   *
   * If referenceClass is not set, and no ContextClassLoader, then null
   * is returned.
   */
  @SuppressWarnings("unchecked")
  public static ClassLoader getClassLoader(Class referenceClass)
  {
    // The context class loader takes precedence over the reference class's loader, so the same
    // name can resolve to a different Class on threads with different context loaders.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null && referenceClass != null)
      loader = referenceClass.getClassLoader();

    return loader;
  }


  /**
   * An alias for classLoader.getResource(String resource).
   */
  public static URL getResource(ClassLoader classLoader, String resource)
  {
    // classLoader must not be null; no fallback loader is chosen here.
    return classLoader.getResource(resource);
  }


  /**
   * An alias for classLoader.getResourceAsStream(String resource).
   */
  public static InputStream getResourceAsStream(ClassLoader classLoader, String resource)
  {
    return classLoader.getResourceAsStream(resource);
  }

  /**
   * An alias for cl.getParent().
   */
  public static ClassLoader getParentClassLoader(ClassLoader cl)
  {
    // Returns null when cl delegates straight to the bootstrap loader; cl itself must not be null.
    return cl.getParent();
  }
  
  /**
   * Returns true if 'parentClsLoader' is indeed an ancestor (parent or grand-parent, ...)
   * of 'clsLoader'.
   *
   * This call will not throw a ClassNotFoundException since there is no class
   * lookup needed. This relationship is maintained in the ClassLoader itself
   * when they form their hierarchy.
   *
   */
  public static boolean isAncestor(ClassLoader clsLoader, ClassLoader parentClsLoader) {
    ClassLoader childClsLoader = clsLoader;
    do {
       // The first step moves to the parent before comparing, so a loader is never treated as its
       // own ancestor; a null parentClsLoader matches once the walk passes the top of the chain,
       // which means any loader counts as having a null ancestor.
       childClsLoader = childClsLoader.getParent();
       if (parentClsLoader == childClsLoader) return true;
    } while(childClsLoader != null);

    return false;
  }

}
