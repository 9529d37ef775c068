/*
 * Declares the contract for a Niagara platform service that opens panelbus ports, sends frames on
 * them and reports whether the native driver is used. Concrete subclasses supply the port
 * operations, and received frames go to the PanelbusListener passed to openPort.
 */
package com.honeywell.platPanelbus;

import com.tridium.platform.BPlatformService;

import javax.baja.log.Log;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public abstract class BPanelbusPlatformService
    extends BPlatformService
{
    // ///////////////////////////////////////////////////////////////
    // Type
    // ///////////////////////////////////////////////////////////////
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BPanelbusPlatformService.class);

    public BPanelbusPlatformService()
    {
        // The description text comes from the lexicon key "<type name>.description". getType()
        // resolves to the runtime subclass, so each subclass reads its own key.
        setPlatformServiceDescription(getLexicon().getText(getType().getTypeName() + ".description"));

    }


    public abstract int openPort(String portName, PanelbusListener listener);

    public abstract void closePort(int portIndex);

    public abstract void sendFrame(int portIndex, byte devType, byte dstAddress, byte[] data);

    public abstract boolean isEagleHawk();

    // ********************************************************************
    // Service Overrides
    // ********************************************************************


    @Override
    public Type[] getServiceTypes()
    {
        // Returns this base class's TYPE even for a subclass, so a service lookup by the base type
        // finds whichever implementation is installed.
        return new Type[] {TYPE};
    }


    @Override
    public BIcon getIcon()
    {
        return icon;
    }

    private static final BIcon icon = BIcon.std("connections.png");

    /**
     * The single log is shared by this class and its subclasses.
     */
    protected static Log log = Log.getLog("plat.panelbus");


}
