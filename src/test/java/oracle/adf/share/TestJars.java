package oracle.adf.share;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes the jars that the tests read.
 */
public final class TestJars {

  private TestJars() {
  }

  /**
   * Writes a jar at file holding the given entries, as pairs of name and content.
   */
  public static File jar(File file, String... namesAndContents) throws IOException {
    // Creates folders for names like "modules/x.jar"; file must have a parent.
    file.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
      // Arguments come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
      // name.
      for (int i = 0; i < namesAndContents.length; i += 2) {
        out.putNextEntry(new ZipEntry(namesAndContents[i]));
        out.write(namesAndContents[i + 1].getBytes("UTF-8"));
      }
    }
    return file;
  }
}
