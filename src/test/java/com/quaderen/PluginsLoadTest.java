/*
 * Checks that a host built from the app's configuration maps the services DhgLogger and
 * DhgFileManager to their plugin classes, and that each plugin answers a first call.
 */
package com.quaderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaderen.filemanager.DhgFilemanagerPlugin;
import com.quaderen.logger.DhgLoggerPlugin;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginsLoadTest {
    @Test
    public void bothPluginsLoadThroughConfigAndAnswer() throws Exception {
        Host host = new Host();
        assertTrue(host.pluginManager.getPlugin("DhgLogger") instanceof DhgLoggerPlugin);
        assertTrue(host.pluginManager.getPlugin("DhgFileManager") instanceof DhgFilemanagerPlugin);

        PluginResult sensors = host.next(host.exec("DhgLogger", "getInternalSensors"), 1000);
        assertEquals(PluginResult.Status.OK.ordinal(), sensors.getStatus());
        // getInternalSensors replies with a JSON array of three sensor records.
        assertEquals(3, new JSONArray(sensors.getMessage()).length());

        PluginResult files = host.next(host.exec("DhgFileManager", "getLocalFileList"), 1000);
        assertEquals(PluginResult.Status.OK.ordinal(), files.getStatus());
        // A one-off reply closes its callback, and with nothing saved yet the file list is an
        // empty JSON array.
        assertFalse(files.getKeepCallback());
        assertEquals("[]", files.getMessage());
    }
}
