package cn.sendsms;

/** STAND-IN for the SMS library's message encodings (not part of the product): only the one the application uses. */
public enum MessageEncodings {
    ENCUCS2
}
