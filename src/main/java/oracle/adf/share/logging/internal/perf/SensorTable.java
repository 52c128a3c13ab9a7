/*
 * Registers performance sensors by name, with a separate name table for each class loader returned
 * by ClassUtils.getClassLoader. putSensor and cleanupSensors lock the outer map, so registration
 * and cleanup do not interleave, while getSensor reads the concurrent maps without locking.
 * Cleanup resets and drops the sensors of a given loader and of loaders that ClassUtils.isAncestor
 * matches.
 */
package oracle.adf.share.logging.internal.perf;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import oracle.adf.share.common.ClassUtils;

public class SensorTable
{
    private static ConcurrentHashMap<ClassLoader, ConcurrentHashMap<String, ADFPerfSensor>> sSensor =
        new ConcurrentHashMap<ClassLoader, ConcurrentHashMap<String, ADFPerfSensor>>();
    

    /**
     * The first sensor registered under a name wins: a later call returns the existing sensor and
     * its argument is discarded.
     */
    public static ADFPerfSensor putSensor(String name, ADFPerfSensor sensor)
    {
        // Holding the lock makes the lookup, the creation of a loader's table and the insert one
        // step, so two callers cannot both register a name.
        synchronized (sSensor)
        {
            ClassLoader clsLoader = ClassUtils.getClassLoader();

            ConcurrentHashMap<String, ADFPerfSensor> sensors = sSensor.get(clsLoader);
            
            ADFPerfSensor s = null;
            if (sensors != null)
                s = sensors.get(name);
            
            if (s == null)
            {
                if (sensors == null)
                {
                    sensors = new ConcurrentHashMap<String, ADFPerfSensor>();
                    sSensor.put(clsLoader, sensors);
                }
                sensors.put(name, sensor);
                s = sensor;
            }
            return s;
        }
    }


    public static ADFPerfSensor getSensor(String name)
    {
        ClassLoader clsLoader = ClassUtils.getClassLoader();
        ConcurrentHashMap<String, ADFPerfSensor> sensors = sSensor.get(clsLoader);

        ADFPerfSensor s = null;
        if (sensors != null)
            s = sensors.get(name);

        return s;
    }

    public static void cleanupSensors(ClassLoader classLoader)
    {
        synchronized (sSensor)
        {
            Iterator<ClassLoader> it = sSensor.keySet().iterator();
            while (it.hasNext())
            {
                ClassLoader clLoader = it.next();
                
                // Matches the given loader itself or any key loader for which isAncestor(key,
                // given) holds.
                if (clLoader == classLoader || ClassUtils.isAncestor(clLoader, classLoader))
                {
                    ConcurrentHashMap<String, ADFPerfSensor> sensors = sSensor.get(clLoader);
        
                    for (ADFPerfSensor p : sensors.values())
                    {
                        // Sensors are reset before their table is cleared and its loader entry is
                        // removed through the iterator.
                        p.reset();
                    }
                    sensors.clear();
                    it.remove();
                }
            }
        }
    }
}
