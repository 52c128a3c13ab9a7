package oracle.adf.share.common.rc.util;

import java.beans.Beans;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import oracle.adf.share.common.ClassUtilsForNamePrivAction;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Use the {@link #newInstance newInstance} method to obtain a reference to an
 * implementation object. Users of the MetadataRegistry must use that
 * reference to invoke the registry operations.
 * <p>
 */
@SuppressWarnings("deprecation")
public abstract class MetadataRegistry {
  public static final String CPXREGISTRY = "DataBindingRegistry";

  public static final String DCXREGISTRY = "DataControlRegistry";

  public static final String JPXREGISTRY = "BusinessComponentProjectRegistry";

  public static final String XCFGREGISTRY =
      "BusinessComponentServiceRegistry";

  /**
   * The length is kept next to the signature so callers can strip it from a resource URL, like the
   * resource signature handling in LibraryUtils.
   */
  public static final String ADFMXML_SIG = "META-INF/adfm.xml";
  public static final int ADFMXML_SIG_LEN = ADFMXML_SIG.length();

  public static final String XMLNS_METAINF = 
                     "http://xmlns.oracle.com/adfm/metainf";

  public static final String XMLNS_SCHEMA = 
                     "MetadataDirectory";


  public static final String PATH_ATTR = "path";

  public static final String BC4JNS =
      "http://xmlns.oracle.com/bc4j";
  public static final String BC4JCONFIGNS =
      "http://xmlns.oracle.com/bc4j/configuration";

  private final static String BIGIMPL_CLASSNAME =
      "oracle.adf.share.common.rc.util.impl.MetadataRegistryBigImpl";
  private final static String FALLBACKIMPL_CLASSNAME =
      "oracle.adf.share.common.rc.util.impl.MetadataRegistryImpl";

  // the name of the impl class to load is cached in this static variable.
  private static String implClassName = null;

  /**
   * Create a new instance.
   *
   * @return a  newly created {@link MetadataRegistry } instance.
   * @throws java.lang.RuntimeException thrown when the creation of a 
   * proper implementation instance fails.
   */
  public static MetadataRegistry newInstance() {
    Class c = null;

    // Once a class name is cached, only that class is tried; a failure then is thrown and does not
    // fall back.
    if (implClassName != null) {
      try {
        ClassUtilsForNamePrivAction privAction = new
            ClassUtilsForNamePrivAction(implClassName,
                                        MetadataRegistry.class);

        // The class is resolved inside doPrivileged so that the lookup and loading run with this
        // code's permissions, not the caller's.
        c = (Class)AccessController.doPrivileged(privAction);
        return (MetadataRegistry)c.newInstance();
      }

      catch (Exception e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }

    // no cached impl class: try the big impl first, then the fallback impl
    try {
      // The name is recorded only once the big impl class is found, so other threads never see
      // it cached while it may still fail.
      ClassUtilsForNamePrivAction privAction = 
            new ClassUtilsForNamePrivAction(BIGIMPL_CLASSNAME);

      c = (Class)AccessController.doPrivileged(privAction);
      implClassName = BIGIMPL_CLASSNAME;
      return (MetadataRegistry)c.newInstance();
    } catch (Exception e) {
      // The big impl failure is printed only at design time, since at run time the fallback is
      // expected to cover it.
      if (  Beans.isDesignTime() ) {
        e.printStackTrace();
      }
    
      try {
        implClassName = FALLBACKIMPL_CLASSNAME;
        ClassUtilsForNamePrivAction privAction = new
            ClassUtilsForNamePrivAction(FALLBACKIMPL_CLASSNAME);

        c = (Class)AccessController.doPrivileged(privAction);
        return (MetadataRegistry)c.newInstance();
      } catch (Exception e2) {
        // Resets the name so the next call starts over with the big impl instead of repeating a
        // known failure.
        implClassName = null;
        e.printStackTrace();
        e2.printStackTrace();
        throw new RuntimeException(e2);
      }
    }
  }

  //
  // Abstract our operations so that the opaque implementation objects
  // and their implementation methods are opaque in the caller's operations.
  //

  /**
   * Set the base URL.
   *
   * @param baseURL
   * @return
   */
  public abstract URL setBaseURL(URL baseURL);

  /**
   * Set the schema validation mode.
   *
   * @param nMode
   */
  public abstract void setValidationMode(Integer nMode);

  /**
   * Set whether whitespace should be preserved when parsing.
   *
   * @param bOn
   */
  public abstract void setPreserveWhitespace(Boolean bOn);

  /**
   * Invoke the visitor at the paths in the metadata registry 
   * found in the specified {@link ClassLoader ClassLoader}.
   *
   * @param loader
   * @param registryName
   * @param element
   * @param visitor The visitor instance to be invoked at each path found.
   */
  public abstract void visitRegistryPaths(ClassLoader loader, 
                                          String registryName,
                                          String element,
                                          PathVisitor visitor)
    throws IOException, SAXException, ParserConfigurationException,
           MalformedURLException;

  /**
   * Invoke the visitor at the paths in the metadata registries 
   * found in the specified {@link ClassLoader ClassLoader}.
   *  
   * @param loader
   * @param registryNames
   * @param values
   * @param visitor The visitor instance to be invoked at each path found.
   */
  public abstract void visitRegistryPaths(ClassLoader        loader, 
                                          String[]           registryNames,
                                          String[]           values,
                                          PathVisitor        visitor)
    throws IOException, SAXException, ParserConfigurationException,
           MalformedURLException;

  /**
   * Returns a list of subtrees as attribute maps.
   *
   * @param doc
   * @param baseURL
   * @param registryName
   * @param path
   * @param relativePath
   * @return
   */
  public abstract List<Map<String,Object>> getSubtreeList
    (Document doc, URL baseURL,
     String registryName,
     String path, String relativePath) throws ParserConfigurationException,
                                              SAXException, IOException;

  /**
   * Returns an iterator over attribute values located under the specified
   * {@link java.net.URL URL}.
   *
   * @param baseUrl
   * @param relativePathname element path
   * @param element
   * @param attribute name.
   * @return An iterator of attribute values.
   */
  public abstract java.util.Iterator<String> getAttributeIterator
    (final java.net.URL baseUrl,
     final String relativePathname,
     final String element,
     final String attribute)
    throws IOException, SAXException, ParserConfigurationException;


  /**
   * Searches for registry entry elements and returns their 
   * attribute values (if any).
   * @param baseUrl
   * @param relativePathname
   * @param element
   * @return A Collection of attribute maps- one per matching element.
   */
  public abstract Collection<Map<String, Object>> getAttributeMaps
                                (final java.net.URL baseUrl,
                                 final String relativePathname,
                                 final String element)
    throws IOException, SAXException, ParserConfigurationException;
  
  /**
   * Returns an iterator of registry path names where the specified 
   * element is located.
   *
   * @param baseUrl
   * @param relativePathname
   * @param element
   * @return an Iterator
   *
   */
  public abstract Iterator<String> getRegistryPaths
    (final java.net.URL baseUrl,
     final String relativePathname,
     final String element)
     throws IOException, SAXException, ParserConfigurationException;

  /**
   * Returns an iterator of registry path names where the specified 
   * elements are located.
   *
   * @param baseUrl
   * @param relativePathnames
   * @param elementNames
   * @return an Iterator of registry paths
   *
   */
  public abstract Iterator<String> getRegistryPaths
        (final java.net.URL       baseUrl,
         final String[]           relativePathnames,
         final String[]           elementNames)
        throws IOException, SAXException, ParserConfigurationException;

  /**
   * Update elements in the metadata registry at the specified URL.
   *
   * @param elements
   * @param filters
   * @param attributes
   * @param baseUrl
   * @param count - return parameter if any, may be null.
   *
   */
  public abstract boolean updateElementsInMetadataRegistryEx
        (final Collection<String> elements, final Collection<String> filters,
         final Map<String, String> attributes, 
         final URL baseUrl, final int[] count)
        throws IOException, SAXException, ParserConfigurationException,
               TransformerConfigurationException, TransformerException;

  /**
   * Update elements in the metadata registry at the specified URL.
   */
  public abstract boolean updateElementsInMetadataRegistry
        (final Collection<String> elements, final Map<String, String> attributes, 
         final URL baseUrl)
        throws IOException, SAXException, ParserConfigurationException,
               TransformerConfigurationException, TransformerException;


  /**
   * Update a registry element in the specified document.
   *
   * @param attribute Attribute name
   * @param element Element name
   * @param path registry def file.
   * @param doc registry document
   * @return
   */
  public abstract boolean updateRegistryElement(String attribute, String element, 
                                                String path,      Document doc);
  
  /**
   * Parse the URL and return the resulting DOM tree.
   * <p>
   * @param baseUrl
   * @return
   */
  public abstract Document getDomDocument
    (URL baseUrl) throws ParserConfigurationException, SAXException,
                         IOException;

  /**
   * Store a DOM tree at the given URL...
   * <p>
   * @param doc
   * @param baseURL
   */
  public abstract void saveDocumentTo(Document doc, URL baseURL) 
                            throws TransformerConfigurationException, 
                                   TransformerException, IOException;

  /**
   * Returns the files found at the given URL.
   *
   * @return
   */
  public abstract java.net.URL[] listFiles(java.net.URL baseUrl);

  /**
   * Extends PathVisitor, so an implementation has to provide both visit methods; this variant also
   * receives the parsed document and the loader, and returns a boolean.
   */
  public interface PathVisitor2 extends PathVisitor {
    boolean visit(MetadataRegistry registry, Document doc, URL url, String path, ClassLoader loader);
  }

  @Deprecated
  public interface PathVisitor {
    void visit(MetadataRegistry registry, URL url, String path);
  }
}
