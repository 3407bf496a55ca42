package cn.sendsms;

/** STAND-IN for the SMS library's outgoing message (not part of the product): only the members the application calls. */
public class OutboundMessage {
    final String recipient;
    final String text;
    MessageEncodings encoding;

    public OutboundMessage(String recipient, String text) {
        this.recipient = recipient;
        this.text = text;
    }

    public void setEncoding(MessageEncodings encoding) {
        this.encoding = encoding;
    }
}
