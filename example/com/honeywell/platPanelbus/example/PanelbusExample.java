package com.honeywell.platPanelbus.example;

import com.honeywell.platPanelbus.BPanelbusPlatformServiceNpsdk;
import com.honeywell.platPanelbus.PanelbusListener;
import com.tridium.platSerial.BSerialPortPlatformService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HexFormat;

import javax.baja.sys.Sys;

/**
 * Plays the station's part: registers the serial platform service and the panelbus service,
 * starts the latter, opens the port named on the command line, prints each frame it receives,
 * sends each line of standard input as a hex frame, and at end of input closes the port and stops.
 */
public class PanelbusExample
{
    public static void main(String[] args)
        throws Exception
    {
        BPanelbusPlatformServiceNpsdk panelbus = new BPanelbusPlatformServiceNpsdk();
        Sys.registerService(new BSerialPortPlatformService());
        Sys.registerService(panelbus);
        if (!panelbus.isValidPlatform())
        {
            System.out.println("Not a controller platform");
            return;
        }
        panelbus.serviceStarted();

        HexFormat hex = HexFormat.of();
        int handle = panelbus.openPort(args[0], new PanelbusListener()
        {
            public void receiveFrame(byte devType, byte srcAddress, byte[] data, int length)
            {
                System.out.println("devType " + hex.toHexDigits(devType) + " src " +
                                   hex.toHexDigits(srcAddress) + " length " + length + ": " +
                                   hex.formatHex(data, 0, length));
            }

            public String getListenerName()
            {
                return "example";
            }
        });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            try
            {
                byte[] frame = hex.parseHex(line.replaceAll("\\s", ""));
                panelbus.sendFrame(handle, frame[1], frame[2], frame);
            }
            catch (RuntimeException e)
            {
                System.out.println("error: " + e);
            }
        }
        panelbus.closePort(handle);
        panelbus.serviceStopped();
    }
}
