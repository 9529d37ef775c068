package com.honeywell.platPanelbus;

/**
 * Called on the port's receive thread. getListenerName becomes the serial port owner when the
 * native path locks a port.
 */
public interface PanelbusListener
{
    /**
     * Receive raw PanelBus frame
     * 
     * @param devType device type
     * @param srcAddress source address
     * @param data frame bytes
     * @param length frame length
     */
    public void receiveFrame(byte devType, byte srcAddress, byte[] data,int length);


    /**
     * @return Unique name of listener
     */
    public String getListenerName();
}
