/*
 * Checks LoggingUtils in three areas: how a request is rendered as a log URL, how group and sensor
 * names are normalised, and how execution contexts pass between threads under a key. Requests are
 * dynamic proxies that answer only the calls getUrl is expected to make.
 */
package oracle.adf.share.logging.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class LoggingUtilsTest
{
    private static HttpServletRequest request(final String method, final String query,
                                              final Map<String, String[]> params)
    {
        // Any other method throws, so a test fails if getUrl reads anything more from the request.
        return (HttpServletRequest) Proxy.newProxyInstance(
            HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            (proxy, m, args) -> {
                switch (m.getName())
                {
                    case "getRequestURI": return "/app/page";
                    case "getMethod": return method;
                    case "getQueryString": return query;
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    case "getParameterValues": return params.get(args[0]);
                    default: throw new UnsupportedOperationException(m.getName());
                }
            });
    }

    @Test
    public void getUrlShowsQueryAndLeavesOutPasswords()
    {
        Map<String, String[]> params = new LinkedHashMap<String, String[]>();
        params.put("a", new String[] { "1", "2" });
        params.put("userPassword", new String[] { "secret" });
        params.put("b", new String[] { "3" });

        // A query string is shown as it is. Without one, parameters are rebuilt as name=values,
        // with values joined by | and entries by &, and the userPassword entry is left out.
        assertEquals("GET:/app/page?x=1", LoggingUtils.getUrl(request("GET", "x=1", params)));
        assertEquals("POST:/app/page?a=1|2&b=3", LoggingUtils.getUrl(request("POST", null, params)));
        // With no query and no parameters, the result is the method and path alone.
        assertEquals("POST:/app/page",
                     LoggingUtils.getUrl(request("POST", null, new LinkedHashMap<String, String[]>())));
    }

    @Test
    public void namesAreStandardized()
    {
        // Spaces become underscores, a leading slash is added and the trailing one removed, and
        // null gives /oracle/adf.
        assertEquals("/my_group", LoggingUtils.standardizeGroupName("my group/").toString());
        assertEquals("/oracle/adf", LoggingUtils.standardizeGroupName(null).toString());
        assertEquals("a_sensor", LoggingUtils.standardizeSensorName("a sensor"));
        assertEquals("ADF", LoggingUtils.getNounType("/oracle/adf/controller"));
    }

    @Test
    public void executionContextCarriesAcrossThreads() throws Exception
    {
        final String ecid = LoggingUtils.getECID();
        // Returns a key under which another thread can take up this thread's execution context.
        final String key = LoggingUtils.newChildExecutionContext();
        final String[] seen = new String[2];
        Thread other = new Thread(() -> {
            seen[0] = LoggingUtils.getECID();
            LoggingUtils.setExecutionContext(key);
            seen[1] = LoggingUtils.getECID();
        });
        other.start();
        other.join();

        assertNotNull(ecid);
        // The new thread starts with a context of its own and gets this one only through the key.
        assertNotEquals(ecid, seen[0]);
        assertEquals(ecid, seen[1]);
        LoggingUtils.deactivateExecutionContext();
        // Deactivating drops the current context, so the next getECID sees a different id.
        assertNotEquals(ecid, LoggingUtils.getECID());
    }

    @Test
    public void concurrentChildContextsGetDistinctKeys() throws Exception
    {
        final Set<String> keys = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++)
        {
            threads[i] = new Thread(() -> {
                // Four threads make 80,000 calls in all, and every key returned must be distinct,
                // so key creation cannot repeat under concurrency.
                for (int n = 0; n < 20000; n++)
                    keys.add(LoggingUtils.newChildExecutionContext());
            });
            threads[i].start();
        }
        for (Thread t : threads)
            t.join();
        assertEquals(threads.length * 20000, keys.size());
    }
}
