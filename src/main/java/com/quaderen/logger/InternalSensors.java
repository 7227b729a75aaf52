/*
 * Presents the device accelerometer as a built-in logger, using the same JSON shapes as network
 * loggers. startDiscovery queues one fixed logger description. getSensorList and getSets return
 * fixed channel and set descriptions parsed from the string tables. startStream registers a
 * listener that sends the chosen axis values to the stream callback on every sensor event, until
 * stopStream unregisters it.
 */
package com.quaderen.logger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

class InternalSensors implements Runnable
{
    private Sensor mAccelerometer;
    private SensorManager sensorManager;
    private CallbackContext mStreamCallback = null;
    private AccelerometerListener mAccelListener = null;
    private ArrayList mIndicesToLog = null;
    private Context mContext = null;

    /**
     * org.json parses these entries and accepts their single quotes and unquoted keys; sensorIndex
     * is the position in SensorEvent.values, where 0, 1 and 2 are the X, Y and Z acceleration.
     */
    String sensors[] = {
            "{sensorName: 'Acceleration X', rangeMin: null, rangeMax:null, sensorUnits: 'm/s/s', numberOfDecimals:2, sensorIndex:0, currentValue:0}",
            "{sensorName: 'Acceleration Y', rangeMin: null, rangeMax:null, sensorUnits: 'm/s/s', numberOfDecimals:2, sensorIndex:1, currentValue:0}",
            "{sensorName: 'Acceleration Z', rangeMin: null, rangeMax:null, sensorUnits: 'm/s/s', numberOfDecimals:2, sensorIndex:2, currentValue:0}",

    };
    /**
     * One set, handle 3, that groups channel handles 0 to 2 under the names X, Y and Z.
     */
    String sets[] = {
            "{channelSetHandle: 3, channelSetName: \"Acceleration\", channelHandleArray: [0, 1, 2], channelNames: ['X', 'Y', 'Z']}",
    };

    public InternalSensors(Context context)
    {
        mContext = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without an accelerometer; only the present case is logged.
        mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (mAccelerometer != null)
        {
            DhgLoggerPlugin.debugMessage("Accelerometer present");
        }
    }

    public void startDiscovery(BlockingQueue<JSONObject> transportQueue)
    {
        try
        {
            JSONObject logger = new JSONObject("{ loggerName: \"Internal Sensors\", loggerAddress:\"here\", loggerTransport:\"Internal\", loggerPresent: \"true\", loggerStatus:\"controller\", loggerPort: 0,  loggerRSSI: 0, loggerProtocol: \"internal\"}");
            // put blocks while the queue is full; a JSON or interruption failure is swallowed, and
            // then no logger is queued.
            transportQueue.put(logger);
        }
        catch (Exception ex)
        {

        }
    }

    public void getSensorList(CallbackContext sensorsCallback)
    {
        try
        {
            JSONArray sensorList = new JSONArray();
            // The whole list is parsed before the callback is answered, so one bad entry sends
            // only the error and never a partial list.
            for (int i = 0; i < sensors.length; i++)
            {
                JSONObject sensor = new JSONObject(sensors[i]);
                sensorList.put(sensor);
            }
            sensorsCallback.success(sensorList);
        }
        catch (Exception ex)
        {
            sensorsCallback.error("bad sensors");
        }

    }

    public void getSets(CallbackContext setsCallback)
    {
        try
        {
            JSONArray setsList = new JSONArray();
            for (int i = 0; i < sets.length; i++)
            {
                JSONObject set = new JSONObject(sets[i]);
                setsList.put(set);
            }
            setsCallback.success(setsList);
        }
        catch (Exception ex)
        {
            setsCallback.error("bad sensors");
        }
    }

    public void startStream(JSONArray channels, int period, CallbackContext streamCallback)
    {
        // A stream already running is stopped first; before any stream the listener is null and
        // nothing is unregistered.
        sensorManager.unregisterListener(mAccelListener, mAccelerometer);
        mAccelListener = new AccelerometerListener(channels, streamCallback);
        // period is in milliseconds and registerListener takes microseconds, so 100 becomes
        // 100000; Android treats this rate as a hint.
        sensorManager.registerListener(mAccelListener, mAccelerometer, period * 1000);
    }

    public void stopStream(CallbackContext streamCallback)
    {
        // The stream callback gets no closing message; only the callback passed here is answered.
        // The listener object is kept, so a later startStream unregisters it again without effect.
        sensorManager.unregisterListener(mAccelListener, mAccelerometer);
        streamCallback.success();

    }

    @Override
    public void run()
    {

    }

    /**
     * Each instance serves one stream, since the channel list and the callback are fixed when
     * startStream creates it.
     */
    class AccelerometerListener implements SensorEventListener
    {
        float mValues[] = null;
        private CallbackContext mCallbackContext = null;
        JSONArray mIndices;

        public AccelerometerListener(JSONArray indices, CallbackContext callback)
        {
            mCallbackContext = callback;
            mIndices = indices;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {

        }

        public void onSensorChanged(SensorEvent event)
        {
            mValues = event.values;
            try
            {
                JSONArray returnReadings = new JSONArray();
                for (int i = 0; i < mIndices.length(); i++)
                {
                    // Each entry must be an Integer index into values; for channels [2, 0] a
                    // reading is sent as [z, x]. A non-Integer entry or an index outside values
                    // throws, and the empty catch drops that whole event.
                    int channelIndex = (Integer) mIndices.get(i);
                    returnReadings.put(mValues[channelIndex]);
                }
                PluginResult progressResult = new PluginResult(PluginResult.Status.OK, returnReadings);
                // Keeping the callback lets every later event reach the same JavaScript callback.
                progressResult.setKeepCallback(true);
                mCallbackContext.sendPluginResult(progressResult);
            }
            catch (Exception ex)
            {
            }

        }
    }


}
