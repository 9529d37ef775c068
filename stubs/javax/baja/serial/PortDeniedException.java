// Stand-in for the station framework's PortDeniedException (see README).
package javax.baja.serial;

public class PortDeniedException
    extends Exception
{
    public PortDeniedException(String msg)
    {
        super(msg);
    }
}
