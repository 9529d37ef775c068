// Stand-in for the station framework's serial stop bits setting (see README): the value the project sets.
package javax.baja.serial;

public enum BSerialStopBits
{
    stopBit1
}
