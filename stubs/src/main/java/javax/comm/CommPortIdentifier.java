package javax.comm;

import java.util.Collections;
import java.util.Enumeration;

/**
 * STAND-IN for the Java Communications API (not part of the product): one serial port, COM1, with a GSM modem
 * on it ({@link SerialPort}). Only the members the application calls.
 */
public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static Enumeration getPortIdentifiers() {
        return Collections.enumeration(Collections.singletonList(new CommPortIdentifier("COM1")));
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    public String getName() {
        return name;
    }

    public SerialPort open(String appName, int timeout) {
        return new SerialPort();
    }
}
