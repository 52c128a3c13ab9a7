/*
 * Parses registry XML with the JDK's DOM parser, reads and edits attributes of elements matched by
 * local name in any namespace, and writes documents back to file URLs. Every query resolves a
 * relative pathname against the given base or the stored baseURL, parses it afresh through
 * getDomDocument, and collects results through getElements, so nothing is cached between calls.
 * The validation and whitespace settings are instance state read on each parse, so they affect
 * only the parses made after they are set. visitRegistryPaths finds registry files through a class
 * loader and feeds their paths to a visitor. updateElementsInMetadataRegistryEx changes attributes
 * in place and saves only when at least one element changed.
 */
package oracle.adf.share.common.rc.util.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.adf.share.common.rc.util.MetadataRegistry;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The metadata registry on the JDK's XML parser and transformer. Elements are matched by their
 * local name, in whatever namespace.
 */
@SuppressWarnings("deprecation")
public class MetadataRegistryImpl extends MetadataRegistry {

  /** Turns validation errors, which the parser would only report, into exceptions. */
  private static final DefaultHandler STRICT_HANDLER = new DefaultHandler() {
    // Only error is overridden: DefaultHandler already throws on fatal errors, and warnings stay
    // ignored.
    public void error(SAXParseException e) throws SAXException {
      throw e;
    }
  };

  /**
   * Used by resolve whenever a caller passes a null base URL.
   */
  private URL baseURL = null;
  /**
   * Null or 0 parses without validation; any other value turns on DTD validation with
   * STRICT_HANDLER.
   */
  private Integer validationMode = null;
  /**
   * Null or TRUE keeps whitespace text; only Boolean.FALSE strips it.
   */
  private Boolean preserveWhitespace = null;

  /**
   * Creates a registry that parses without validation and keeps whitespace.
   */
  public MetadataRegistryImpl() {
  }

  /**
   * Returns the old base so a caller can put it back after a temporary change.
   */
  public URL setBaseURL(URL url) {
    URL previous = baseURL;
    baseURL = url;
    return previous;
  }

  public void setValidationMode(Integer nMode) {
    validationMode = nMode;
  }

  public void setPreserveWhitespace(Boolean bOn) {
    preserveWhitespace = bOn;
  }

  public Document getDomDocument(URL url)
    throws ParserConfigurationException, SAXException, IOException {
    // For example, a mode of 2 validates, while 0 or null does not.
    boolean validate = (validationMode != null) && (validationMode.intValue() != 0);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getElementsByTagNameNS("*", ...) in getElements: nodes
    // from a parser that is not namespace-aware have no local name and would never match.
    factory.setNamespaceAware(true);
    factory.setValidating(validate);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // Without this handler, a document that fails validation would still parse.
    if (validate)
      builder.setErrorHandler(STRICT_HANDLER);

    Document doc;
    try (InputStream in = url.openStream()) {
      // Passing the URL as system id lets relative DTD and entity references resolve against the
      // document's own location.
      doc = builder.parse(in, url.toString());
    }
    // Stripping runs on the whole finished tree, after parsing.
    if (Boolean.FALSE.equals(preserveWhitespace))
      dropWhitespace(doc);
    return doc;
  }

  public void saveDocumentTo(Document doc, URL url) throws TransformerException, IOException {
    // Only file: URLs can be written; a jar: or http: URL ends in an IOException here.
    File file = URLUtil.toFile(url);
    if (file == null)
      throw new IOException("Cannot save to " + url + ": not a file URL");
    // The result of mkdirs is not checked; if the folders can't be made, opening the stream below
    // fails instead.
    if (file.getParentFile() != null)
      file.getParentFile().mkdirs();

    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // FileOutputStream truncates an existing file before the document is written.
    try (OutputStream out = new FileOutputStream(file)) {
      transformer.transform(new DOMSource(doc), new StreamResult(out));
    }
  }

  public URL[] listFiles(URL url) {
    File dir = URLUtil.toFile(url);
    // A non-file URL, a missing folder or a plain file all give an empty array, never null.
    File[] files = (dir == null) ? null : dir.listFiles();
    if (files == null)
      return new URL[0];

    URL[] urls = new URL[files.length];
    try {
      for (int i = 0; i < files.length; i++)
        urls[i] = files[i].toURI().toURL();
    } catch (MalformedURLException e) {
      // Rethrown unchecked because the method declares no checked exceptions.
      throw new RuntimeException(e);
    }
    return urls;
  }

