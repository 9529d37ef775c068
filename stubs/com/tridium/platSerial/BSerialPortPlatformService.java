// Stand-in for the station framework's serial platform service (see README). Its ports come from
// the system property platSerial.ports, "NAME=DEVICE[,NAME=DEVICE...]", which points each platform
// port name at an OS device path; a port's index is its place in that list.
package com.tridium.platSerial;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.PortDeniedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platform.BPlatformService;

public class BSerialPortPlatformService
    extends BPlatformService
    implements BISerialService
{
    public static final Type TYPE = Sys.loadType(BSerialPortPlatformService.class);

    public Type getType()
    {
        return TYPE;
    }

    @Override
    public Type[] getServiceTypes()
    {
        return new Type[] {TYPE, BISerialService.TYPE};
    }

    public synchronized void checkPropertiesLoaded()
    {
        if (ports != null)
        {
            return;
        }
        Map<String, BSerialPort> loaded = new LinkedHashMap<>();
        for (String entry : System.getProperty("platSerial.ports", "").split(","))
        {
            int eq = entry.indexOf('=');
            if (eq > 0)
            {
                String name = entry.substring(0, eq).trim();
                loaded.put(name, new BSerialPort(name, loaded.size(), entry.substring(eq + 1).trim()));
            }
        }
        ports = loaded;
    }

    public synchronized String[] getPortNames()
    {
        return ports == null ? null : ports.keySet().toArray(new String[0]);
    }

    public synchronized BSerialPort get(String portName)
    {
        return ports == null ? null : ports.get(portName);
    }

    public BISerialPort openPort(String portName, String owner)
        throws PortDeniedException
    {
        BSerialPort port = get(portName);
        if (port != null)
        {
            port.open(owner);
        }
        return port;
    }

    public int getMinTimeout()
    {
        return 50;
    }

    private Map<String, BSerialPort> ports;
}
