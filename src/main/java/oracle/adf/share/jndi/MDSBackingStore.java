package oracle.adf.share.jndi;

import java.net.URL;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import oracle.adf.share.common.ClassUtils;

/**
 * Reads the connections document that Context.PROVIDER_URL names as a resource of the context
 * class loader, the way a metadata repository serves an application's documents.
 */
public class MDSBackingStore extends DocumentBackingStore
{
    protected URL getDocumentURL(String providerUrl) throws NamingException
    {
        // providerUrl is a resource name under the loader's roots, such as
        // META-INF/connections.xml; a resource that is not found becomes NameNotFoundException.
        URL url = ClassUtils.getResource(ClassUtils.getClassLoader(), providerUrl);
        if (url == null)
            throw new NameNotFoundException(providerUrl + " is not found");
        return url;
    }
}
