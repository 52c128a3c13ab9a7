/*
 * Stand-in for the monitoring service's execution context, which the server brings at run time.
 * It keeps one context per thread and the contexts stashed under keys, in memory.
 */
package oracle.dms.context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutionContext
{
    private static final ThreadLocal<ExecutionContext> sCurrent = new ThreadLocal<ExecutionContext>();
    private static final Map<String, ExecutionContext> sStashed = new ConcurrentHashMap<String, ExecutionContext>();

    private final String mId = UUID.randomUUID().toString();

    /**
     * Returns this thread's current context, created with a new unique id when the thread has none.
     */
    public static ExecutionContext get()
    {
        ExecutionContext ctx = sCurrent.get();
        if (ctx == null)
        {
            ctx = new ExecutionContext();
            sCurrent.set(ctx);
        }
        return ctx;
    }

    /**
     * Keeps this thread's current context under key.
     */
    public static void stash(String key)
    {
        sStashed.put(key, get());
    }

    /**
     * Makes the context kept under key this thread's current one and returns it.
     */
    public static ExecutionContext get(String key)
    {
        ExecutionContext ctx = sStashed.get(key);
        sCurrent.set(ctx);
        return ctx;
    }

    /**
     * Leaves this thread with no current context.
     */
    public static void deactivateContext()
    {
        sCurrent.remove();
    }

    /**
     * Returns the id of this context.
     */
    public String getIDasString()
    {
        return mId;
    }
}
