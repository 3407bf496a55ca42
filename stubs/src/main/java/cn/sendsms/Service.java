package cn.sendsms;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the SMS library's service (not part of the product): a message goes out through the first
 * outbound gateway once the service is started; the stand-in modem prints it. Only the members the application calls.
 */
public class Service {
    private final List<SerialModemGateway> gateways = new ArrayList<SerialModemGateway>();
    private boolean started;

    public List<SerialModemGateway> getGatewayList() {
        return gateways;
    }

    public void addGateway(SerialModemGateway gateway) {
        gateways.add(gateway);
    }

    public void startService() {
        started = true;
    }

    public boolean sendMessage(OutboundMessage msg) throws Exception {
        if (!started || gateways.isEmpty() || !gateways.get(0).outbound)
            throw new Exception("no outbound gateway started");
        System.out.println("stand-in modem on " + gateways.get(0).port + " sent to " + msg.recipient + ": " + msg.text);
        return true;
    }
}
