package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN for a serial port of the Java Communications API with a GSM modem on it (not part of the product):
 * a line starting with AT, ended by CR, is answered with OK; reading with nothing to read gives -1, as after the
 * receive timeout. Only the members the application calls.
 */
public class SerialPort {
    public static final int FLOWCONTROL_RTSCTS_IN = 1;
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final StringBuilder line = new StringBuilder();
    private final StringBuilder reply = new StringBuilder();

    public void setFlowControlMode(int mode) {
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
    }

    /**
     * Ignored: read gives -1 at once when no reply is queued, not after the timeout as on a real
     * port.
     */
    public void enableReceiveTimeout(int ms) {
    }

    public InputStream getInputStream() {
        return new InputStream() {
            public int read() {
                if (reply.length() == 0)
                    return -1;
                char c = reply.charAt(0);
                reply.deleteCharAt(0);
                return c;
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            public void write(int b) {
                if (b != '\r') {
                    line.append((char) b);
                    return;
                }
                if (line.toString().trim().toUpperCase().startsWith("AT"))
                    reply.append("\r\nOK\r\n");
                line.setLength(0);
            }
        };
    }

    public void close() {
    }
}
