package com.quaderen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatDrawableManager;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;

/**
 * The app's Cordova host, built as Cordova builds it from res/xml/config.xml. It records what
 * each JavaScript callback would get.
 */
public class Host {
    /** The JVM's one host for DhgLogger, whose plugin binds fixed ports for the JVM's life. */
    static Host logger;

    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    public final CordovaWebViewImpl webView;
    public final PluginManager pluginManager;
    final Map<String, BlockingQueue<PluginResult>> results = new ConcurrentHashMap<>();
    int lastId = 0;

    public Host() {
        try {
            AppCompatDrawableManager.preload();
        } catch (NoClassDefFoundError e) {
            // aapt can't build AndroidX's own resources; the manager is set before this fails.
        }
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.get(callbackId).add(result);
            }
        };
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        pluginManager = webView.getPluginManager();
        cordova.onCordovaInit(pluginManager);
    }

    /**
     * The logger's host, as a phone with BLE and an accelerometer; DhgLogger is created by the
     * first call to it.
     */
    public static Host logger() {
        if (logger == null) {
            logger = new Host();
            SensorManager sensors = (SensorManager) logger.activity.getSystemService(Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // Robolectric resets the package manager between tests.
        shadowOf(logger.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return logger;
    }

    /** Calls an action as the JavaScript's cordova.exec does; the id names its callback. */
    public String exec(String service, String action, Object... args) {
        String id = service + (++lastId);
        results.put(id, new LinkedBlockingQueue<>());
        pluginManager.exec(service, action, id, new JSONArray(Arrays.asList(args)).toString());
        return id;
    }

    /** Text as the JavaScript sends it to DhgLogger: base64. */
    public static String base64(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /** The text of a logger's reply, after its 8 header bytes. */
    public static String text(PluginResult reply) {
        byte[] bytes = Base64.decode(reply.getMessage(), Base64.NO_WRAP);
        return new String(bytes, 8, bytes.length - 8, UTF_8);
    }

    /** The loggerHandle in the OK that a connection's callback gets; the callback stays open. */
    public Object handle(String connection) throws Exception {
        PluginResult connected = next(connection, 2000);
        assertEquals(PluginResult.Status.OK.ordinal(), connected.getStatus());
        assertTrue(connected.getKeepCallback());
        return new JSONObject(connected.getMessage()).get("loggerHandle");
    }

    /** The callback's next result, or null after ms; the main looper runs meanwhile. */
    public PluginResult next(String id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            PluginResult result = results.get(id).poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
