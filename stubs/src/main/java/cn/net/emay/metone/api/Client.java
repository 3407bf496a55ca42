package cn.net.emay.metone.api;

import stubs.vendor.VendorServer;

/**
 * STAND-IN for the Emay SMS SDK client (not part of the product): sending goes to the vendor stand-in
 * (sdk.emay.example), which answers 0 for success; the serial-key registration and its details always refuse.
 * Only the members the application calls.
 */
public class Client {
    private final String serialNo;

    public Client(String serialNo) {
        this.serialNo = serialNo;
    }

    public int registEx(String password) {
        return -1;
    }

    public int registDetailInfo(String company, String linkMan, String phone, String mobile, String email, String fax,
            String address, String postcode) {
        return -1;
    }

    public int sendSMS(String[] mobiles, String content) {
        String r = VendorServer.fetch("http://sdk.emay.example/sdkproxy/sendsms.action?cdkey=" + VendorServer.encode(serialNo)
                + "&phone=" + VendorServer.encode(String.join(",", mobiles)) + "&message=" + VendorServer.encode(content));
        return r == null ? -1 : Integer.parseInt(r.trim());
    }

    public int logout() {
        return 0;
    }
}
