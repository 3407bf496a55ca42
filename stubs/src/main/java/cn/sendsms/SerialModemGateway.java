package cn.sendsms;

/** STAND-IN for the SMS library's serial GSM modem gateway (not part of the product): only the members the application calls. */
public class SerialModemGateway {
    final String port;
    boolean outbound;

    public SerialModemGateway(String id, String port, int baudRate, String manufacturer, String model, Object logger) {
        this.port = port;
    }

    public void setOutbound(boolean outbound) {
        this.outbound = outbound;
    }

    public void setSimPin(String pin) {
    }
}
