/*
 * Tests DhgLogger's internal-sensor actions and its keep-awake action on the shared logger host,
 * whose accelerometer is added by Host.logger. Sensor events are fed to the plugin's listeners
 * through Robolectric's sensor manager and read back from the stream callback, and the window's
 * flags are read straight after each keep-awake call.
 */
package com.quaderen.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.quaderen.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    static final int OK = PluginResult.Status.OK.ordinal();

    Host host = Host.logger();

    PluginResult call(String action, Object... args) throws Exception {
        return host.next(host.exec("DhgLogger", action, args), 2000);
    }

    @Test
    public void internalSensorsAreThreeAccelerationChannelsInOneSet() throws Exception {
        JSONArray sensors = new JSONArray(call("getInternalSensors").getMessage());
        assertEquals(3, sensors.length());
        for (int i = 0; i < 3; i++) {
            // Channels are named "Acceleration X", "Acceleration Y" and "Acceleration Z" and carry
            // indices 0 to 2 in that order.
            assertEquals("Acceleration " + "XYZ".charAt(i), sensors.getJSONObject(i).getString("sensorName"));
            assertEquals(i, sensors.getJSONObject(i).getInt("sensorIndex"));
        }
        JSONArray sets = new JSONArray(call("getInternalSets").getMessage());
        assertEquals(1, sets.length());
        // A single set groups all three channel handles.
        assertEquals("[0,1,2]", sets.getJSONObject(0).getJSONArray("channelHandleArray").toString());
    }

    @Test
    public void internalSensorsStreamTheChosenAxesUntilStoppedAndAreListed() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        // Only channels 0 and 2, X and Z, are asked for.
        String stream = host.exec("DhgLogger", "startStreamInternal", new JSONArray("[0,2]"), 20);
        // x runs 1.5 and then 2.5; with readings {x, -2, 9.75}, Y is dropped and the reply is, for
        // example, "[1.5,9.75]".
        for (float x = 1.5f; x < 3; x++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, -2f, 9.75f}).build());
            PluginResult reading = host.next(stream, 1000);
            assertEquals(OK, reading.getStatus());
            // Each reading keeps the callback open for the next one.
            assertTrue(reading.getKeepCallback());
            assertEquals("[" + x + ",9.75]", reading.getMessage());
        }
        assertEquals(OK, call("stopStreamInternal").getStatus());
        // Stopping unregisters every sensor listener.
        assertTrue(sensors.getListeners().isEmpty());

        // The first record of a logger list is the internal logger, with the address "here" and
        // the transport "Internal".
        JSONObject here = new JSONObject(host.next(host.exec("DhgLogger", "getLoggerListM"), 2000).getMessage());
        assertEquals("here", here.getString("loggerAddress"));
        assertEquals("Internal", here.getString("loggerTransport"));
    }

    @Test
    public void keepAwakeSetsAndClearsTheScreenFlag() throws Exception {
        host.exec("DhgLogger", "setKeepAwake", true);
        // The flag is read right after exec without waiting, so the action must take effect during
        // the call itself.
        int flags = host.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        host.exec("DhgLogger", "setKeepAwake", false);
        flags = host.activity.getWindow().getAttributes().flags;
        assertFalse((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
