/*
 * Drives the panelbus service through its native driver against the FIFO ports of
 * PanelbusTestSupport. It checks the per-port owner files under java.io.tmpdir, that frames loop
 * back, and that once the service is stopped, opens are refused.
 */
package com.honeywell.platPanelbus;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The native driver path: run with java.library.path holding libpanelbus-npsdk.so and
 * java.io.tmpdir at a folder of the test's own (see pom.xml).
 */
public class PanelbusNativePathTest
    extends PanelbusTestSupport
{
    /**
     * Owner file of the port at portIndex; for example, index 0 gives niagara-ser0.owner in the
     * temp folder. The tests expect it to hold the station's owner text while the port is open.
     */
    private static File ownerFile(int portIndex)
    {
        return new File(System.getProperty("java.io.tmpdir"), "niagara-ser" + portIndex + ".owner");
    }

    @Test
    public void startsThroughTheNativeDriver()
        throws Exception
    {
        assertTrue(panelbus.isEagleHawk());
        panelbus.serviceStarted();
    }

    @Test
    public void openLocksThePortAndRefusesAnotherOwner()
        throws Exception
    {
        int handle = panelbus.openPort("COM1", new Recorder());
        assertEquals("station:panelbus", Files.readString(ownerFile(0).toPath()));
        // The serial port's owner is the listener's name, while the owner file holds the station's
        // name.
        assertEquals("recorder", serial.get("COM1").getOwner());
        panelbus.closePort(handle);

        // A foreign owner in COM2's file must make the open fail and leave the file untouched. The
        // file is deleted afterwards so that later opens of COM2 are not refused.
        Files.writeString(ownerFile(1).toPath(), "station:other");
        assertRefused("COM2", new Recorder());
        assertEquals("station:other", Files.readString(ownerFile(1).toPath()));
        Files.delete(ownerFile(1).toPath());
    }

    @Test
    public void receivesAndSendsFrames()
        throws Exception
    {
        Recorder recorder = new Recorder();
        int handle = panelbus.openPort("COM1", recorder);
        // The leading 01 02 is noise before the 0x20 start byte, and the frame spans two writes:
        // 20 05 07 01 aa bb yields devType 5, source 7 and six bytes.
        write(com1, "0102200507", "01aabb");
        assertEquals("5 7 6 20050701aabb", recorder.next(5000));
        // COM1 is a FIFO opened for both reading and writing, so the sent frame comes straight
        // back to the recorder.
        panelbus.sendFrame(handle, (byte) 1, (byte) 2, new byte[] {32, 1, 2, 0, 9});
        assertEquals("1 2 5 2001020009", recorder.next(5000));
        panelbus.closePort(handle);
    }

    @Test
    public void closeUnlocksAndStopReleasesTheDriver()
        throws Exception
    {
        int handle = panelbus.openPort("COM1", new Recorder());
        panelbus.closePort(handle);
        assertFalse(ownerFile(0).exists());
        assertEquals("none", serial.get("COM1").getOwner());

        panelbus.serviceStopped();
        try
        {
            assertRefused("COM1", new Recorder());
            assertFalse(ownerFile(0).exists());
        }
        finally
        {
            // Restarted in finally because the service is shared by every test of the class and
            // JUnit runs them in no set order.
            panelbus.serviceStarted();
        }
    }
}
