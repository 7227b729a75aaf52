package com.quaderen;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts both plugins in the host and makes a few calls, printing what each callback gets.
 * Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    Host host;

    @Test
    public void run() throws Exception {
        host = new Host();
        call("DhgLogger", "getInternalSensors");
        call("DhgFileManager", "saveLocalFile", "first line\nsecond line", "notes.txt");
        call("DhgFileManager", "openLocalFile", "notes.txt");
        call("DhgFileManager", "getLocalFileList");
    }

    void call(String service, String action, Object... args) throws Exception {
        PluginResult result = host.next(host.exec(service, action, args), 2000);
        System.out.println(service + "." + action + " -> " + PluginResult.Status.values()[result.getStatus()]
                + " " + result.getMessage());
    }
}