  public Iterator<String> getAttributeIterator(URL baseUrl, String relativePathname,
                                               String element, String attribute)
    throws IOException, SAXException, ParserConfigurationException {
    return getAttributeValues(getDomDocument(resolve(baseUrl, relativePathname)), element,
                              attribute).iterator();
  }

  public Iterator<String> getRegistryPaths(URL baseUrl, String relativePathname, String element)
    throws IOException, SAXException, ParserConfigurationException {
    return getAttributeIterator(baseUrl, relativePathname, element, PATH_ATTR);
  }

  /**
   * Files form the outer loop and element names the inner one: files a, b with elements x, y give
   * a's x paths, a's y paths, then b's x and y paths, duplicates kept.
   */
  public Iterator<String> getRegistryPaths(URL baseUrl, String[] relativePathnames,
                                           String[] elementNames)
    throws IOException, SAXException, ParserConfigurationException {
    List<String> paths = new ArrayList<String>();
    for (String relativePathname : relativePathnames) {
      Document doc = getDomDocument(resolve(baseUrl, relativePathname));
      for (String element : elementNames)
        paths.addAll(getAttributeValues(doc, element, PATH_ATTR));
    }
    return paths.iterator();
  }

  public Collection<Map<String, Object>> getAttributeMaps(URL baseUrl, String relativePathname,
                                                          String element)
    throws IOException, SAXException, ParserConfigurationException {
    List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
    // One map per matching element, in document order, keyed by each attribute's qualified name.
    for (Element e : getElements(getDomDocument(resolve(baseUrl, relativePathname)), element))
      maps.add(getAttributeMap(e));
    return maps;
  }

  public List<Map<String, Object>> getSubtreeList(Document doc, URL baseURL, String registryName,
                                                  String path, String relativePath)
    throws ParserConfigurationException, SAXException, IOException {
    // A null doc is parsed from relativePath; the parameter baseURL hides the field here, but
    // resolve still falls back to the field when the parameter is null.
    if (doc == null)
      doc = getDomDocument(resolve(baseURL, relativePath));

    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    for (Element e : getElements(doc, registryName)) {
      // A null path keeps every element with that local name.
      if ((path == null) || path.equals(e.getAttribute(PATH_ATTR)))
        list.add(getSubtree(e));
    }
    return list;
  }

  public boolean updateRegistryElement(String attribute, String element, String path,
                                       Document doc) {
    // Any element whose attribute already equals path stops the add and returns false.
    for (Element e : getElements(doc, element)) {
      if (path.equals(e.getAttribute(attribute)))
        return false;
    }
    // The new element goes last under the root and is not saved; the caller must call
    // saveDocumentTo to keep it.
    Element root = doc.getDocumentElement();
    // Reusing the root's namespace and prefix keeps the new element matchable by local name; a
    // null prefix gives an unprefixed name.
    String prefix = root.getPrefix();
    Element added = doc.createElementNS(root.getNamespaceURI(),
                                        (prefix == null) ? element : prefix + ":" + element);
    added.setAttribute(attribute, path);
    root.appendChild(added);
    return true;
  }

  public boolean updateElementsInMetadataRegistryEx(Collection<String> elements,
                                                    Collection<String> filters,
                                                    Map<String, String> attributes,
                                                    URL baseUrl, int[] count)
    throws IOException, SAXException, ParserConfigurationException, TransformerException {
    // Always edits the file named by ADFMXML_SIG under baseUrl, or under the stored base when
    // baseUrl is null.
    URL url = resolve(baseUrl, ADFMXML_SIG);
    Document doc = getDomDocument(url);
    int changed = 0;
    for (String element : elements) {
      for (Element e : getElements(doc, element)) {
        // With filters, an element lacking the path attribute compares as "" and is skipped unless
        // filters contains "".
        if ((filters != null) && !filters.contains(e.getAttribute(PATH_ATTR)))
          continue;
        boolean elementChanged = false;
        for (Map.Entry<String, String> attr : attributes.entrySet()) {
          Attr old = e.getAttributeNode(attr.getKey());
          // An element counts once, however many attributes change: with {a=1}, an element with
          // a=1 is left alone, and one with a=2 or no a is counted.
          if ((old == null) || !old.getValue().equals(attr.getValue())) {
            e.setAttribute(attr.getKey(), attr.getValue());
            elementChanged = true;
          }
        }
        if (elementChanged)
          changed++;
      }
    }
    // count[0] is written even when nothing changed, so a caller can read a reliable 0.
    if (count != null)
      count[0] = changed;
    // Nothing changed means the file is not rewritten.
    if (changed == 0)
      return false;

    saveDocumentTo(doc, url);
    return true;
  }

