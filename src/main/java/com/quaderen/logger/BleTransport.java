/*
 * Discovers BLE loggers by scanning advertisements and routes connect, disconnect and send
 * requests to one BlePeripheral per device. An advertisement whose 128-bit service UUID maps to a
 * protocol, from a device that has a name, becomes a JSON description. That description is
 * remembered by address and put on the output queue that the dispatcher drains. Connecting gives
 * the peripheral a numeric handle from the plugin, and later calls name it by that handle. The
 * adapter, handler and scan stopper are created lazily by checkInitialised, and connect only finds
 * devices that a scan has already reported.
 */
package com.quaderen.logger;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

class BleTransport extends DhgTransport implements BluetoothAdapter.LeScanCallback {
    /**
     * Static and shared by every instance and by the static wrappers, so a protocol registered
     * from JavaScript applies to all later scans.
     */
    static BleProtocols mProtocols = new BleProtocols();

    public static final UUID NONACK_SMART_SERVICE_UUID = UUID.fromString("d49172c2-dc80-99a8-124f-03171c553f40");
    public static final UUID NONACK_PACKET_SERVICE_UUID = UUID.fromString("66215992-cebb-4e2a-912d-720154727a54");
    public static final UUID NONACK_PACKET_CHARACTERISTIC_UUID = UUID.fromString("dcd78097-d0aa-40fa-b8c2-8884be35b61f");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected static UUID[] mServices = new UUID[] { NONACK_PACKET_SERVICE_UUID, NONACK_SMART_SERVICE_UUID };

    BlockingQueue<JSONObject> mOutputQ = null;

    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothManager mBluetoothManager;
    Activity mActivity = null;
    Context mContext = null;

    HashMap<String, ArrayList<String>> mScanResponses = new HashMap<String, ArrayList<String>>();
    /**
     * Peripherals seen in scans, keyed by Bluetooth address; a later advertisement from the same
     * address replaces the entry.
     */
    HashMap<String, BlePeripheral> mPeripherals = new HashMap<String, BlePeripheral>();
    /**
     * Connected peripherals keyed by their handle number written as decimal text, as set by
     * connect.
     */
    HashMap<String, BlePeripheral> mHandleToConnection = new HashMap<String, BlePeripheral>();
    CordovaInterface mCordova;

    BleTransport(CordovaInterface cordova, Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
        mCordova = cordova;

        try {
            // Both built-in protocols write and listen on the same characteristic and write
            // without response; only their service differs. A JSONException is swallowed, leaving
            // that protocol unregistered.
            mProtocols.registerProtocol("smart", new JSONObject(
                    "{service:'d49172c2-dc80-99a8-124f-03171c553f40', writeCharacteristic:'dcd78097-d0aa-40fa-b8c2-8884be35b61f', notifyCharacteristic:'dcd78097-d0aa-40fa-b8c2-8884be35b61f', writeNoResponse:true}"));
            mProtocols.registerProtocol("gp", new JSONObject(
                    "{service:'66215992-cebb-4e2a-912d-720154727a54', writeCharacteristic:'dcd78097-d0aa-40fa-b8c2-8884be35b61f', notifyCharacteristic:'dcd78097-d0aa-40fa-b8c2-8884be35b61f', writeNoResponse:true}"));
        } catch (JSONException jsonErr) {

        }
    }

    /**
     * Static so the plugin can register a protocol without holding a transport instance.
     */
    public static void registerProtocol(String name, JSONObject parameters) {
        mProtocols.registerProtocol(name, parameters);
    }
    public static UUID getUUID(String protocol, String thing) {
        return mProtocols.getUUID(protocol, thing);
    }
    public static boolean isWriteNoResponse(String protocol) {
        return mProtocols.isWriteNoResponse(protocol);
    }

    /**
     * Main-looper handler and the runnable that ends a scan; both stay null until checkInitialised
     * succeeds.
     */
    Handler mHandler;
    Runnable mScanStopper;

