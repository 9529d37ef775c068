// Stand-in for the station framework's serial port interface (see README).
package javax.baja.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BISerialPort
{
    void setSerialPortParams(BSerialBaudRate baudRate, BSerialDataBits dataBits,
                             BSerialStopBits stopBits, BSerialParity parity);

    /**
     * A read that finds no data within ms returns 0.
     */
    void enableReceiveTimeout(int ms);

    void disableReceiveTimeout();

    InputStream getInputStream()
        throws IOException;

    OutputStream getOutputStream()
        throws IOException;

    void close();
}
