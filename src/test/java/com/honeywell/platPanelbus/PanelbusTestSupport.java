/*
 * Sets up, once per test class, the station that the example plays: two FIFOs stand in for COM1
 * and COM2, the serial platform service and the panelbus service are registered, and the panelbus
 * service is started. Tests share these static services, write hex bytes into COM1 and collect
 * received frames with a Recorder, whose queue lets a test wait for a frame coming from the
 * receive thread.
 */
package com.honeywell.platPanelbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.Sys;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import com.tridium.platSerial.BSerialPortPlatformService;

/**
 * The station's part, as the example plays it: COM1 and COM2 are FIFOs, loopback wires.
 */
public abstract class PanelbusTestSupport
{
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Shared by every test of a class, so a test must close each port it opens, or the next open
     * of that port is refused.
     */
    static BSerialPortPlatformService serial = new BSerialPortPlatformService();
    static BPanelbusPlatformServiceNpsdk panelbus;
    static File com1;

    @BeforeClass
    public static void station()
        throws Exception
    {
        com1 = fifo(dir.getRoot(), "com1");
        // Set before the serial service first loads its ports, since it reads platSerial.ports
        // once and keeps the result.
        System.setProperty("platSerial.ports",
                           "COM1=" + com1 + ",COM2=" + fifo(dir.getRoot(), "com2"));
        panelbus = new BPanelbusPlatformServiceNpsdk();
        Sys.registerService(serial);
        Sys.registerService(panelbus);
        // Called before serviceStarted, as the example does; its result is not checked here.
        panelbus.isValidPlatform();
        panelbus.serviceStarted();
    }

    static void assertRefused(String portName, Recorder recorder)
    {
        RuntimeException e = assertThrows(RuntimeException.class,
                                          () -> panelbus.openPort(portName, recorder));
        assertEquals("Cannot open panelbus port", e.getMessage());
    }

    static File fifo(File dir, String name)
        throws Exception
    {
        File file = new File(dir, name);
        // waitFor makes sure the FIFO exists before its path is used; the exit code is not
        // checked.
        new ProcessBuilder("mkfifo", file.getPath()).inheritIO().start().waitFor();
        return file;
    }

    /**
     * Writes each hex string to the device in a write of its own.
     */
    static void write(File device, String... chunks)
        throws Exception
    {
        // Opening a FIFO for writing waits until a reader has it open, so the port must be open
        // before write is called.
        try (FileOutputStream out = new FileOutputStream(device))
        {
            for (String chunk : chunks)
            {
                out.write(HexFormat.of().parseHex(chunk));
                out.flush();
                // The pause lets the receiver read each chunk on its own, so a frame split over
                // chunks really arrives in pieces.
                Thread.sleep(200);
            }
        }
    }

    static class Recorder
        implements PanelbusListener
    {
        /**
         * Called on the receive thread. It formats devType, source, length and the first length
         * bytes in hex, for example 5 7 6 20050701aabb.
         */
        public void receiveFrame(byte devType, byte srcAddress, byte[] data, int length)
        {
            frames.add(devType + " " + srcAddress + " " + length + " " +
                       HexFormat.of().formatHex(data, 0, length));
        }

        public String getListenerName()
        {
            // The serial port's owner becomes this name while the port is open.
            return "recorder";
        }

        String next(long ms)
            throws InterruptedException
        {
            // Returns null after ms milliseconds with no frame, so a missing frame fails the
            // assertEquals instead of hanging.
            return frames.poll(ms, TimeUnit.MILLISECONDS);
        }

        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    }
}
