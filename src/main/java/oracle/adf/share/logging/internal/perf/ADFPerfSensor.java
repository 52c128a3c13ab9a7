package oracle.adf.share.logging.internal.perf;

/**
 * A performance sensor that callers register in the SensorTable.
 */
public interface ADFPerfSensor
{
    /**
     * Resets what the sensor has measured.
     */
    void reset();
}
