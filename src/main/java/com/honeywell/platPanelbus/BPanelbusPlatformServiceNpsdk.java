/*
 * Gives a Niagara station panelbus ports through one of two paths, chosen once by loadLibraries:
 * native calls into the panelbus-npsdk library when it loads, or ports opened through the serial
 * platform service when it doesn't. The static _eagleHawk flag records that choice, and every port
 * operation branches on it. openPort opens the port (on the native path, after marking ownership
 * with an owner file in the temporary directory), records the handle in handleToName and starts a
 * PanelbusTrunkListener thread that passes received frames to the caller's PanelbusListener.
 * closePort stops that thread and releases the port. serviceStarted loads the library and, on the
 * native path, calls init0; serviceStopped calls cleanup0.
 */
package com.honeywell.platPanelbus;

import com.tridium.platSerial.BSerialPort;
import com.tridium.platSerial.BSerialPortPlatformService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.IntHashMap;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.BSerialBaudRate;
import javax.baja.serial.BSerialDataBits;
import javax.baja.serial.BSerialParity;
import javax.baja.serial.BSerialStopBits;
import javax.baja.serial.PortDeniedException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Panelbus platform service. Uses the panelbus-npsdk native driver when it
 * can be loaded, otherwise falls back to the serial platform service.
 */
