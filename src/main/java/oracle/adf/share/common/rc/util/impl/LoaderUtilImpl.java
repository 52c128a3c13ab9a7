package oracle.adf.share.common.rc.util.impl;

import java.net.URL;

import oracle.adf.share.common.rc.util.LoaderUtil;

import oracle.jdeveloper.java.util.JRLClassLoader;

/**
 * Creates the JRL-based class loaders that LoaderUtil uses when JRLClassLoader is available.
 */
public class LoaderUtilImpl implements LoaderUtil.NewJRLClassLoader {

  /**
   * Returns a new JRLClassLoader over the URLs.
   */
  public ClassLoader newJRLClassLoader(URL[] urls, ClassLoader parent) {
    // Each call builds a new loader; nothing here keeps or reuses it.
    return new JRLClassLoader(urls, parent);
  }
}