  public boolean updateElementsInMetadataRegistry(Collection<String> elements,
                                                  Map<String, String> attributes, URL baseUrl)
    throws IOException, SAXException, ParserConfigurationException, TransformerException {
    return updateElementsInMetadataRegistryEx(elements, null, attributes, baseUrl, null);
  }

  public void visitRegistryPaths(ClassLoader loader, String registryName, String element,
                                 PathVisitor visitor)
    throws IOException, SAXException, ParserConfigurationException {
    visitRegistryPaths(loader, new String[] { registryName }, new String[] { element }, visitor);
  }

  public void visitRegistryPaths(ClassLoader loader, String[] registryNames, String[] values,
                                 PathVisitor visitor)
    throws IOException, SAXException, ParserConfigurationException {
    for (String registryName : registryNames) {
      // getResources returns every copy of the registry name on the loader's path, one per folder
      // or archive that holds it.
      Enumeration<URL> registries = loader.getResources(registryName);
      while (registries.hasMoreElements()) {
        URL registry = registries.nextElement();
        String str = registry.toString();
        // Cutting registryName off the end gives the root it was found under, e.g.
        // jar:file:/a.jar!/META-INF/r.xml with name META-INF/r.xml gives jar:file:/a.jar!/.
        URL root = new URL(str.substring(0, str.length() - registryName.length()));
        Document doc = getDomDocument(registry);
        for (String element : values) {
          for (String path : getAttributeValues(doc, element, PATH_ATTR)) {
            // A plain visitor sees every path; a PathVisitor2 also gets the document and loader
            // and can end the walk by returning false.
            if (!(visitor instanceof PathVisitor2)) {
              visitor.visit(this, root, path);
            } else if (!((PathVisitor2)visitor).visit(this, doc, root, path, loader)) {
              // Returning leaves all the loops at once, so the remaining paths, registry copies
              // and registry names are skipped.
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Resolves relativePath against baseUrl, or against the base URL set when baseUrl is null.
   */
  private URL resolve(URL baseUrl, String relativePath) throws MalformedURLException {
    // An absolute relativePath ignores the base; a relative one with both bases null ends in
    // MalformedURLException.
    return new URL((baseUrl != null) ? baseUrl : baseURL, relativePath);
  }

  private static List<Element> getElements(Document doc, String localName) {
    // The "*" namespace matches every namespace, and results come in document order.
    NodeList nodes = doc.getElementsByTagNameNS("*", localName);
    // Copying the live NodeList into a list lets callers add or change elements while they loop
    // over the result.
    List<Element> elements = new ArrayList<Element>(nodes.getLength());
    for (int i = 0; i < nodes.getLength(); i++)
      elements.add((Element)nodes.item(i));
    return elements;
  }

  private static List<String> getAttributeValues(Document doc, String localName,
                                                 String attribute) {
    List<String> values = new ArrayList<String>();
    for (Element e : getElements(doc, localName)) {
      // hasAttribute skips elements without the attribute, which getAttribute alone would report
      // as ""; an attribute set to "" is still kept.
      if (e.hasAttribute(attribute))
        values.add(e.getAttribute(attribute));
    }
    return values;
  }

  private static Map<String, Object> getAttributeMap(Element e) {
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
      map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    return map;
  }

  /**
   * Returns the element's attributes, with each child element's name mapped to the list of those
   * children as subtrees.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> getSubtree(Element e) {
    // Attributes and child lists share one map, keyed by attribute name and child local name.
    Map<String, Object> map = getAttributeMap(e);
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      // Children are grouped by local name: <r><a/><b/><a/></r> gives {a=[{}, {}], b=[{}]}.
      List<Map<String, Object>> children = (List<Map<String, Object>>)map.get(n.getLocalName());
      if (children == null) {
        children = new ArrayList<Map<String, Object>>();
        map.put(n.getLocalName(), children);
      }
      children.add(getSubtree((Element)n));
    }
    return map;
  }

  private static void dropWhitespace(Node node) {
    Node child = node.getFirstChild();
    while (child != null) {
      // The next sibling is saved first because removeChild detaches the child and clears its
      // sibling link.
      Node next = child.getNextSibling();
      // Only text nodes that are pure whitespace go; comments and CDATA sections are kept, and
      // other nodes are searched recursively.
      if ((child.getNodeType() == Node.TEXT_NODE) && child.getNodeValue().trim().isEmpty())
        node.removeChild(child);
      else
        dropWhitespace(child);
      child = next;
    }
  }
}
