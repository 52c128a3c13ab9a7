package oracle.adf.share.jndi;

import java.net.URL;

import javax.naming.NamingException;

import oracle.adf.share.common.rc.util.MetadataRegistry;

import org.w3c.dom.Document;

/**
 * Loads the connections document that a context reads, and stores it back when the context
 * changes it. Subclasses say where the document named by Context.PROVIDER_URL is found.
 */
public abstract class DocumentBackingStore
{
    /**
     * Null until load succeeds in naming a URL; store writes to the URL of the last load.
     */
    private URL mURL = null;

    /**
     * Returns the URL of the document that providerUrl names.
     */
    protected abstract URL getDocumentURL(String providerUrl) throws NamingException;

    /**
     * Loads the document that providerUrl names.
     */
    public Document load(String providerUrl) throws NamingException
    {
        // Set before parsing, so a failed parse still leaves store pointing at this document.
        mURL = getDocumentURL(providerUrl);
        try
        {
            return MetadataRegistry.newInstance().getDomDocument(mURL);
        }
        catch (Exception e)
        {
            // Any failure, unchecked ones included, becomes a NamingException carrying the cause.
            throw namingException("Cannot read " + mURL, e);
        }
    }

    /**
     * Stores doc back where it was loaded from.
     */
    public void store(Document doc) throws NamingException
    {
        try
        {
            MetadataRegistry.newInstance().saveDocumentTo(doc, mURL);
        }
        catch (Exception e)
        {
            throw namingException("Cannot store " + mURL, e);
        }
    }

    static NamingException namingException(String msg, Exception cause)
    {
        NamingException e = new NamingException(msg);
        // The original exception stays reachable through getRootCause.
        e.setRootCause(cause);
        return e;
    }
}
