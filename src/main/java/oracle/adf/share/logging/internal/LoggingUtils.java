/*
 * Keeps logging helpers that tolerate the DMS library being absent: each call into DMS catches
 * NoClassDefFoundError and falls back to a null result or no action. A static sensor level is read
 * once from DMS at class load, and isDMSLoggingEnabled compares callers' levels against it. The
 * remaining helpers format request URLs and normalize group and sensor names.
 * newChildExecutionContext hands out a key that setExecutionContext later passes back to DMS, and
 * deactivateExecutionContext ends the current context.
 */
package oracle.adf.share.logging.internal;

import java.beans.Beans;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import oracle.dms.context.ExecutionContext;
import oracle.dms.instrument.DMSConsole;

public class LoggingUtils
{
    /**
     * Stays OFF unless the static block maps a known DMS weight; it is set once at class load and
     * read by isDMSLoggingEnabled.
     */
    private static Level sDMSSensorLevel = Level.OFF;
    
    private LoggingUtils()
    {
    }
    
    static
    {
        try
        {
            int weight = DMSConsole.getSensorWeight();
            // Only weights 0, 5, 10 and Integer.MAX_VALUE are mapped; any other weight leaves the
            // level at OFF.
            switch (weight)
            {
                case 0: sDMSSensorLevel = Level.OFF; break;
                case 5: sDMSSensorLevel = Level.INFO; break;
                case 10: sDMSSensorLevel = Level.FINE; break;
                case Integer.MAX_VALUE: sDMSSensorLevel = Level.FINEST; break;
            }
        }
        catch (NoClassDefFoundError e)
        {
            // DMS is not present in server. Just assume that
            // DMS sensors are disabled.
            sDMSSensorLevel = Level.OFF;
        }
    }

    public static String getECID()
    {
        String ecid = null;
        try
        {
            ExecutionContext execCtx = ExecutionContext.get();
            ecid = execCtx.getIDasString();
        }
        catch (NoClassDefFoundError e)
        {
            // DMS is not present in server. Just assume that
            // DMS sensors are disabled.
        }
        return ecid;
    }

    /**
     * Returns the second slash-separated token in upper case, so "/oracle/adf/model" gives "ADF";
     * the first token is skipped.
     */
    public static String getNounType(String groupName)
    {
        String type = null;

        StringTokenizer st = new StringTokenizer(groupName, "/");
        if (st.hasMoreTokens())
        {
            st.nextToken(); // skip /oracle
            if (st.hasMoreTokens())
                type = st.nextToken();
        }

        return type.toUpperCase();
    }
    
        
    /**
     * Design time always gives false; otherwise a level passes when it is at least the DMS level,
     * so with FINE (500) the level INFO (800) passes, while OFF (Integer.MAX_VALUE) lets only OFF
     * through.
     */
    public static boolean isDMSLoggingEnabled(Level level)
    {
        if (Beans.isDesignTime())
            return false;
        
        return (sDMSSensorLevel.intValue() <= level.intValue());
    }
            
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    /**
     * Builds "METHOD:uri" plus parameters, for example "GET:/app?x=1"; methods other than GET and
     * POST get only the URI.
     */
    public static String getUrl(HttpServletRequest request)
    {
        StringBuffer reqUrl = new StringBuffer(request.getRequestURI());

        String method = request.getMethod();

        if (method.equalsIgnoreCase("GET"))
        {
            String queryString = request.getQueryString();
            if (queryString != null)
            {
                reqUrl.append("?");
                reqUrl.append(queryString);
            }
        }
        else if (method.equalsIgnoreCase("POST"))
        {
            Enumeration<String> pNames = request.getParameterNames();
            
            reqUrl.append("?");
            
            while (pNames.hasMoreElements())
            {
                String name = pNames.nextElement();
                String lName = name.toLowerCase();
                // Names containing username, password or "rte::rtetxt" in any case are left out,
                // so those values never reach the built string.
                if (! (lName.contains(USERNAME) || lName.contains(PASSWORD) || lName.contains("rte::rtetxt")) )
                {
                    reqUrl.append(name);
                    reqUrl.append("=");
    
                    String[] values = request.getParameterValues(name);
                    // Repeated values of one parameter are joined with "|", as in "a=1|2&".
                    for (int i=0; i < values.length; i++)
                    {
                        if (i > 0)
                            reqUrl.append("|");
                        
                        reqUrl.append(values[i]);
                    }
                    reqUrl.append("&");
                }
            }
            // Drops the last character, which is the trailing "&", or the lone "?" when no
            // parameter was kept.
            reqUrl.deleteCharAt(reqUrl.length()-1);
        }

        reqUrl.insert(0, method + ":");

        return reqUrl.toString();
    }


    /**
     * Example: "my group/" becomes "my_group/", then "/my_group/", then "/my_group"; null or empty
     * input becomes "/oracle/adf".
     */
    public static StringBuffer standardizeGroupName(String groupName)
    {
        /*
         * Spaces are replaced with underscores, a leading slash is added
         * if missing and a trailing slash is removed.
         */
        if (groupName == null || groupName.length() == 0)
            groupName = "/oracle/adf";
        else
            groupName = groupName.replace(' ', '_');

        StringBuffer groupNameBuf = new StringBuffer(groupName);

        if (groupNameBuf.length() >= 1 && groupNameBuf.charAt(0) != '/')
            groupNameBuf.insert(0, '/');

        int len = groupNameBuf.length();
        if (len > 0 && groupNameBuf.charAt(len - 1) == '/')
            groupNameBuf.setLength(len - 1);
        
        return groupNameBuf;
    }


    public static String standardizeSensorName(String name)
    {
        /*
         * Spaces in the sensor name are replaced with underscores.
         */
        if (name != null && name.length() >= 1)
            name = name.replace(' ', '_');
        return name;
    }

    /**
     * Shared counter so each call to newChildExecutionContext gets a distinct key across threads.
     */
    private static final AtomicLong sSequence = new AtomicLong();

    /**
     * Returns null when DMS classes are missing, since the catch leaves key unset.
     */
    public static String newChildExecutionContext()
    {
        String key = null;
        try
        {
            key = String.valueOf(sSequence.incrementAndGet());
            ExecutionContext.stash(key);
        }
        catch (NoClassDefFoundError e)
        {
            // DMS is not present in server. Just assume that
            // DMS sensors are disabled.
        }
        return key;
    }


    /**
     * Expects a key from newChildExecutionContext; does nothing when DMS classes are missing.
     */
    public static void setExecutionContext(String key)
    {
        try
        {
            ExecutionContext.get(key);
        }
        catch (NoClassDefFoundError e)
        {
            // DMS is not present in server. Just assume that
            // DMS sensors are disabled.
        }
    }


    public static void deactivateExecutionContext()
    {
        try
        {
            ExecutionContext.deactivateContext();
        }
        catch (NoClassDefFoundError e)
        {
            // DMS is not present in server. Just assume that
            // DMS sensors are disabled.
        }
    }
}
