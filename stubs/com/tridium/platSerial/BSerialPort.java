// Stand-in for the station framework's serial port (see README): the OS device is opened for
// reading and writing as it is; the line settings are not applied to the device.
package com.tridium.platSerial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.baja.serial.BISerialPort;
import javax.baja.serial.BSerialBaudRate;
import javax.baja.serial.BSerialDataBits;
import javax.baja.serial.BSerialParity;
import javax.baja.serial.BSerialStopBits;
import javax.baja.serial.PortDeniedException;

public class BSerialPort
    implements BISerialPort
{
    BSerialPort(String name, int portIndex, String osPortName)
    {
        this.name = name;
        this.portIndex = portIndex;
        this.osPortName = osPortName;
    }

    public String getName()
    {
        return name;
    }

    public int getPortIndex()
    {
        return portIndex;
    }

    public String getOsPortName()
    {
        return osPortName;
    }

    public synchronized String getOwner()
    {
        return owner;
    }

    public synchronized void setOwner(String owner)
    {
        this.owner = owner;
    }

    synchronized void open(String newOwner)
        throws PortDeniedException
    {
        if (!"none".equals(owner))
        {
            throw new PortDeniedException(name + " is owned by " + owner);
        }
        File file = new File(osPortName);
        try
        {
            // "rw" would create a missing file, so the device must already exist.
            if (!file.exists())
            {
                throw new IOException("no such device");
            }
            device = new RandomAccessFile(file, "rw");
            in = new TimedInputStream(device);
            out = new FileOutputStream(device.getFD());
        }
        catch (IOException e)
        {
            throw new PortDeniedException("Cannot open " + osPortName + ": " + e.getMessage());
        }
        owner = newOwner;
    }

    public void setSerialPortParams(BSerialBaudRate baudRate, BSerialDataBits dataBits,
                                    BSerialStopBits stopBits, BSerialParity parity)
    {
        // The device keeps its own line settings.
    }

    public void enableReceiveTimeout(int ms)
    {
        receiveTimeout = ms;
    }

    public void disableReceiveTimeout()
    {
        receiveTimeout = 0;
    }

    public synchronized InputStream getInputStream()
        throws IOException
    {
        if (in == null)
        {
            throw new IOException(name + " is not open");
        }
        return in;
    }

    public synchronized OutputStream getOutputStream()
        throws IOException
    {
        if (out == null)
        {
            throw new IOException(name + " is not open");
        }
        return out;
    }

    public synchronized void close()
    {
        try
        {
            if (device != null)
            {
                device.close();
            }
        }
        catch (IOException e)
        {
            // the device is released all the same
        }
        device = null;
        in = null;
        out = null;
        owner = "none";
    }

    /**
     * With a receive timeout, a read waits for data no longer than the timeout and then returns 0.
     */
    private class TimedInputStream
        extends FileInputStream
    {
        TimedInputStream(RandomAccessFile device)
            throws IOException
        {
            super(device.getFD());
        }

        @Override
        public int read(byte[] b, int off, int len)
            throws IOException
        {
            long deadline = System.currentTimeMillis() + receiveTimeout;
            while (receiveTimeout > 0 && available() == 0)
            {
                if (System.currentTimeMillis() >= deadline)
                {
                    return 0;
                }
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException("read interrupted");
                }
            }
            return super.read(b, off, len);
        }
    }

    private final String name;
    private final int portIndex;
    private final String osPortName;
    private String owner = "none";
    private volatile int receiveTimeout;
    private RandomAccessFile device;
    private InputStream in;
    private OutputStream out;
}
