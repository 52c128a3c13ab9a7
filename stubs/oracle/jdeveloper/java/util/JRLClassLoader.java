/*
 * Stand-in for the IDE's JRL class loader, which the IDE brings at design time.
 * It is a plain URLClassLoader over the URLs it is given.
 */
package oracle.jdeveloper.java.util;

import java.net.URL;
import java.net.URLClassLoader;

public class JRLClassLoader extends URLClassLoader {

  /**
   * Creates a loader over urls with the given parent.
   */
  public JRLClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }
}
