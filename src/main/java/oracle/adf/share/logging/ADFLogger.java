package oracle.adf.share.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger that writes through java.util.logging.
 */
public class ADFLogger
{
    private final Logger mLogger;

    /**
     * Private, so instances come only from createADFLogger.
     */
    private ADFLogger(Logger logger)
    {
        mLogger = logger;
    }

    /**
     * Returns a logger that writes to the java.util.logging logger of the given name.
     */
    public static ADFLogger createADFLogger(String name)
    {
        // Logger.getLogger returns one logger per name, so ADFLoggers of one name share level and
        // handlers.
        return new ADFLogger(Logger.getLogger(name));
    }

    /**
     * Logs a message and its cause at SEVERE.
     */
    public void severe(String msg, Throwable t)
    {
        mLogger.log(Level.SEVERE, msg, t);
    }
}
