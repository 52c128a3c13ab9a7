/*
 * Checks that SensorTable keeps sensors per context class loader. Cleanup for a loader must reset
 * and drop the sensors of that loader and of the loaders below it.
 */
package oracle.adf.share.logging.internal.perf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Test;

public class SensorTableTest
{
    private final ClassLoader mSaved = Thread.currentThread().getContextClassLoader();

    @After
    public void restoreContextLoader()
    {
        Thread.currentThread().setContextClassLoader(mSaved);
    }

    @Test
    public void sensorsAreKeptPerLoaderAndCleanedUpWithDescendants()
    {
        final int[] resets = new int[1];
        ADFPerfSensor first = () -> resets[0]++;
        ClassLoader app = new URLClassLoader(new URL[0], null);
        ClassLoader child = new URLClassLoader(new URL[0], app);
        ClassLoader other = new URLClassLoader(new URL[0], null);

        Thread.currentThread().setContextClassLoader(child);
        // putSensor returns the sensor now held, so a second put under the same name keeps the
        // first.
        assertSame(first, SensorTable.putSensor("s", first));
        assertSame(first, SensorTable.putSensor("s", () -> resets[0] += 100));
        assertSame(first, SensorTable.getSensor("s"));
        Thread.currentThread().setContextClassLoader(other);
        ADFPerfSensor kept = () -> resets[0] += 100;
        SensorTable.putSensor("s", kept);

        // Cleanup for app reaches child's sensor and resets it once, while other, outside app's
        // tree, keeps its own sensor.
        SensorTable.cleanupSensors(app);
        assertEquals(1, resets[0]);
        assertSame(kept, SensorTable.getSensor("s"));
        Thread.currentThread().setContextClassLoader(child);
        // After cleanup, child's table no longer holds the name.
        assertNull(SensorTable.getSensor("s"));
    }
}
