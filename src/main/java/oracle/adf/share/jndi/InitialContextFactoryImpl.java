package oracle.adf.share.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import oracle.adf.share.common.ClassUtils;

/**
 * Creates the contexts over a connections document: the document named by Context.PROVIDER_URL,
 * read through the backing store named by AdfJndiHelper.DOCUMENT_STORE, a
 * FileSystemBackingStore by default.
 */
public class InitialContextFactoryImpl implements InitialContextFactory
{
    /**
     * Returns the context over the document, started at the sub-context that
     * AdfJndiHelper.NAMED_CONTEXT_ENV names, if any.
     */
    public Context getInitialContext(Hashtable<?, ?> env) throws NamingException
    {
        // The store class name is optional; without it the document is read from the file system.
        String storeClass = (String) env.get(AdfJndiHelper.DOCUMENT_STORE);
        DocumentBackingStore store;
        try
        {
            // The named class needs a public no-argument constructor; any failure, including a
            // class that is not a DocumentBackingStore, becomes a NamingException carrying the
            // cause.
            store = (storeClass == null) ? new FileSystemBackingStore()
                                         : (DocumentBackingStore) ClassUtils.forName(storeClass).newInstance();
        }
        catch (Exception e)
        {
            throw DocumentBackingStore.namingException("Cannot create " + storeClass, e);
        }
        String namedContext = (String) env.get(AdfJndiHelper.NAMED_CONTEXT_ENV);
        // The prefix ends in "/", so a named context "dev" finds "Orders" as "dev/Orders"; no name
        // gives "", the root.
        return new ContextImpl(env, store, store.load((String) env.get(Context.PROVIDER_URL)),
                               (namedContext == null) ? "" : namedContext + "/");
    }
}