    /**
     * Creates the adapter on the first call where the device reports BLE support and returns false
     * until then, so each later call retries. The first successful call also starts a scan at
     * once. A SecurityException from a missing permission is dropped and leaves no scan running.
     */
    protected boolean checkInitialised(CallbackContext callbackContext) {
        if (mBluetoothAdapter == null) {
            boolean hasSystemFeature = mActivity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

            if (hasSystemFeature && mBluetoothAdapter == null) {
                // Initializes Bluetooth adapter.
                mBluetoothManager = (BluetoothManager)  mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();

                try {
                    mBluetoothAdapter.startLeScan(this);
                } catch(SecurityException se) {
                }
                final BleTransport thisTransport = this;
                mHandler = new Handler(Looper.getMainLooper());
                mScanStopper = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBluetoothAdapter.stopLeScan(thisTransport);
                        }
                        catch(SecurityException se) {
                        }
                    }
                };
                return true;
            }
            return false;
        }
        return true;
    }

    boolean hasLogger(String address) {
        return mPeripherals.containsKey(address);
    }
    boolean hasHandle(String handle) { return mHandleToConnection.containsKey(handle); }
    /**
     * Restarts the eight-second scan window: the pending stopper is removed first, so calling
     * again 5 s into a scan makes it run until 13 s instead of stopping at 8 s.
     */
    void startLoggerDiscovery(BlockingQueue<JSONObject> outputQ, CallbackContext callbackContext) {
        mOutputQ = outputQ;
        if (checkInitialised(callbackContext)) {
            mHandler.removeCallbacks(mScanStopper);
            try {
                mBluetoothAdapter.startLeScan(this);
            } catch (SecurityException se) {
            }
            mHandler.postDelayed(mScanStopper, 8000);
        }
    }

    /**
     * Posted to the main looper, the thread the timed stopper also runs on.
     */
    public void stopLoggerDiscovery() {
        final BleTransport thisTransport = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mBluetoothAdapter.stopLeScan(thisTransport);
                }
                catch(SecurityException se) {
                }
            }
        });
    }

    /**
     * Walks the advertising data as length-type-value records and returns the UUID from the last
     * 128-bit service list, or null. A length byte counts the type byte plus the value, so the
     * next record starts length + 1 bytes on. A zero length ends the walk, and reading past the
     * end throws into the catch, which returns whatever was found so far.
     */
    private UUID get128BitMainServiceUuid(byte[] advertisingData)
    {
        int offset = 0;
        UUID uuid = null;
        boolean done = false;
        try {
            while (!done && offset < advertisingData.length) {
                byte dataLen = advertisingData[offset];

                int typePos = offset + 1;
                byte type = advertisingData[typePos];

                StringBuilder sb = new StringBuilder();
                // Incomplete List of 128-bit Service Class UUIDs
                // Complete List of 128-bit Service Class UUIDs
                if (type == 0x06 || type == 0x07) {
                    // The UUID is stored least significant byte first, so bytes are read backward
                    // from the record's last byte to the one after the type. With offset 0 and
                    // length 17, indexes 17 down to 2 give 16 bytes, which is 32 hex digits.
                    for (int index = offset + dataLen; index > typePos; index--) {
                        sb.append(String.format("%02X", advertisingData[index]));
                    }
                    // Dashes go in from the highest position down, so each insert leaves the lower
                    // positions unchanged, giving the 8-4-4-4-12 form.
                    sb.insert(20, "-");
                    sb.insert(16, "-");
                    sb.insert(12, "-");
                    sb.insert(8, "-");
                    uuid = UUID.fromString(sb.toString());
                }

                offset += advertisingData[offset] + 1;
                done |= (dataLen == 0);
            }
        }
        catch(Exception e) {
        }
        return uuid;
    }
    public void onLeScan(BluetoothDevice sensor, int rssi, byte[] scanRecord) {
        JSONObject jsonLogger = new JSONObject();
        UUID mainService = get128BitMainServiceUuid(scanRecord);
        String protocol = null;
        if (mainService != null) {
            // The registry is asked first, then the two built-in services override its answer, so
            // they keep the names gp and smart even if a registered protocol uses the same
            // service.
            protocol = mProtocols.getProtocolForService(mainService);
            if (mainService.equals(NONACK_PACKET_SERVICE_UUID)) {
                protocol = "gp";
            }
            if (mainService.equals(NONACK_SMART_SERVICE_UUID)) {
                protocol = "smart";
            }
        }

        if (protocol != null) {
            try {

                String devName = sensor.getName();

                // Unnamed devices are neither reported nor remembered.
                if (devName != null) {
                    String address = sensor.getAddress();

                    ParcelUuid uuids[] = sensor.getUuids();

                    jsonLogger.put("loggerAddress", address);
                    jsonLogger.put("loggerTransport", "BLE");
                    jsonLogger.put("loggerPresent", "true");
                    jsonLogger.put("loggerStatus", "controller");
                    jsonLogger.put("loggerProtocol", protocol);
                    jsonLogger.put("loggerName", devName);

                    mPeripherals.put(address, new BlePeripheral(sensor, jsonLogger, mCordova, mContext, mHandler));

                    // put blocks while the queue is full, holding up this scan callback until the
                    // collector thread takes an entry.
                    mOutputQ.put(jsonLogger);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * An unknown address does nothing and leaves the callback unanswered. Scanning stops first,
     * and the handle is stored both here and on the peripheral, so later calls can be routed by
     * it.
     */
    public void connect(String loggerAddress, CallbackContext callbackContext) {
        if (mPeripherals.containsKey(loggerAddress)) {
            stopLoggerDiscovery();

            Integer handle = DhgLoggerPlugin.getNextHandle();

            BlePeripheral peripheral = mPeripherals.get(loggerAddress);
            mHandleToConnection.put(handle.toString(), peripheral);
            peripheral.setHandle(handle.toString());
            peripheral.connect(callbackContext);
        }
    }


    /**
     * Routed by handle; an unknown handle does nothing here.
     */
    public void disconnect(String handle, CallbackContext callbackContext) {
        if (mHandleToConnection.containsKey(handle)) {
            BlePeripheral peripheral = mHandleToConnection.get(handle);
            peripheral.disconnect(callbackContext);
        }
    }

    /**
     * Routed by handle; the flags and callback pass unchanged to the peripheral.
     */
    public void sendMessage(String handle, byte[] message, boolean keepCallback, boolean isExtra, boolean startingStream, CallbackContext callbackContext) {
        if (mHandleToConnection.containsKey(handle)) {
            BlePeripheral peripheral = mHandleToConnection.get(handle);
            peripheral.sendMessage(handle, message, keepCallback, isExtra, startingStream, callbackContext);
        }
    }
}
