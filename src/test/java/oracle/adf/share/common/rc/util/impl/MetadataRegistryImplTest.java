/*
 * Checks MetadataRegistryImpl, the class that newInstance returns, against registry documents
 * stored at ADFMXML_SIG. The tests read path lists, attribute maps and subtrees from a sample
 * folder on the test class path. They visit every registry a loader can see, then update, save and
 * re-read documents in a temporary folder.
 */
package oracle.adf.share.common.rc.util.impl;

import static oracle.adf.share.TestJars.jar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.adf.share.common.rc.util.MetadataRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MetadataRegistryImplTest {

  /**
   * Holds two entries in the metainf namespace. The tests rely on their order, A before B, and on
   * a/A.cpx already being present when updates run.
   */
  private static final String ADFM =
    "<MetadataDirectory xmlns=\"" + MetadataRegistry.XMLNS_METAINF + "\">\n"
    + "  <DataBindingRegistry path=\"a/A.cpx\"/>\n  <DataBindingRegistry path=\"a/B.cpx\"/>\n"
    + "</MetadataDirectory>\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final MetadataRegistry registry = MetadataRegistry.newInstance();
  /**
   * Resolves to the sample folder among the test resources. Its registry holds one data-control
   * entry and two data-binding entries.
   */
  private final URL sample = getClass().getResource("/sample/");

  private static List<String> list(Iterator<String> it) {
    List<String> list = new ArrayList<String>();
    while (it.hasNext())
      list.add(it.next());
    return list;
  }

  /**
   * Writes ADFM at the signature path under root, creating any folders needed, and returns the
   * file.
   */
  private File registryIn(File root) throws IOException {
    File file = new File(root, MetadataRegistry.ADFMXML_SIG);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), ADFM.getBytes("UTF-8"));
    return file;
  }

  @Test
  public void readsPathsAttributesAndSubtrees() throws Exception {
    assertEquals(MetadataRegistryImpl.class, registry.getClass());
    assertEquals(Arrays.asList("view/DataBindings.cpx", "view/More.cpx"),
                 list(registry.getRegistryPaths(sample, MetadataRegistry.ADFMXML_SIG,
                                                MetadataRegistry.CPXREGISTRY)));
    // Once a base URL is set, a null root in the calls below stands for the sample folder.
    registry.setBaseURL(sample);
    // Paths for both element names come back through one iterator, with the data-control path
    // first.
    assertEquals(Arrays.asList("model/DataControls.dcx", "view/DataBindings.cpx", "view/More.cpx"),
                 list(registry.getRegistryPaths(null, new String[] { MetadataRegistry.ADFMXML_SIG },
                   new String[] { MetadataRegistry.DCXREGISTRY, MetadataRegistry.CPXREGISTRY })));
    assertEquals(Collections.singletonMap("path", "model/DataControls.dcx"),
                 registry.getAttributeMaps(null, MetadataRegistry.ADFMXML_SIG,
                                           MetadataRegistry.DCXREGISTRY).iterator().next());

    // Selects the data-control element whose path matches. Its repeated Source children come back
    // as a list of attribute maps, the second of which is named Orders.
    List<Map<String, Object>> subtrees = registry.getSubtreeList(null, null,
      MetadataRegistry.DCXREGISTRY, "model/DataControls.dcx", MetadataRegistry.ADFMXML_SIG);
    assertEquals(1, subtrees.size());
    List<?> sources = (List<?>)subtrees.get(0).get("Source");
    assertEquals(Collections.singletonMap("name", "Orders"), sources.get(1));
    // When no element has that path, the result is an empty list rather than an error.
    assertTrue(registry.getSubtreeList(null, null, MetadataRegistry.DCXREGISTRY, "other.dcx",
                                       MetadataRegistry.ADFMXML_SIG).isEmpty());
  }

  @Test(expected = IOException.class)
  public void missingRegistryThrows() throws Exception {
    // A root with no registry file must fail with IOException instead of yielding an empty
    // iterator.
    registry.getRegistryPaths(tmp.getRoot().toURI().toURL(), MetadataRegistry.ADFMXML_SIG,
                              MetadataRegistry.CPXREGISTRY);
  }

  @Test
  public void visitsEveryRegistryOfTheLoader() throws Exception {
    File jar = jar(tmp.newFile("lib.jar"), MetadataRegistry.ADFMXML_SIG, ADFM);
    ClassLoader loader = new URLClassLoader(new URL[] { sample, jar.toURI().toURL() }, null);
    final List<String> visited = new ArrayList<String>();
    // The folder root and the jar root are both visited, in the loader's URL order. Each path is
    // handed over relative to its root, and the jar root appears as a jar: URL ending in !/.
    registry.visitRegistryPaths(loader, MetadataRegistry.ADFMXML_SIG, MetadataRegistry.CPXREGISTRY,
      (reg, root, path) -> visited.add(root + path));
    String jarRoot = "jar:" + jar.toURI().toURL() + "!/";
    assertEquals(Arrays.asList(sample + "view/DataBindings.cpx", sample + "view/More.cpx",
                               jarRoot + "a/A.cpx", jarRoot + "a/B.cpx"), visited);

    visited.clear();
    // With a PathVisitor2, only the five-argument visit is called, and returning false stops the
    // walk after the first path.
    registry.visitRegistryPaths(loader, new String[] { MetadataRegistry.ADFMXML_SIG },
      new String[] { MetadataRegistry.CPXREGISTRY }, new MetadataRegistry.PathVisitor2() {
        public boolean visit(MetadataRegistry reg, Document doc, URL root, String path,
                             ClassLoader ldr) {
          visited.add(path);
          return false;
        }
        public void visit(MetadataRegistry reg, URL root, String path) {
          visited.add("wrong visit");
        }
      });
    assertEquals(Collections.singletonList("view/DataBindings.cpx"), visited);
  }

  @Test
  public void updatesAndSavesOnlyWhatChanged() throws Exception {
    File file = registryIn(tmp.getRoot());
    URL root = tmp.getRoot().toURI().toURL();
    URL url = file.toURI().toURL();

    Document doc = registry.getDomDocument(url);
    // An existing path reports no change. A new path reports true and is appended to the end of
    // the document.
    assertFalse(registry.updateRegistryElement("path", MetadataRegistry.CPXREGISTRY, "a/A.cpx", doc));
    assertTrue(registry.updateRegistryElement("path", MetadataRegistry.CPXREGISTRY, "a/C.cpx", doc));
    // The out folder is never created here, so saving must create it for the read below to
    // succeed.
    URL saved = new File(tmp.getRoot(), "out/" + MetadataRegistry.ADFMXML_SIG).toURI().toURL();
    registry.saveDocumentTo(doc, saved);
    Element added = (Element)registry.getDomDocument(saved).getDocumentElement().getLastChild();
    // The added element must carry the registry namespace, not the empty one.
    assertEquals(MetadataRegistry.XMLNS_METAINF, added.getNamespaceURI());
    assertEquals("a/C.cpx", added.getAttribute("path"));

    int[] count = new int[1];
    List<String> elements = Collections.singletonList(MetadataRegistry.CPXREGISTRY);
    Map<String, String> attrs = Collections.singletonMap("mode", "new");
    // Adds the attributes to the entry whose path is listed, so a/A.cpx is untouched and the count
    // is set to 1.
    assertTrue(registry.updateElementsInMetadataRegistryEx(elements,
      Collections.singletonList("a/B.cpx"), attrs, root, count));
    assertEquals(1, count[0]);
    assertEquals("[{path=a/A.cpx}, {mode=new, path=a/B.cpx}]", registry.getAttributeMaps(root,
      MetadataRegistry.ADFMXML_SIG, MetadataRegistry.CPXREGISTRY).toString());

    // A null path list applies the attributes to every entry. Only a/A.cpx still lacks mode, so
    // exactly one element changes.
    assertTrue(registry.updateElementsInMetadataRegistryEx(elements, null, attrs, root, count));
    assertEquals(1, count[0]);
    byte[] before = Files.readAllBytes(file.toPath());
    // Nothing is left to change, so the call returns false, resets the count to 0, and leaves the
    // file byte for byte as it was.
    assertFalse(registry.updateElementsInMetadataRegistryEx(elements, null, attrs, root, count));
    assertEquals(0, count[0]);
    assertArrayEquals(before, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void listsFilesAndAppliesParseSettings() throws Exception {
    File file = registryIn(tmp.getRoot());
    // Listing a folder gives the files in it, and listing a file gives none.
    assertArrayEquals(new URL[] { file.toURI().toURL() },
                      registry.listFiles(file.getParentFile().toURI().toURL()));
    assertEquals(0, registry.listFiles(file.toURI().toURL()).length);

    registry.setPreserveWhitespace(Boolean.FALSE);
    Element root = registry.getDomDocument(file.toURI().toURL()).getDocumentElement();
    // With whitespace not preserved, the text nodes between entries drop out, leaving only the two
    // elements.
    assertEquals(2, root.getChildNodes().getLength());

    // Validation mode 1 makes parsing fail on this document, which names no grammar.
    registry.setValidationMode(1);
    try {
      registry.getDomDocument(file.toURI().toURL());
      throw new AssertionError("validated without a grammar");
    } catch (SAXException expected) {
    }
  }
}
