// Stand-in for the station framework's serial baud rate setting (see README): the value the project sets.
package javax.baja.serial;

public enum BSerialBaudRate
{
    baud115200
}
