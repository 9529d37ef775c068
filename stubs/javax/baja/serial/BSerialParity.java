// Stand-in for the station framework's serial parity setting (see README): the value the project sets.
package javax.baja.serial;

public enum BSerialParity
{
    none
}
