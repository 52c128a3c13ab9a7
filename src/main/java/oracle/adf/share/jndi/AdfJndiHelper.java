package oracle.adf.share.jndi;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.adf.share.logging.ADFLogger;

public final class AdfJndiHelper 
{
    /**
     * Lazily creates the logger on first use, so class loading does not build it; unsynchronized,
     * so concurrent first calls may each create one and the last write wins.
     */
    private static ADFLogger getLogger() {
        if ( logger == null)
                logger = ADFLogger.createADFLogger( "oracle.adf.share.jndi.AdfJndiHelper");
        return logger;
    }
    
    /**
     * Environment key that marks a file-system backed context as read-only.
     */
    public static final String READ_ONLY_FILESYSTEM_BACKING_STORE = "oracle.adf.share.jndi.FileSystemBackingStore.readonly";
    /**
     * Environment key that marks a document backed context as read-only.
     */
    public static final String READ_ONLY_BACKING_STORE = "oracle.adf.share.jndi.DocumentBackingStore.isReadOnly" ;
    /**
     * Environment key that controls whether the document backing store creates a session.
     */
    public static final String CREATE_SESSION_BACKING_STORE = "oracle.adf.share.jndi.DocumentBackingStore.doCreateSession";
    
    /**
     * Environment key for a listener on the DOM backing store.
     */
    public static final String LISTENER_DOM_BACKING_STORE = "oracle.adf.share.jndi.DOMBackingStore.listener";
    
    private static final String resourceBundle = "oracle.adf.share.jndi.resources.BaseMessages";
    
    private static ADFLogger logger = null;
    
    /**
     * Loaded during class initialization; if the bundle is missing the class fails to initialize
     * and no helper method can be used.
     */
    private static final ResourceBundle resBundle =ResourceBundle.getBundle( resourceBundle);
    public static final String NAMED_CONTEXT_ENV = "named.adf.context";
    /*
     * Key indicating whether connections from the connections.xml need to be initialized.
     */
    public static final String CONN_INIT_REQUIRED = "AdfJndiHelper_IsConnectionInitRequired";
    
    /*
     * Key indicating whether connection runtime MBeans are being executed.
     */
    public static final String CONN_MBEAN_EXECUTING = "AdfJndiHelper_ConnectionRuntimeMBeansExecuting";
    
    public static final String REFERENCES = "References";
    
    public static final String DOCUMENT_STORE = "oracle.adf.share.jndi.documentstore";
    
    /**
     * String constant for the Initial Context Factory implementation class name.
     */
    public static final String INITIAL_CTX_FACTORY = "oracle.adf.share.jndi.InitialContextFactoryImpl";

    /**
    * String constant for the environment key to identify if property String values looking like EL expressions should
    * be evaluated.
    */
    public static final String EVALUATE_STRING_ELS = "oracle.adf.share.jndi.EvaluateELs";

    /**
     * Creates a read-only context backed by the given connections file.
     * @param connectionsFile the file that holds the connections
     * @return the created Context, or null if it could not be created
     */
    public static final Context createReadOnlyFileSystemContext( String connectionsFile)  
    {
        // Delegates with no named context, so NAMED_CONTEXT_ENV is left out of the environment
        // entirely.
        return createReadOnlyFileSystemContext( connectionsFile, null);
    }
    
    /**
     * Creates a read-only context backed by the given connections file, optionally
     * scoped to a named context.
     * @param connectionsFile String The name of the file that is to be read/parsed to create the context
     * @param namedContext String The name of the sub-context to look for in the connections.xml
     * @return the created Context, or null if it could not be created
     */
    public static final Context createReadOnlyFileSystemContext( String connectionsFile, String namedContext)  
    {
        // Stays null when InitialContext throws, which is how callers of this method learn of
        // failure.
        Context ctx = null;
        //Create the mapping of keys to env-properties
        Hashtable mContextEnv = new Hashtable(3);
        //Set the initial context factory
        mContextEnv.put( Context.INITIAL_CONTEXT_FACTORY, INITIAL_CTX_FACTORY);
        
        //Name of the connections.xml or other xml file that holds connections
        mContextEnv.put( Context.PROVIDER_URL, connectionsFile);
        
        //set read-only flag
        mContextEnv.put( AdfJndiHelper.READ_ONLY_FILESYSTEM_BACKING_STORE, "true");
        //set named context (if required)
        if (namedContext != null)
            mContextEnv.put( NAMED_CONTEXT_ENV, namedContext);
        try 
        {
            ctx = new InitialContext( mContextEnv);
        }
        catch ( NamingException e)
        {
            // The failure is logged and swallowed here, unlike
            // createDefaultNonCachedConnectionsContext, which rethrows.
            getLogger().severe( resBundle.getString("CONTEXT_NOT_CREATED"), e)  ;
        }
        return ctx;
    }
    
    /**
     * Builds a context over META-INF/connections.xml using the MDS backing store, with no
     * read-only flag set; a new InitialContext is built on every call.
     */
    public static final Context createDefaultNonCachedConnectionsContext() throws NamingException
    {
        Context ctx = null;
        //Create the mapping of keys to env-properties
        Hashtable mContextEnv = new Hashtable(5);
        //Add the Initial Context Factory to create the underlying Context implementation or backing-store
        mContextEnv.put( Context.INITIAL_CONTEXT_FACTORY, AdfJndiHelper.INITIAL_CTX_FACTORY);
        //Set the name of the resource from which to get the configuration document for the context
        mContextEnv.put( Context.PROVIDER_URL, "META-INF/connections.xml");
        
        // Selects the document store implementation by class name through the DOCUMENT_STORE
        // environment key.
        mContextEnv.put( DOCUMENT_STORE, "oracle.adf.share.jndi.MDSBackingStore");
        try 
        {
            ctx = new InitialContext( mContextEnv);
        }
        catch ( NamingException e)
        {
            getLogger().severe( resBundle.getString("CONTEXT_NOT_CREATED"), e)  ;
            // Rethrown after logging so callers must handle the failure instead of receiving null.
            throw e;
        }
        return ctx;
    }


}
