/*
 * Checks how library roots are recognised by the resource-service signature file. A jar root is
 * reported as a jar: URL ending in !/, and a folder root as its own URL. Jars without the
 * signature are left out. Each test builds its libraries in its own temporary folder.
 */
package oracle.adf.share.common.rc.util;

import static oracle.adf.share.TestJars.jar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryUtilsTest {

  private static final String SIGNATURE = "META-INF/oracle.adf.common.services.ResourceService.sva";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a jar whose only entry is an empty signature file, which is enough for it to count as a
   * library.
   */
  private URL library(String name) throws Exception {
    return jar(new File(tmp.getRoot(), name), SIGNATURE, "").toURI().toURL();
  }

  /**
   * Gives a folder the same signature, to test roots that are directories.
   */
  private URL folderLibrary() throws Exception {
    File folder = tmp.newFolder("lib");
    new File(folder, "META-INF").mkdir();
    new File(folder, SIGNATURE).createNewFile();
    return folder.toURI().toURL();
  }

  @Test
  public void findsLibraryRootsBySignature() throws Exception {
    URL lib = library("a.jar");
    URL folder = folderLibrary();
    URL plain = jar(tmp.newFile("plain.jar"), "x.txt", "x").toURI().toURL();

    ClassLoader loader = new URLClassLoader(new URL[] { lib, folder, plain }, null);
    assertTrue(LibraryUtils.hasADFJars(loader));
    // The order follows the loader's URL order, and the plain jar is absent.
    assertArrayEquals(new URL[] { new URL("jar:" + lib + "!/"), folder },
                      LibraryUtils.getADFLibraryURLs(loader));

    ClassLoader none = new URLClassLoader(new URL[] { plain }, null);
    assertFalse(LibraryUtils.hasADFJars(none));
    assertEquals(0, LibraryUtils.getADFLibraryURLs(none).length);
  }

  @Test
  public void filterDropsKnownNonLibrariesAndFoldersWhenJarOnly() throws Exception {
    URL lib = library("a.jar");
    URL folder = folderLibrary();
    // Both of these jars carry the signature, yet the expected result omits them, so
    // filterNonADFItems must drop them by their location or name.
    List<URL> items = Arrays.asList(lib, folder, library("modules/oracle.jps_12.jar"),
                                    library("server/weblogic.jar"));
    URL libRoot = new URL("jar:" + lib + "!/");

    assertEquals(Arrays.asList(libRoot, folder), LibraryUtils.filterNonADFItems(items));
    // The true flag keeps jar roots only, so the folder is dropped.
    assertEquals(Collections.singletonList(libRoot), LibraryUtils.filterNonADFItems(items, true));
    // A null list gives an empty result, not an exception.
    assertTrue(LibraryUtils.filterNonADFItems(null).isEmpty());
  }
}
