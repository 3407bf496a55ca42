/*
 * Sends a text message through a serial GSM modem. While no port is known, send probes every
 * serial port at each of four baud rates by writing AT and looking for OK in the answer. The port
 * name and rate found are kept in static fields, so later calls and other instances skip probing.
 * The send goes through one static Service, which gets a gateway and is started only while it has
 * none. Errors and success text reach the caller through errorInfo under the keys errid, err and
 * suc.
 */
package com.lf.lfbase.messaging;

import cn.sendsms.MessageEncodings;
import cn.sendsms.OutboundMessage;
import cn.sendsms.SerialModemGateway;
import cn.sendsms.Service;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import org.apache.log4j.Logger;

public final class ModemSmsSender {
	private CommPortIdentifier portId;

    private static String portName = "";

    private Enumeration portEnumeration;

    /**
     * Candidate rates, tried in this order for each serial port.
     */
    private static int[] baudRates = { 9600, 19200, 57600, 115200 };

    private static int baudRate = 0;

    private static Service smsService = new Service();

    /**
     * 通过串口短信猫发送短信，首次调用时探测可用串口与波特率
     * @param tel 手机号码
     * @param message 信息内容
     * @param errorInfo 返回的错误或成功信息
     * @return 发送成功为true
     */
    public boolean send(String tel, String message,HashMap errorInfo) {
        if (baudRate == 0 || StringUtil.isEmpty(portName)) {
            portEnumeration = CommPortIdentifier.getPortIdentifiers();
            while (portEnumeration.hasMoreElements()) {
                portId = (CommPortIdentifier) portEnumeration.nextElement();
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    // Each serial port is tried at every rate. A later port or rate that answers
                    // OK overwrites earlier findings, so portName ends up as the last serial port
                    // that answered.
                    for (int rateIndex = 0; rateIndex < baudRates.length; rateIndex++) {
                        SerialPort serialPort = null;
                        try {
                            // open waits up to 1971 ms if another application holds the port; a
                            // port that cannot be opened lands in the catch below and records
                            // errid 18.
                            serialPort = (SerialPort) portId.open("SMSLibCommTester", 1971);
                            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
                            serialPort.setSerialPortParams(baudRates[rateIndex], SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                            InputStream serialIn = serialPort.getInputStream();
                            OutputStream serialOut = serialPort.getOutputStream();
                            // Both read loops rely on read returning -1 once nothing arrives
                            // within this one-second timeout. The first loop discards any bytes
                            // already waiting, so the response holds only the answer to AT.
                            serialPort.enableReceiveTimeout(1000);
                            int i = serialIn.read();
                            while (i != -1) {
                                i = serialIn.read();
                                // Keep on reading to clear the buffer
                            }
                            // Write ATcommand
                            serialOut.write(65); // A
                            serialOut.write(84); // T
                            serialOut.write(13); // CR
                            // Check answer
                            String response = "";
                            i = serialIn.read();
                            while (i != -1) {
                                response = response + ((char) i);
                                i = serialIn.read();
                            }
                            if (response.indexOf("OK") >= 0) {
                                try {
                                    baudRate = baudRates[rateIndex];
                                    portName = portId.getName();
                                } catch (Exception e) {
                                    errorInfo.put("errid", "16");
                                    errorInfo.put("err", "硬件可能没有准备就绪，请重新连接短信猫...");
                                }
                            } else {
                                // A failed probe records an error code, but a later rate or port
                                // that answers still sets portName and baudRate.
                                errorInfo.put("errid", "17");
                                errorInfo.put("err", "硬件可能没有准备就绪，请重新连接短信猫...");
                            }
                            serialPort.close();
                        } catch (Exception e) {
                            if (serialPort != null) serialPort.close();
                            errorInfo.put("errid", "18");
                            errorInfo.put("err", "硬件可能没有准备就绪，请重新连接短信猫...");
                        }
                    }
                }
            }
            // errid 13 means probing ended without any serial port answering OK.
            if (StringUtil.isEmpty(portName)) {
                errorInfo.put("errid", "13");
                errorInfo.put("err", "硬件可能没有准备就绪，请重新连接短信猫...");
            }
        }
        if (!StringUtil.isEmpty(portName) && baudRate != 0) {
            try {
                Logger logger = Logger.getLogger("");
                SerialModemGateway  gateway = new SerialModemGateway("jindi",portName, baudRate,"wavecom","M1306B",logger);
                gateway.setOutbound(true);
                gateway.setSimPin("0000");
                // Once a gateway is registered, later calls reuse the running service and the
                // gateway object built above is not added.
                int noOfGateways = smsService.getGatewayList().size();
                if (noOfGateways == 0) {
                    smsService.addGateway(gateway);
                    smsService.startService();
                }
                OutboundMessage msg = new OutboundMessage(tel, message);
                // UCS2 carries the text as 16-bit Unicode, so Chinese characters can be sent.
                msg.setEncoding(MessageEncodings.ENCUCS2);
                smsService.sendMessage(msg);
                
                errorInfo.put("suc", "信息成功发送!");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                // errid 25 covers any failure while starting the service or sending, with the
                // exception message appended to err.
                errorInfo.put("errid", "25");
                errorInfo.put("err", "设备出错或者SIM卡欠费，请查证后重试(" + e.getMessage() + ")...");
                return false;
            }
        } else {
            // Reached when probing found no port; errorInfo already holds the probe's error code.
            return false;
        }

    }
}
