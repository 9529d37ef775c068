// Stand-in for the station framework's Log (see README), handed on to java.util.logging.
package javax.baja.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log
{
    public static Log getLog(String name)
    {
        return new Log(Logger.getLogger(name));
    }

    private Log(Logger logger)
    {
        this.logger = logger;
    }

    public void trace(String msg)
    {
        logger.fine(msg);
    }

    public void trace(String msg, Throwable t)
    {
        logger.log(Level.FINE, msg, t);
    }

    public void message(String msg)
    {
        logger.info(msg);
    }

    public void warning(String msg)
    {
        logger.warning(msg);
    }

    public void warning(String msg, Throwable t)
    {
        logger.log(Level.WARNING, msg, t);
    }

    public void error(String msg)
    {
        logger.severe(msg);
    }

    public void error(String msg, Throwable t)
    {
        logger.log(Level.SEVERE, msg, t);
    }

    private final Logger logger;
}
