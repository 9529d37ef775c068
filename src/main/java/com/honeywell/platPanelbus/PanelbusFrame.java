/*
 * Holds one received panelbus frame: a device type, a source address and the frame bytes. The
 * listener thread reuses one instance per port, passing it to rcvFrame0 and then reading it
 * through the getters.
 */
package com.honeywell.platPanelbus;

public class PanelbusFrame
{
    public PanelbusFrame()
    {
    }


    public PanelbusFrame(byte devType, byte srcAddress, byte[] data)
    {
        this.devType = devType;
        this.srcAddress = srcAddress;
        this.data = data;
    }


    public byte getDevType()
    {
        return devType;
    }


    public void setDevType(byte devType)
    {
        this.devType = devType;
    }


    public byte getSrcAddress()
    {
        return srcAddress;
    }


    public void setSrcAddress(byte srcAddress)
    {
        this.srcAddress = srcAddress;
    }


    /**
     * Returns the stored array itself, and setData keeps the caller's array, so changes through
     * either reference are shared.
     */
    public byte[] getData()
    {
        return data;
    }


    public void setData(byte[] data)
    {
        this.data = data;
    }


    private byte devType;
    private byte srcAddress;
    private byte data[];


}
