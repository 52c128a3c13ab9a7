/*
 * Checks two class-loader helpers: the privileged forName action, which tries the thread's context
 * loader before the reference class's loader, and isAncestor, which follows parent links only. A
 * test may swap the context loader, and the After method puts back the one captured when the test
 * object was made.
 */
package oracle.adf.share.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

import org.junit.After;
import org.junit.Test;

public class ClassUtilsTest {

  private final ClassLoader saved = Thread.currentThread().getContextClassLoader();

  @After
  public void restoreContextLoader() {
    Thread.currentThread().setContextClassLoader(saved);
  }

  @Test
  public void forNameInsidePrivilegedActionUsesContextLoaderThenReferenceClass() throws Exception {
    String name = ClassUtilsTest.class.getName();
    URL classes = ClassUtilsTest.class.getProtectionDomain().getCodeSource().getLocation();
    // With a null parent, this loader defines the test class again from its own class folder, so
    // the class it finds is a different Class object.
    URLClassLoader context = new URLClassLoader(new URL[] { classes }, null);
    Thread.currentThread().setContextClassLoader(context);
    Class<?> found = (Class<?>) AccessController.doPrivileged(
        new ClassUtilsForNamePrivAction(name, ClassUtilsTest.class));
    assertSame(context, found.getClassLoader());
    assertNotSame(ClassUtilsTest.class, found);

    // With no context loader, the action falls back to ClassUtilsTest's own loader and returns the
    // class already loaded.
    Thread.currentThread().setContextClassLoader(null);
    assertSame(ClassUtilsTest.class, AccessController.doPrivileged(
        new ClassUtilsForNamePrivAction(name, ClassUtilsTest.class)));
  }

  @Test
  public void isAncestorWalksParentsOnly() {
    ClassLoader parent = new URLClassLoader(new URL[0], null);
    ClassLoader child = new URLClassLoader(new URL[0], new URLClassLoader(new URL[0], parent));
    assertTrue(ClassUtils.isAncestor(child, parent));
    assertFalse(ClassUtils.isAncestor(parent, child));
    assertFalse(ClassUtils.isAncestor(child, child));
  }
}
