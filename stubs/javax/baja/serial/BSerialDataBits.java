// Stand-in for the station framework's serial data bits setting (see README): the value the project sets.
package javax.baja.serial;

public enum BSerialDataBits
{
    dataBits8
}
