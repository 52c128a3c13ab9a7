/*
 * Checks LoaderUtil's loaders. A loader built over URLs with a null parent sees only those URLs
 * plus the bootstrap classes. A thread-local cache hands back the same loader for URL arrays that
 * differ only in jar: form, until the cache is cleared. The After method clears that cache so no
 * loader carries over into the next test.
 */
package oracle.adf.share.common.rc.util;

import static oracle.adf.share.TestJars.jar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void clearCache() {
    LoaderUtil.clearTLCache();
  }

  @Test
  public void loaderSeesOnlyItsOwnURLs() throws Exception {
    File folder = tmp.newFolder("dir");
    new File(folder, "in-folder.txt").createNewFile();
    URL archive = jar(tmp.newFile("a.jar"), "in-jar.txt", "x").toURI().toURL();

    ClassLoader loader = LoaderUtil.getLoader(new URL[] { folder.toURI().toURL(), archive }, null);
    assertNotNull(loader.getResource("in-folder.txt"));
    assertNotNull(loader.getResource("in-jar.txt"));
    // Bootstrap resources are hidden too, yet the next line still needs bootstrap classes such as
    // String to load.
    assertNull(loader.getResource("oracle/adf/share/common/rc/util/LoaderUtilTest.class"));
    assertNull(loader.getResource("java/lang/Object.class"));
    assertSame(String.class, loader.loadClass("java.lang.String"));
    try {
      loader.loadClass(LoaderUtilTest.class.getName());
      fail("an application class was loaded");
    } catch (ClassNotFoundException expected) {
    }
  }

  @Test
  public void threadCacheSharesLoaderForEquivalentURLsUntilCleared() throws Exception {
    URL plain = jar(tmp.newFile("a.jar"), "in-jar.txt", "x").toURI().toURL();
    // This is the same jar written as a jar: root URL, and the cache must treat it as equal to the
    // plain file URL.
    URL cleaned = new URL("jar:" + plain + "!/");

    // Reuse needs an active cache; without one, getAndCacheLoader throws, as
    // cachingWithoutActiveCacheThrows shows.
    assertTrue(LoaderUtil.activateTLCache());
    ClassLoader first = LoaderUtil.getLoader(new URL[] { plain }, null);
    assertSame(first, LoaderUtil.getLoader(new URL[] { cleaned }, null));
    assertNotNull(first.getResource("in-jar.txt"));

    LoaderUtil.clearTLCache();
    // Clearing drops the cached loader, so after reactivation the same URLs get a new loader.
    LoaderUtil.activateTLCache();
    assertNotSame(first, LoaderUtil.getLoader(new URL[] { plain }, null));
  }

  @Test(expected = IllegalStateException.class)
  public void cachingWithoutActiveCacheThrows() {
    LoaderUtil.getAndCacheLoader(new URL[0], null);
  }

  @Test
  public void dumpListsLoaderAndParents() {
    ClassLoader parent = new URLClassLoader(new URL[0], null);
    ClassLoader child = new URLClassLoader(new URL[0], parent);
    StringBuilder buf = new StringBuilder();
    LoaderUtil.dumpClassLoaderHierarchy(child, buf, "", "  ");
    // There is one line per loader, and each level adds one indent step to the prefix. Above
    // parent sits the null bootstrap parent, which adds nothing.
    assertEquals(child + "\n  " + parent + "\n", buf.toString());
  }
}
