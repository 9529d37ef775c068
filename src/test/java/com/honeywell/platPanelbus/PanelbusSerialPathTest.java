/*
 * Checks the panelbus service when no native library loads, so that ports go through the serial
 * platform service. It covers startup flags, port naming, frame parsing from the FIFO, the length
 * limit on sends and cleanup on close.
 */
package com.honeywell.platPanelbus;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The serial service path: no native library on java.library.path.
 */
public class PanelbusSerialPathTest
    extends PanelbusTestSupport
{
    @Test
    public void startsOnTheSerialPath()
        throws Exception
    {
        // A fresh instance rather than the shared one, so the flags can be seen both before and
        // after serviceStarted.
        BPanelbusPlatformServiceNpsdk service = new BPanelbusPlatformServiceNpsdk();
        assertFalse(service.getIsBEATS());
        assertTrue(service.isValidPlatform());
        service.serviceStarted();
        assertTrue(service.getIsBEATS());
        assertFalse(service.isEagleHawk());
        assertTrue(service.getPlatformServiceDescription().startsWith("Opens PanelBus ports"));
    }

    @Test
    public void opensByPlatformNameOrIndex()
    {
        Recorder recorder = new Recorder();
        int com1 = panelbus.openPort("COM1", recorder);
        // COM_2 names the port by index and gets handle 1, the place of COM2 in platSerial.ports.
        // COM_9 matches no port, and a second open of COM1 is refused while the first still holds
        // it.
        int com2 = panelbus.openPort("COM_2", recorder);
        assertEquals(0, com1);
        assertEquals(1, com2);
        assertRefused("COM_9", recorder);
        assertRefused("COM1", recorder);
        panelbus.closePort(com1);
        panelbus.closePort(com2);
    }

    @Test
    public void receivesFramesAfterNoiseInTwoWritesAndBackToBack()
        throws Exception
    {
        Recorder recorder = new Recorder();
        int handle = panelbus.openPort("COM1", recorder);
        // Bytes 01 02 03 are noise before the first 0x20. The first frame ends in the second write
        // (20 05 07 02 aa bb cc, seven bytes), and the next frame follows with no gap.
        write(com1, "01020320050702aa", "bbcc20060800dd");
        assertEquals("5 7 7 20050702aabbcc", recorder.next(5000));
        assertEquals("6 8 5 20060800dd", recorder.next(5000));
        // With count byte ff and 256 bytes after it, the frame is 260 bytes, the longest one
        // received here; 300 zero bytes of noise come first.
        String longest = "200507ff" + "11".repeat(256);
        write(com1, "00".repeat(300) + longest);
        assertEquals("5 7 260 " + longest, recorder.next(5000));
        panelbus.closePort(handle);
    }

    @Test
    public void sendsAFrameAndRefusesAnOverlongOne()
        throws Exception
    {
        Recorder recorder = new Recorder();
        int handle = panelbus.openPort("COM1", recorder);
        // One byte past that 260-byte frame is refused with an IllegalArgumentException.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> panelbus.sendFrame(handle, (byte) 1, (byte) 2, new byte[261]));
        assertEquals("Invalid frame length 261", e.getMessage());
        panelbus.sendFrame(handle, (byte) 1, (byte) 2, new byte[] {32, 1, 2, 1, 9, 8});
        assertEquals("1 2 6 200102010908", recorder.next(5000));
        panelbus.closePort(handle);
    }

    @Test
    public void closeEndsTheReceiveThreadAndFreesThePort()
        throws Exception
    {
        Recorder recorder = new Recorder();
        int handle = panelbus.openPort("COM1", recorder);
        // The receive thread is found by its name, panelbus plus the handle, so the test can wait
        // for it to end after close.
        Thread receiver = Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("panelbus" + handle)).findFirst().get();
        panelbus.closePort(handle);
        receiver.join(5000);
        assertFalse(receiver.isAlive());
        assertEquals("none", serial.get("COM1").getOwner());
        // A handle that no open returned is rejected.
        RuntimeException e = assertThrows(RuntimeException.class, () -> panelbus.closePort(42));
        assertEquals("Invalid handle 42", e.getMessage());
    }
}
