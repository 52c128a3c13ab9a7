/*
 * Takes the provider URL as a file path and turns it into a file URL for DocumentBackingStore to
 * load; a path that cannot form a URL becomes a NamingException naming it.
 */
package oracle.adf.share.jndi;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.NamingException;

/**
 * Reads the connections document from the file path that Context.PROVIDER_URL gives.
 */
public class FileSystemBackingStore extends DocumentBackingStore
{
    protected URL getDocumentURL(String providerUrl) throws NamingException
    {
        try
        {
            return new File(providerUrl).toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw namingException("Bad file name " + providerUrl, e);
        }
    }
}
