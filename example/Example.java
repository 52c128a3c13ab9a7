// Runs the library through its public calls, after `mvn -B verify`:
//   java -cp target/classes example/Example.java <connections file> <folder or jar>...
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.RefAddr;
import javax.naming.Reference;

import oracle.adf.share.common.rc.util.LibraryUtils;
import oracle.adf.share.common.rc.util.LoaderUtil;
import oracle.adf.share.common.rc.util.MetadataRegistry;
import oracle.adf.share.jndi.AdfJndiHelper;

/**
 * Each argument after the first becomes a file URL; only the URLs that
 * LibraryUtils.filterNonADFItems keeps are printed and used for the class loader.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Context ctx = AdfJndiHelper.createReadOnlyFileSystemContext(args[0]);
    NamingEnumeration<Binding> connections = ctx.listBindings("");
    while (connections.hasMore()) {
      Binding connection = connections.next();
      System.out.println("connection " + connection.getName());
      // NamingManager.getObjectInstance hands back the Reference itself when no factory builds an
      // object from it, so this branch prints the stored addresses of such bindings; other objects
      // print only their name.
      if (connection.getObject() instanceof Reference) {
        Enumeration<RefAddr> addrs = ((Reference)connection.getObject()).getAll();
        while (addrs.hasMoreElements()) {
          RefAddr addr = addrs.nextElement();
          System.out.println("  " + addr.getType() + " = " + addr.getContent());
        }
      }
    }

    List<URL> items = new ArrayList<URL>();
    // Starts at 1 because args[0] names the connections file, not a library item.
    for (int i = 1; i < args.length; i++)
      items.add(new File(args[i]).toURI().toURL());
    List<URL> roots = LibraryUtils.filterNonADFItems(items);
    for (URL root : roots)
      System.out.println("library root " + root);

    // The lambda is called once per path found in each copy of the registry file the loader finds,
    // and prints the path after that copy's root URL.
    MetadataRegistry.newInstance().visitRegistryPaths(
      LoaderUtil.getLoader(roots.toArray(new URL[0]), null), MetadataRegistry.ADFMXML_SIG,
      MetadataRegistry.CPXREGISTRY,
      (registry, root, path) -> System.out.println("data bindings " + root + path));
  }
}
