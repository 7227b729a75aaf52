/*
 * Keeps scan responses for one device address and formats advertising data as a summary of its
 * records.
 */
package com.quaderen.logger;

import java.util.ArrayList;

class DeviceScanResponses {
    String deviceAddress = null;
    ArrayList<String> mResponses= new ArrayList<>();

    public DeviceScanResponses(String address) {
        deviceAddress = address;
    }

    public void addResponse(String resp) {
        mResponses.add(resp);
    }

    /**
     * Appends type:length for each record, including the final zero-length one, so the array must
     * reach a zero length byte and one byte after it. Bytes 2,1,6,0,0 with transport BLE give
     * "BLE> 1:2 0:0 ".
     */
    public static String parseResponse(String transport, byte[] resp) {
        int offset = 0;
        byte dataLen;
        byte dataType;

        boolean done = false;

        StringBuilder msg = new StringBuilder(transport);
        msg.append("> ");
        while (!done) {
            dataLen = resp[offset];
            dataType = resp[offset+1];
            msg.append(dataType);
            msg.append(":");
            msg.append(dataLen);
            msg.append(" ");

            offset+=dataLen+1;
            done = (dataLen ==  0);
        }
        return msg.toString();
    }

}