@NiagaraType
@NiagaraProperty(
        name = "isBEATS",
        type = "boolean",
        defaultValue = "false",
        flags = 71
)
public class BPanelbusPlatformServiceNpsdk
    extends BPanelbusPlatformService
{

    // ///////////////////////////////////////////////////////////////
// Properties - Public Access
// ///////////////////////////////////////////////////////////////

    /*
     *  Support Honeywell BEATS
     */
    public static final Property isBEATS = newProperty(71, false, null);

    /**
     * The only other use of isBEATS in this class is in the loadLibraries log message.
     * serviceStarted forces it to true on Linux.
     */
    public boolean getIsBEATS()
    {
        return getBoolean(isBEATS);
    }

    public void setIsBEATS(boolean v)
    {
        setBoolean(isBEATS, v, null);
    }


    // ///////////////////////////////////////////////////////////////
    // Type
    // ///////////////////////////////////////////////////////////////

    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BPanelbusPlatformServiceNpsdk.class);


    // ///////////////////////////////////////////////////////////////
    // Service
    // ///////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     * <p>
     * Returns false when not running on a controller or when the native
     * libraries can't be loaded.
     */
    public boolean isValidPlatform()
    {
        // Only Linux and QNX count as a controller, judged from os.name upper-cased and trimmed.
        // On any other OS the library is never attempted. On those two, the result is that of
        // loadLibraries, which is true once it has run.
        if (isDevOfflineMode())
        {
            log.trace("Device in offline mode, not loading the dll panelbus-npsdk");
            return false;
        }

        return loadLibraries();
    }


    /*
     * Tells if we can execute the panelbus dll
     */
    private boolean isOnController()
    {
        return (isLINUX() || isQnxOS());
    }


    private boolean isQnxOS()
    {
        return "QNX".equals(getOsName());
    }


    private String getOsName()
    {
        // Returns null when os.name is unset, and then both OS checks are false. The name is
        // logged at message level on every call, and isOnController may call this twice.
        String os = System.getProperty("os.name");
        if (null != os)
        {
            os = os.toUpperCase().trim();
            log.message("OS=" + os);
        }
        return os;
    }


    private boolean isLINUX()
    {
        return "LINUX".equals(getOsName());
    }


    /*
     * Offline mode means we are not running on a controller.
     */
    private boolean isDevOfflineMode()
    {
        return !isOnController();
    }


    /*
     * Get the platform serial service BSerialPortPlatformService reference.
     */
    private static BSerialPortPlatformService getSerialService()
    {
        // The reference is cached in a static field. A failed lookup is swallowed and leaves the
        // field null, so the next call tries again.
        if (serialPortPlatformService == null)
        {
            try
            {
                serialPortPlatformService = (BSerialPortPlatformService) Sys
                    .getService(BSerialPortPlatformService.TYPE);
            }
            catch (Exception ex)
            {
            }

        }

        return serialPortPlatformService;
    }


    /*
     * Load the panelbus-npsdk native lib.
     */
    protected synchronized boolean loadLibraries()
    {
        // nativesLoaded is set after a failed load as well as a successful one. The library load
        // is therefore tried once per JVM and every later call returns true. Whether the natives
        // are usable is carried by _eagleHawk instead.
        if (nativesLoaded)
        {
            return true;
        }

        // doPrivileged lets the load run with this code's own permissions, whatever callers are on
        // the stack.
        AccessController.doPrivileged(new PrivilegedAction<Void>()
        {
            public Void run()
            {
                try
                {
                    System.loadLibrary("panelbus-npsdk");

                    nativesLoaded = true;
                    log.trace("panelbus-npsdk loaded");
                    _eagleHawk = true;
                }
                catch (Throwable t)
                {
                    log
                        .trace(
                            "Unable load panelbus-npsdk native, maybe not running on Honeywell controller ",
                            t);
                    nativesLoaded = true;
                    _eagleHawk = false;
                }

                log.message(MessageFormat.format("{0}.loadLibraries: {1} : {2}",
                                                 TYPE.getTypeName(), _eagleHawk, getIsBEATS()));

                return null;
            }
        });

        return nativesLoaded;

    }


    /**
     * Init panelbus daemon and go. The native driver is only initialized when
     * the native library is available.
     */
    @Override
    public void serviceStarted()
        throws Exception
    {
        // On Linux isBEATS is forced to true before the driver starts. On other systems it keeps
        // its stored value.
        if (isLINUX())
        {
            setIsBEATS(true);
        }

        // A failure throws before super.serviceStarted() runs. Since loadLibraries returns true
        // once it has run, only a false from init0 gets here.
        boolean ret = initPanelbusd();
        if (!ret)
        {
            throw new RuntimeException("Cannot run panelbus daemon processes");
        }
        else
        {
            log.trace("Panelbus initialization complete");
        }
        super.serviceStarted();

    }


    /**
     * Load the natives and, if available, initialize the native panelbus driver.
     *
     * @return boolean
     */
    public boolean initPanelbusd()
    {
        // On the serial path nothing needs initializing, so the result is true.
        if (!loadLibraries())
        {
            return false;
        }

        boolean ret = true;
        if (_eagleHawk)
        {
            ret = init0();
        }

        return ret;
    }


    @Override
    public void serviceStopped()
        throws Exception
    {
        if (_eagleHawk)
        {
            cleanup0();
        }
        log.trace("Cleanup panelbus driver done");

        super.serviceStopped();
    }


    /**
     * Obtain the firmware filename for current controller firmware package archive
     */
    public static String getFirmwareFilename()
    {
        // Both firmware names share PB_FIRMWARE_PATH and are module resource paths. Nothing here
        // checks that the file exists.
        return PB_FIRMWARE_PATH + PB_FIRMWARE_FILE;

    }


    public static String getSnaponFirmwareFilename()
    {
        return PB_FIRMWARE_PATH + PB_SNAPON_FIRMWARE_FILE;
    }


    public int openPort(String portName, PanelbusListener listener)
    {
        log.trace("Starting panelbus driver: " + portName);

        if (!loadLibraries())
        {
            throw new RuntimeException("Cannot load panelbus natives");
        }

        // The value returned here is the handle. It keys handleToName, trunkListeners and, on the
        // serial path, _serialPorts, and callers pass it back to sendFrame and closePort.
        int portIndex = -1;
        String serialName = "";
        try
        {
            // Need to lock the serial port, then pass the serial port name to the lower level
            if (!_eagleHawk)
            {
                // Use the Serial service API
                BISerialService platSvc = (BISerialService) Sys.getService(BISerialService.TYPE);
                platSvc.checkPropertiesLoaded();

                String[] names = platSvc.getPortNames();
                // The name must match exactly, case included, and the handle becomes its position
                // in the service's port list.
                for (int index = 0; index < names.length; index++)
                {
                    if (portName.equals(names[index]))
                    {
                        portIndex = index;
                        break;
                    }
                }

                // Try to parse off the physical port index
                if (portIndex == -1)
                {
                    // Otherwise the number after the last underscore, minus one, is used: "bus_3"
                    // gives "3", so index 2. A name with no underscore is parsed whole, and a
                    // non-number throws, which the outer catch reports as "Cannot open panelbus
                    // port".
                    portIndex =
                        Integer.parseInt(portName.substring(portName.lastIndexOf("_") + 1)) - 1;
                }
                // Try to retrieve the platform's port name
                serialName = "none";
                // An index past the end of the list leaves serialName as "none", and that name is
                // what gets opened.
                if (names.length > portIndex)
                {
                    serialName = names[portIndex];
                }

                // "PanelBus" is the owner name given to the serial service for this port.
                BISerialPort serialPort = platSvc.openPort(serialName, "PanelBus");
                if (serialPort == null)
                {
                    portIndex = -1;
                    log.error("Error opening serial port!");
                    throw new RuntimeException("Cannot open panelbus port");

                }
                else
                {

                    try
                    {
                        // Sets 115200 baud, 8 data bits, 1 stop bit and no parity. The receive
                        // timeout makes the listener's in.read return periodically, so its loop
                        // can see done being set.
                        serialPort.setSerialPortParams(BSerialBaudRate.baud115200,
                                                       BSerialDataBits.dataBits8,
                                                       BSerialStopBits.stopBit1,
                                                       BSerialParity.none);

                        serialPort.enableReceiveTimeout(platSvc.getMinTimeout());
                    }
                    catch (Exception e)
                    {
                        // The port is closed again, so it is not left open and owned.
                        serialPort.close();
                        throw e;
                    }

                    // The port is stored before the listener thread starts, because run() fetches
                    // its input stream from _serialPorts by handle.
                    _serialPorts.put(portIndex, serialPort);
                }
            }
            else
            {
                // Native driver available
                serialName = portName;
                // The port is locked under the listener's name before the driver touches it.
                // lockSerial returns the OS device name that openPort0 needs, or null when the
                // port name can't be mapped to a serial port.
                String osPortName = lockSerial(portName, listener.getListenerName());
                if (osPortName == null)
                {
                    throw new RuntimeException("Cannot lock panelbus port");
                }

                // openPort0 returns -1 on failure. The lock is then released, so the port isn't
                // left marked as owned by panelbus.
                portIndex = openPort0(osPortName);
                if (portIndex == -1)
                {
                    log.error("Could not open panelbus: " + portName);
                    try
                    {
                        unlockSerial(portName);
                    }
                    catch (PortDeniedException pdx)
                    {
                        log.warning("Failed to unlock panelbus serial port " + portName, pdx);
                    }
                    throw new RuntimeException("Cannot open panelbus port");
                }
            }

            if (portIndex > -1)
            {
                // closePort reads this name back. On the native path it is the station port name
                // passed to unlockSerial.
                handleToName.put(portIndex, serialName);

                // Create listener for receiving data
                PanelbusTrunkListener trunkListener = new PanelbusTrunkListener(portIndex, listener);
                // The thread is named after the handle, for example "panelbus2", and runs at
                // maximum priority. myThread is set after start only so that closePort can
                // interrupt it.
                Thread thread = new Thread(trunkListener, "panelbus" + portIndex);
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
                trunkListener.myThread = thread;

                trunkListeners.put(portIndex, trunkListener);
            }
        }
        catch (PortDeniedException pdx)
        {
            // Every failure inside the try reaches the caller as RuntimeException "Cannot open
            // panelbus port". This includes the RuntimeExceptions thrown above, which the next
            // catch also wraps.
            log.error("Could not open panelbus on serial port " + portName +
                      ", failed to obtain lock");
            throw new RuntimeException("Cannot open panelbus port");
        }

        catch (Exception e)
        {
            log.error("Could not open Serial port " + portName + "/" + serialName + ", error " +
                      e.getMessage());
            throw new RuntimeException("Cannot open panelbus port");
        }


        return portIndex;
    }


    public void closePort(int portIndex)
    {
        log.trace("Stopping panelbus driver");

        if (!loadLibraries())
        {
            throw new RuntimeException("Cannot load panelbus natives");
        }

        // The listener is removed first. An unknown or already closed handle throws, so a second
        // close of the same handle fails here.
        PanelbusTrunkListener trunkListener =
            (PanelbusTrunkListener) trunkListeners.remove(portIndex);
        if (trunkListener == null)
        {
            throw new RuntimeException("Invalid handle " + portIndex);
        }

        // Stop listener
        trunkListener.done = true;
        // done is volatile, so the loop sees it. The interrupt wakes a sleeping thread, and the
        // loop ends once its current read or rcvFrame0 returns.
        trunkListener.myThread.interrupt();

        // Close the port
        if (_eagleHawk)
        {
            // The driver port is closed before the lock file is removed. An unlock failure is only
            // logged, so closing still completes.
            closePort0(portIndex);
            String serialName = (String) handleToName.remove(portIndex);
            try
            {
                unlockSerial(serialName);
            }
            catch (PortDeniedException pdx)
            {
                log.error("Failed to unlock panelbus serial port " + serialName, pdx);
            }

        }
        else
        {

            // Each stream is closed in its own try. A failure on one is logged and doesn't stop
            // the port itself from being closed.
            BISerialPort serialPort = (BISerialPort) _serialPorts.remove(portIndex);

            try
            {
                serialPort.getInputStream().close();
            }
            catch (Exception e)
            {
                log.error("Unable to close serial input stream. ", e);
            }

            try
            {
                serialPort.getOutputStream().close();
            }
            catch (Exception e)
            {
                log.error("Unable to close serial output stream. ", e);
            }

            if (serialPort != null)
            {
                serialPort.disableReceiveTimeout();
                serialPort.close();
            }

            // The name entry is dropped on both paths, so the handle can be reused by a later
            // openPort.
            handleToName.remove(portIndex);

        }

        log.trace("Panelbus driver stopped");
    }


    public void sendFrame(int portIndex, byte devType, byte dstAddress, byte[] data)
    {
        if (!loadLibraries())
        {
            throw new RuntimeException("Cannot load panelbus natives");
        }

        // 260 is the largest frame the receive side can form: a length byte of 255 plus 5. It is
        // also the size of its buffer.
        if (data.length > 260)
        {
            throw new IllegalArgumentException("Invalid frame length " + data.length);
        }

        if (_eagleHawk)
        {
            // Only the native call takes devType and dstAddress separately. The serial path writes
            // data unchanged and ignores them.
            sendFrame0(portIndex, devType, dstAddress, data);
        }
        else
        {
            try
            {
                // Write failures, including a null port for an unknown handle, are only logged and
                // never reach the caller.
                BISerialPort serialPort = (BISerialPort) _serialPorts.get(portIndex);

                OutputStream out = serialPort.getOutputStream();
                out.write(data);
            }
            catch (Exception e)
            {
                log.error("Serial port write error " + e.getMessage());
            }
        }

    }


    // ************************************************************************

    private synchronized String lockSerial(String serialPortName, String owner)
        throws PortDeniedException
    {
        // Synchronized with unlockSerial on this instance, so reading and writing the owner file
        // don't interleave within this service.
        log.trace("Attempting to lock " + serialPortName + " for owner " + owner);

        PortLock lock = getLockFileName(serialPortName);
        if (lock == null)
        {
            log.trace("Can not lock " + serialPortName + ", can not map lock file");
            return null;
        }

        // The owner is the lock file's content, or "none" when the file is absent or can't be
        // read.
        String currentOwner = getLockFileOwner(lock.lockFileName);
        // Any other content denies the lock. That includes this service's own "station:panelbus"
        // marker left by an earlier lock that was never released.
        if (!"none".equalsIgnoreCase(currentOwner))
        {
            throw new PortDeniedException(
                "Unabled to lock ther serial port for owner panelbus, already owned by " +
                currentOwner);
        }

        try
        {
            FileOutputStream fos = new FileOutputStream(lock.lockFileName);
            try
            {
                // The file names the owner as "station:panelbus", while the port object below
                // records the listener's name.
                fos.write((STATION_PREFIX + "panelbus").getBytes());
            }
            finally
            {
                fos.close();
            }
            lock.serialPort.setOwner(owner);
        }
        catch (Exception ex)
        {
            // Any I/O failure becomes a PortDeniedException, which openPort reports as a failed
            // lock.
            throw new PortDeniedException("Unable to lock the port " + serialPortName +
                                          " for owner panelbus: " + ex.getMessage());
        }

        log.trace(serialPortName + " locked for owner panelbus");
        // The returned OS device name is what openPort0 opens.
        return lock.serialPort.getOsPortName();
    }


    private synchronized BSerialPort unlockSerial(String serialPortName)
        throws PortDeniedException
    {
        log.trace("Attempting to unlock " + serialPortName + " for owner panelbus");

        PortLock lock = getLockFileName(serialPortName);
        if (lock == null)
        {
            log.trace("Can not unlock " + serialPortName + ", can not map lock file");
            return null;
        }
        String currentOwner = getLockFileOwner(lock.lockFileName);
        // Unlocking is allowed when the file says "none" (exact case) or holds the panelbus marker
        // (any case). A different owner is refused.
        if ((!currentOwner.equals("none")) &&
            (!currentOwner.equalsIgnoreCase(STATION_PREFIX + "panelbus")))
        {
            throw new PortDeniedException("Unable to unlock the port" + serialPortName +
                                          ", panelbus does not have the port lock");
        }

        File file = new File(lock.lockFileName);
        if (file.exists())
        {
            // If the file can't be deleted, the exception is thrown before the port's owner is
            // reset, so the port still shows as owned.
            boolean deleted = file.delete();
            if (!deleted)
            {
                throw new PortDeniedException("Unable to unlock the port " + serialPortName +
                                              ", failed to delete " + lock.lockFileName);
            }

        }

        // getName() is this service's name, not the port's.
        log.trace(getName() + " unlocked");
        lock.serialPort.setOwner("none");

        return lock.serialPort;
    }


    /**
     * Used by both lockSerial and unlockSerial.
     */
    private String getLockFileOwner(String lockFile)
    {
        File lockFileHandle = new File(lockFile);
        if (!lockFileHandle.exists())
        {
            return "none";
        }

        try
        {
            FileInputStream fis = new FileInputStream(lockFileHandle);
            try
            {
                StringBuffer buf = new StringBuffer();
                // Each byte becomes one char, with no trimming, so the content is compared exactly
                // as it was written.
                for (int c = fis.read(); c != -1; c = fis.read())
                {
                    buf.append((char) c);
                }

                return buf.toString();
            }
            finally
            {
                fis.close();
            }
        }
        catch (IOException ex)
        {
            log.trace("Problem reading lock file " + lockFile +
                      " for panelbus defaulting to no ownership", ex);
            return "none";
        }
    }


    private PortLock getLockFileName(String serialPortName)
    {
        if (getSerialService() == null)
        {
            log.trace("Coult not obtain serial platform service reference, can not mimic locking behavior in panelbus");
            return null;
        }

        // Find the port based on platform name
        String[] portNames = serialPortPlatformService.getPortNames();
        // An empty port list triggers a property load and a second read.
        if (portNames == null)
        {
            serialPortPlatformService.checkPropertiesLoaded();
            portNames = serialPortPlatformService.getPortNames();
        }

        int index = -1;
        BSerialPort serialPort = null;
        // The match on the port's name ignores case. The lock index is the port's own
        // getPortIndex(), not its position in the list.
        for (int i = 0; i < portNames.length; i++)
        {
            serialPort = (BSerialPort) serialPortPlatformService.get(portNames[i]);
            if (serialPort.getName().equalsIgnoreCase(serialPortName))
            {
                index = serialPort.getPortIndex();
                break;
            }
        }

        if (index == -1)
        {
            log.trace("Coult not obtain serial port index from serial platform service reference, can not mimic locking behavior in panelbus");
            return null;
        }

        // The path falls back to "/tmp" when java.io.tmpdir is unset. For example, port index 1
        // gives "/tmp/niagara-ser1.owner".
        return new PortLock(serialPort, System.getProperty("java.io.tmpdir", "/tmp") +
                                        File.separatorChar + "niagara-ser" + index + ".owner");
    }


    // ************************************************************************

    class PortLock
    {
        /**
         * Pairs the matched serial port with the owner file path that lockSerial and unlockSerial
         * read and write.
         */
        public PortLock(BSerialPort serialPort, String lockFileName)
        {
            this.serialPort = serialPort;
            this.lockFileName = lockFileName;
        }

        private BSerialPort serialPort;
        private String lockFileName;
    }


    // ************************************************************************
    // PanelbusTrunkListener
    // ************************************************************************

    class PanelbusTrunkListener
        implements Runnable
    {
        /**
         * Runs on its own thread per open handle, reading frames until closePort sets done.
         */
        public PanelbusTrunkListener(int portIndex, PanelbusListener listener)
        {
            handle = portIndex;
            linkListener = listener;
        }


        public void run()
        {
            // On the native path this one frame object is refilled by rcvFrame0 on every pass.
            PanelbusFrame frame = new PanelbusFrame();
            log.trace("Panelbus trunk listener starting");

            // Access Serial InputStream
            InputStream in = null;
            // The serial input stream is fetched once. If it is missing, the thread ends here
            // before the loop.
            if (!_eagleHawk)
            {
                // Get Serial InputStream
                try
                {
                    in = ((BISerialPort) _serialPorts.get(handle)).getInputStream();
                }
                catch (IOException e)
                {
                    log.error(e.getMessage());
                    in = null;
                }
                if (in == null)
                {
                    String msg = "Error getting InputStream for serial port!";
                    log.error(msg);
                    throw new RuntimeException(msg);
                }
            }

            // On the serial path, bytes read past the end of one frame stay in data for the next.
            byte[] data = new byte[260];
            // Counts the valid bytes at the start of data, leftovers from the previous frame
            // included.
            int bytesRead = 0;

            while (!done)
            {
                try
                {
                    if (_eagleHawk)
                    {
                        // The frame length is taken from data[3]: a byte of 0x0A gives 10 + 5 = 15
                        // bytes.
                        rcvFrame0(handle, frame);

                        if (linkListener != null)
                        {
                            linkListener.receiveFrame(frame.getDevType(), frame.getSrcAddress(),
                                                      frame.getData(), (frame.getData()[3] & 0xff) + 5);
                        }
                    }
                    else
                    {
                        // Serial service
                        byte[] msg = new byte[260];
                        // Read data like this:
                        //   (1) loop until we read an entire packet
                        //   (2) move the data starting at its start character, or
                        //       past a packet found, to the beginning of the buffer
                        int messageSize = 0;

                        // Stays true until a complete frame is copied into msg. If done breaks the
                        // loop first, nothing is delivered.
                        boolean needMoreData = true;
                        int totalResiduals = 0;
                        while (needMoreData)
                        {
                            if (done) break;

                            // ................................................
                            // (1) Loop until we read an entire packet
                            // ................................................

                            // Read in data
                            // There may be old data in the buffer, that we couldn't process at the last iteration. If so,
                            // don't start reading into the very first position.
                            int numRead = in.read(data, bytesRead, data.length - bytesRead);
                            // A read of 0 still scans, as a whole frame may be left from the last one.
                            if (numRead >= 0)
                            {
                                // A result of -1 fails the check, so no bytes are added and
                                // nothing is scanned on that pass.
                                bytesRead += numRead;

                                //Look for full packet in data
                                // Bytes before this index are dropped; without a start byte, all
                                // but the last four, which may still hold one.
                                int indexGoodStartCharacter = Math.max(bytesRead - 4, 0);
                                // A start byte (value 32) is considered only when at least four
                                // more bytes follow it. Only the first one found is used.
                                for (int i = 0; i < bytesRead - 4; i++)
                                {
                                    // Example: with 20 bytes read and a start byte at 2 whose
                                    // count byte is 10, the frame is 15 bytes. 2 + 15 = 17 ≤ 20,
                                    // so bytes 2 to 16 are copied and the 3 bytes after them are
                                    // kept.
                                    if (data[i] == 32)
                                    {
                                        indexGoodStartCharacter = i;
                                        // Bytes are signed, so a count byte of 0xC8 reads as -56,
                                        // and adding 256 restores 200.
                                        messageSize = data[i + 3];
                                        if (messageSize < 0)
                                        {
                                            messageSize += 256;
                                        }
                                        messageSize += 5;
                                        // An incomplete frame leaves indexGoodStartCharacter at
                                        // its start byte. The partial frame is moved to the front
                                        // and the inner loop reads more.
                                        if (i + messageSize <= bytesRead)
                                        {
                                            for (int j = 0; j < messageSize; j++)
                                            {
                                                msg[j] = data[i + j];
                                            }
                                            indexGoodStartCharacter = i + messageSize;
                                            needMoreData = false;
                                        }
                                        break;
                                    }
                                }

                                totalResiduals = bytesRead;
                                // Example: with bytesRead 20 and index 17, bytes 17 to 19 move to
                                // 0 to 2 and bytesRead becomes 3. With index 0 the buffer is
                                // already aligned and nothing moves.
                                if (indexGoodStartCharacter > 0)
                                {
                                    // Bring up to beginning data from START_CHAR, or past the packet
                                    int newindex = 0;
                                    while (indexGoodStartCharacter < totalResiduals)
                                    {
                                        data[newindex] = data[indexGoodStartCharacter];
                                        newindex++;
                                        indexGoodStartCharacter++;

                                    }
                                    bytesRead = newindex;
                                }
                            }
                        }

                        // msg is newly allocated for each frame, so the listener receives its own
                        // array, with the whole frame from the start byte and its computed length.
                        if (linkListener != null && !needMoreData)
                        {
                            // msg[1] is devType, msg[2] is the source address, msg[3] is the payload length
                            linkListener.receiveFrame(msg[1], msg[2], msg,
                                                      (msg[3] & 0xff) + 5);
                        }

                    }   // End serial call method
                }
                catch (Exception e)
                {
                    // Any exception, including one caused by closePort's interrupt, is followed by
                    // a short sleep before done is checked again. The warning is skipped once the
                    // listener is stopping.
                    try
                    {
                        // do not want to spin forever without some throttling
                        Thread.sleep(10);
                    }
                    catch (Exception ex)
                    {
                    }
                    if (!done)
                    {
                        log.warning("Exception in rcvFrame0!", e);
                    }
                }
            }

            log.trace("Panelbus trunk listener done");
        }

        /**
         * Written by the thread calling closePort and read by this listener's thread, hence
         * volatile.
         */
        private volatile boolean done = false;
        private int handle;
        private PanelbusListener linkListener;
        private Thread myThread;
    }


    /**
     * Before loadLibraries runs this returns the initial value, true.
     */
    public boolean isEagleHawk()
    {
        return _eagleHawk;
    }

    // ************************************************************************
    // Native Methods
    // ************************************************************************

    private final native boolean init0();

    private final native void cleanup0();

    private final native int openPort0(String portName);

    private final native void closePort0(int portIndex);

    private final native void rcvFrame0(int handle, PanelbusFrame frame);

    private final native void sendFrame0(int portIndex, byte devType, byte dstAddress, byte[] data);


    // ************************************************************************
    // Private Fields
    // ************************************************************************
    private int numTrunks = 6;

    /**
     * Static, so the one-time load is shared by every instance in the JVM.
     */
    private static boolean nativesLoaded = false;

    /**
     * Static and set only by loadLibraries, so every instance uses the same path.
     */
    private static boolean _eagleHawk = true;

    /**
     * Maps a handle to its running PanelbusTrunkListener. closePort removes entries.
     */
    private IntHashMap trunkListeners = new IntHashMap();

    /**
     * Maps a handle to the port name recorded by openPort.
     */
    private IntHashMap handleToName = new IntHashMap();

    /**
     * Combined with "panelbus", this gives the owner marker written by lockSerial and accepted by
     * unlockSerial.
     */
    private static String STATION_PREFIX = "station:";
    private static BSerialPortPlatformService serialPortPlatformService = null;

    // Serial ports opened through the serial service when the native driver is unavailable
    private IntHashMap _serialPorts = new IntHashMap();

    private static final String PB_FIRMWARE_PATH = "module://honFirmwarePackage/res/panelbusFirmware/";
    private static final String PB_FIRMWARE_FILE = "Pb_fw.bin";
    private static final String PB_SNAPON_FIRMWARE_FILE = "Pb_fw_Snapon.bin";


}
