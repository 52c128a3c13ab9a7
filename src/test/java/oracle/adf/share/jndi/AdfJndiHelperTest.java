/*
 * Checks contexts over the connections document in the test resources. One kind is a read-only
 * context opened from a file path, optionally started at a named sub-context. The other is a
 * writable default context found through the context class loader, which saves new bindings back
 * to its file. Tests that change the context loader put back the saved one afterwards.
 */
package oracle.adf.share.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdfJndiHelperTest
{
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final ClassLoader mSaved = Thread.currentThread().getContextClassLoader();
    /**
     * This is a relative path, so the tests must run with the project folder as the working
     * directory.
     */
    private final String mConnections = new File("src/test/resources/connections.xml").getPath();

    @After
    public void restoreContextLoader()
    {
        Thread.currentThread().setContextClassLoader(mSaved);
    }

    private void setContextLoaderOver(File folder) throws Exception
    {
        URL[] urls = { folder.toURI().toURL() };
        // The saved loader stays as the parent so that library classes still load; only the
        // folder's resources are added.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(urls, mSaved));
    }

    /**
     * Each connection is a Reference to java.lang.Object, carrying its factory class and a user
     * address.
     */
    private static void assertReference(Object obj, String factory, String user)
    {
        Reference ref = (Reference) obj;
        assertEquals("java.lang.Object", ref.getClassName());
        assertEquals(factory, ref.getFactoryClassName());
        assertEquals(user, ref.get("user").getContent());
    }

    @Test
    public void readOnlyFileSystemContextLooksUpConnections() throws Exception
    {
        Context ctx = AdfJndiHelper.createReadOnlyFileSystemContext(mConnections);
        assertReference(ctx.lookup("HR"), "com.example.HRFactory", "hr");
        assertEquals("jdbc:example://localhost/hr", ((Reference) ctx.lookup("HR")).get("url").getContent());
        // A slash path and a lookup through the returned sub-context both reach the same entry.
        assertReference(ctx.lookup("dev/Orders"), "com.example.OrdersFactory", "orders");
        assertReference(((Context) ctx.lookup("dev")).lookup("Orders"), "com.example.OrdersFactory", "orders");

        // Listing the root yields only HR, so the dev sub-context does not appear among the names.
        NamingEnumeration<NameClassPair> names = ctx.list("");
        assertEquals("HR", names.next().getName());
        assertFalse(names.hasMore());
        try
        {
            ctx.lookup("Missing");
            fail();
        }
        catch (NameNotFoundException expected)
        {
        }
        try
        {
            ctx.bind("Mail", new Reference("java.lang.Object"));
            fail();
        }
        catch (OperationNotSupportedException expected)
        {
        }

        // A context started at dev resolves names inside that sub-context.
        Context dev = AdfJndiHelper.createReadOnlyFileSystemContext(mConnections, "dev");
        assertReference(dev.lookup("Orders"), "com.example.OrdersFactory", "orders");
        // A missing file gives null rather than an exception.
        assertNull(AdfJndiHelper.createReadOnlyFileSystemContext(mTmp.getRoot() + "/missing.xml"));
    }

    @Test
    public void defaultConnectionsContextStoresBindings() throws Exception
    {
        File root = mTmp.newFolder("app");
        // The default context finds META-INF/connections.xml through the context loader, so the
        // copy is placed there.
        File file = new File(root, "META-INF/connections.xml");
        file.getParentFile().mkdirs();
        Files.copy(Paths.get(mConnections), file.toPath());
        setContextLoaderOver(root);

        Context ctx = AdfJndiHelper.createDefaultNonCachedConnectionsContext();
        assertReference(ctx.lookup("HR"), "com.example.HRFactory", "hr");
        Reference mail = new Reference("java.lang.Object", "com.example.MailFactory", null);
        mail.add(new StringRefAddr("user", "mail"));
        // Binding writes through to the file, as the check of the file's text below shows. A
        // second bind of the same name fails.
        ctx.bind("Mail", mail);
        try
        {
            ctx.bind("Mail", mail);
            fail();
        }
        catch (NameAlreadyBoundException expected)
        {
        }
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("com.example.MailFactory"));
        // A newly created context finds Mail, read back from the saved file.
        assertReference(AdfJndiHelper.createDefaultNonCachedConnectionsContext().lookup("Mail"),
                        "com.example.MailFactory", "mail");

        // Over a folder with no connections document, creation throws rather than returning null
        // as the read-only factory does.
        setContextLoaderOver(mTmp.newFolder("empty"));
        try
        {
            AdfJndiHelper.createDefaultNonCachedConnectionsContext();
            fail();
        }
        catch (NamingException expected)
        {
        }
    }
}
