// Stand-in for the station framework's serial service interface (see README).
package javax.baja.serial;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BISerialService
{
    Type TYPE = Sys.loadType(BISerialService.class);

    void checkPropertiesLoaded();

    /**
     * Null until checkPropertiesLoaded has run.
     */
    String[] getPortNames();

    /**
     * Returns null for a port name the service doesn't hold.
     */
    BISerialPort openPort(String portName, String owner)
        throws PortDeniedException;

    int getMinTimeout();
}
