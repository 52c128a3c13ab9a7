/*
 * Stand-in for the monitoring service's console, which the server brings at run time.
 * The sensor weight comes from the system property dms.sensor.weight.
 */
package oracle.dms.instrument;

public class DMSConsole
{
    /**
     * Returns the weight set by the system property dms.sensor.weight, 0 when it is unset.
     */
    public static int getSensorWeight()
    {
        return Integer.getInteger("dms.sensor.weight", 0);
    }
}
