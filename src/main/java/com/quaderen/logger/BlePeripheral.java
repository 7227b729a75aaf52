/*
 * Links an Android app, via Cordova, to one BLE logger over a single GATT characteristic,
 * splitting outgoing messages into fragments and reassembling incoming ones. connect opens GATT,
 * then the callback requests an MTU, discovers services, enables notifications and reports the
 * connect result. sendMessage splits a message and queues the fragments in mOutgoingFragment, and
 * mSendFragments writes them one at a time, re-armed by onCharacteristicWrite. Notifications are
 * reassembled in onCharacteristicChanged and queued in mIncomingPacket, where mReplySender
 * forwards each to the current send callback. Three loops run for the object's life, all started
 * by the constructor: the outgoing-fragment chain, the reply sender and a once-a-second debug
 * printer.
 */
package com.quaderen.logger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

class BlePeripheral {

    /**
     * With the 2-byte header a fragment is at most 20 bytes.
     */
    protected static final int MAX_FRAGMENT_PAYLOAD = 18;
    protected static final int MAX_FRAGMENT_NUMBER = 127;

    public static final int OFFSET_PACKET_ID = 0;
    public static final int OFFSET_FRAGMENT_ID = 1;
    public static final int FRAGMENT_HEADER_LENGTH = 2;
    /**
     * Byte 1 of a fragment holds the fragment number in its low 7 bits and sets the top bit on the
     * last fragment of a packet.
     */
    public static final int LAST_FRAGMENT_FLAG  = 0x80;
    public static final int LAST_FRAGMENT_MASK = 0x7F;

    BluetoothDevice mDevice = null;
    BluetoothGatt mBluetoothGatt = null;
    AtomicBoolean mIsConnected = new AtomicBoolean(false);
    Context  mContext;
    CordovaInterface mCordova;
    JSONObject mLoggerDetails;
    CallbackContext mConnectCallbackContext = null;
    CallbackContext mSendCallbackContext = null;
    BluetoothGattCharacteristic mNonAckPacketCharacteristic = null;
    BluetoothGattService mNonAckPacketService = null;
    Handler mHandler;
    /**
     * True only for the "gp" and "smart" protocols; when false, messages and notifications pass
     * through whole, with no header.
     */
    Boolean mFragmented = false;
    Boolean mWriteNoResponse = false;
    UUID mServiceUUID = null;
    UUID mCharacteristicUUID = null;
    /**
     * Set to 3 by connect and decremented on each status-133 disconnect.
     */
    int mConnectRetries = 0;
    boolean mStreaming = false;
    ArrayList<byte[]> mTxFragments = null;
    ArrayList<byte[]> mRxFragments = new ArrayList<byte[]>();
    /**
     * Stamped into byte 0 of every fragment of one message and incremented once per fragmented
     * message, so it wraps within the byte after 256 messages.
     */
    byte mPacketId = 0;

    /**
     * Debug lines from logFragment, drained once a second by mFragmentPrinter; put blocks once
     * 1000 lines are waiting.
     */
    final BlockingQueue<String> mFragmentTrail = new ArrayBlockingQueue<String>(1000);
    final Runnable mFragmentPrinter = new Runnable() {
        @Override
        public void run() {
            // The drain polls until the queue is empty, so lines added while it runs are printed
            // too, and it always posts itself again, so the loop never stops.
            int count = mFragmentTrail.size();
            if (count > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("Fragment Trail:" + mFragmentTrail.size() + "\n");
                try {
                    String s = mFragmentTrail.poll(10, TimeUnit.MILLISECONDS);
                    while (s != null) {
                        sb.append(s).append("\n");
                        s = mFragmentTrail.poll(10, TimeUnit.MILLISECONDS);
                    }
                } catch (Exception e) {}
                DhgLoggerPlugin.debugMessage(sb.toString());
            }
            mHandler.postDelayed(mFragmentPrinter, 1000);
        }
    };

    /**
     * Whole reassembled messages waiting for mReplySender.
     */
    final ArrayBlockingQueue<byte[]> mIncomingPacket = new ArrayBlockingQueue<byte[]>(1000);
    final Runnable mReplySender = new Runnable() {
        @Override
        public void run() {
            try {
                // Runs on a pool thread for good, blocking on take; only an exception such as an
                // interrupt ends it.
                while (true) {
                    byte[] packet = mIncomingPacket.take();
                    // the reply payload follows an 8-byte header
                    byte[] p = new byte[packet.length + 8];
                    System.arraycopy(packet, 0, p, 8, packet.length);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, p);
                    // Keeping the callback lets one send context receive many replies, as a
                    // streaming request needs.
                    result.setKeepCallback(true);
                    // A reply before any message has set a context is dropped.
                    if (mSendCallbackContext != null) {
                        mSendCallbackContext.sendPluginResult(result);
                    }
                }
            } catch (Exception e) {}
        }
    };

    /**
     * Holds at most 10 fragments, so sendMessage blocks in put while the writer is that far
     * behind.
     */
    final ArrayBlockingQueue<byte[]> mOutgoingFragment = new ArrayBlockingQueue<byte[]>(10);
    /**
     * Handles exactly one fragment per run. The next run is started from onCharacteristicWrite,
     * so at most one write is in flight, or at once when the fragment could not be written, which
     * drops it. The chain starts in the constructor, and take waits until a fragment arrives.
     */
    final Runnable mSendFragments = new Runnable() {
        @Override
        public void run() {
            boolean writing = false;
            try {
                byte[] fragment = mOutgoingFragment.take();
                // Each write sets its write type from the protocol, overriding the no-response
                // type set during service discovery.
                mNonAckPacketCharacteristic.setWriteType(
                        mWriteNoResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE :
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                );
                mNonAckPacketCharacteristic.setValue(fragment);
                try {
                    writing = mBluetoothGatt.writeCharacteristic(mNonAckPacketCharacteristic);
                } catch (SecurityException se) {
                }
            } catch (Exception e) {
                DhgLoggerPlugin.debugMessage("mSendFragments: fragment not written");
            }
            // If the characteristic or GATT is not yet set, the exception is caught, writing stays
            // false and the chain moves on to the next fragment.
            if (!writing) {
                nextOutgoingFragment();
            }
        }
    };

    protected void nextOutgoingFragment() {
        mCordova.getThreadPool().execute(mSendFragments);
    }

    /**
     * Records the outgoing queue depth and the fragment in hex, such as "*0: 00 82 41 42", for the
     * debug trail.
     */
    public void logFragment(byte[] fragment) {
        StringBuilder sb = new StringBuilder();
        sb.append("*").append(mOutgoingFragment.size()).append(": ");
        for (int i = 0; i < fragment.length; i++) {
            sb.append(String.format("%02X ",fragment[i])) ;
        }
        try {
            mFragmentTrail.put(sb.toString());
        } catch (Exception e) {}
    }

    BlePeripheral(
            BluetoothDevice device,
            JSONObject loggerDetails,
            CordovaInterface cordova,
            Context appContext,
            Handler handler) {
        mDevice = device;
        mContext = appContext;
        mHandler = handler;
        mLoggerDetails = loggerDetails;
        mCordova = cordova;
        try {
            // If "loggerProtocol" is missing, the JSONException leaves the defaults: unfragmented,
            // acknowledged writes and no UUIDs, so service discovery later reports an error.
            String loggerProtocol = (String) loggerDetails.get("loggerProtocol");
            mFragmented = loggerProtocol.equals("gp") || loggerProtocol.equals("smart");
            mWriteNoResponse = BleTransport.isWriteNoResponse(loggerProtocol);
            mServiceUUID = BleTransport.getUUID(loggerProtocol,"service");
            mCharacteristicUUID = BleTransport.getUUID(loggerProtocol,"writeCharacteristic");
        } catch (JSONException e) {
        }
        mHandler.postDelayed(mFragmentPrinter, 2000);
        cordova.getThreadPool().execute(mReplySender);
        nextOutgoingFragment();
    }

    public void setHandle(String handle) {
        try {
            // mLoggerDetails is the payload of every connect result, so the handle set here is
            // returned to the caller.
            mLoggerDetails.put("loggerHandle", handle);
        } catch (Exception e) {
        }
    }

    /**
     * Runs 5 seconds after connect unless sendConnectResult removes it first; when the link is
     * already up it only disconnects.
     */
    final Runnable mDetectConnectFail = new Runnable() {
        @Override
        public void run() {
            DhgLoggerPlugin.debugMessage("didnt connect");
            if (!mIsConnected.get()) {
                sendConnectResult(PluginResult.Status.ERROR);
            }
            disconnect(mConnectCallbackContext);
        }
    };

    /**
     * The connect result goes to this context when sendConnectResult is called, so connect must be
     * called before any GATT event that reports one.
     */
    public void connect(final CallbackContext context) {
        mConnectCallbackContext = context;
        mConnectRetries = 3;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // connectGatt runs half a second later, on the handler; the fail timer is
                    // armed at once, so it fires 4.5 seconds after the attempt starts.
                    mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
                } catch (SecurityException se) {}
            }
        }, 500);
        mHandler.postDelayed(mDetectConnectFail, 5000);
    }

    public void disconnect(CallbackContext context) {
        if (mBluetoothGatt != null) {
            // Only asks for a disconnect; closing GATT and clearing the fields happens later in
            // onConnectionStateChange.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mBluetoothGatt.disconnect();
                    } catch (Exception e) {}
                }
            });
        }
    }

    /**
     * An extra message keeps the current streaming flag and callback context. Any other message
     * first sends the previous context an empty OK result if a stream was running, then replaces
     * both.
     */
    public void sendMessage(String handle, byte[] m, boolean keepCallback, boolean isExtra, boolean streaming, CallbackContext context) {
        // The empty result has keepCallback false, which closes the previous streaming context
        // before a new one takes its place.
        if (mStreaming && !isExtra) {
            DhgLoggerPlugin.doByteCallback(mSendCallbackContext, PluginResult.Status.OK, false, new byte[0]);
        }
        if (!isExtra) {
            mStreaming = streaming;
            mSendCallbackContext = context;
        }
        ArrayList<byte[]> fragments = splitToFragments(m);
        try {
            for (int i = 0; i < fragments.size(); i++) {
                byte[] fragment = fragments.get(i);
                logFragment(fragment);
                // Fragments of one message enter the queue back to back, so they are written in
                // order, one per characteristic write.
                mOutgoingFragment.put(fragment);
            }
        } catch (Exception e) {
        }
    }

    public void writeNextFragment() {
        if (mTxFragments.size() <= 0) {
            return;
        }
        if (mNonAckPacketCharacteristic == null) {
            return;
        }
        // Moves one fragment from mTxFragments onto the outgoing queue after a 50 ms delay,
        // leaving any rest of the list in place.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            if (mTxFragments.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("*").append(mTxFragments.size()).append(": ");
                byte[] fragment = mTxFragments.remove(0);
                for (int i = 0; i < fragment.length; i++ ) {
                    sb.append(String.format("%02X ",fragment[i])) ;
                }
                DhgLoggerPlugin.debugMessage(sb.toString());
                logFragment(fragment);
                try {
                    mOutgoingFragment.put(fragment);
                } catch (Exception e) {} 
            }
            }
        }, 50);
    }

    /**
     * Fragments are the payload in slices of up to 18 bytes, each after a header. Example: a
     * 40-byte message with packet id 5 gives [05 00 +18], [05 01 +18] and [05 82 +4], then
     * mPacketId becomes 6.
     */
    public ArrayList<byte[]> splitToFragments(byte[] m) {
        ArrayList<byte[]> out = new ArrayList<byte[]>();
        if (m == null) {
            return out;
        }
        int remains = m.length;
        // The unfragmented path returns the caller's array itself and leaves mPacketId unchanged.
        if (!mFragmented) {
            out.add(m);
            return out;
        }
        // The fragment number is a byte masked to 7 bits, so fragment 128 of one message is
        // numbered 0 again.
        byte fragmentNumber = 0;
        int offset = 0;
        while (remains > 0) {
            boolean lastFragment = false;
            int payloadLength = MAX_FRAGMENT_PAYLOAD;
            if (remains <= payloadLength) {
                payloadLength = remains;
                lastFragment = true;
            }
            byte[] fragment = new byte[payloadLength + FRAGMENT_HEADER_LENGTH];
            System.arraycopy(m, offset, fragment, FRAGMENT_HEADER_LENGTH, payloadLength);
            fragment[OFFSET_PACKET_ID] = mPacketId;
            int fragId = lastFragment ? LAST_FRAGMENT_FLAG : 0;
            fragId = fragId | (fragmentNumber & LAST_FRAGMENT_MASK);
            fragment[OFFSET_FRAGMENT_ID] = (byte) fragId;
            out.add(fragment);
            fragmentNumber++;
            offset += payloadLength;
            remains -= payloadLength;
        }
        // Reached even for an empty message, which yields no fragments but still uses up a packet
        // id.
        mPacketId++;
        return out;
    }

    /**
     * Joins the payloads in arrival order after stripping each 2-byte header; packet ids and
     * fragment numbers are not checked. Example: fragments of 20, 20 and 6 bytes give a 40-byte
     * message.
     */
    protected void onReceivePacket(ArrayList<byte[]> packet) {
        int packetLength = 0;
        for (byte[] p : packet) {
            packetLength += p.length - FRAGMENT_HEADER_LENGTH;
        }
        byte[] message = new byte[packetLength];
        int offset = 0;
        for (int i=0; i < packet.size(); i++) {
            byte[] p = packet.get(i);
            int payloadLength = p.length - FRAGMENT_HEADER_LENGTH;
            System.arraycopy(p, FRAGMENT_HEADER_LENGTH, message, offset, payloadLength);
            offset += payloadLength;
        }
        DhgLoggerPlugin.debugMessage("Rx packet of " + packet.size() + " frags. Length " + packetLength);
        try {
            mIncomingPacket.put(message);
        } catch (Exception e) {}
    }

    final private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // compareAndSet makes only the first CONNECTED event start the MTU request and
                // discovery; a repeat is only logged.
                if (mIsConnected.compareAndSet(false, true)) {
                    // Asks for an MTU of 186 on API 33 and later, otherwise 23, the BLE default.
                    int targetMTU = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? 186 : 23;
                    boolean success = gatt.requestMtu(targetMTU);
                    if (!success) {
                        new IOException("request MTU failed");
                    }
                    // Discovery waits 1.6 seconds so that it does not overlap the MTU exchange.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                gatt.discoverServices();
                            } catch (SecurityException se) {}
                        }
                    }, 1600);
                } else {
                    Log.e("LoggerConfig", "Connection event received twice");
                }
            } else {
                // Every non-connected state lands here, including a requested disconnect, and each
                // ends in an ERROR connect result or a reconnect attempt.
                mIsConnected.set(false);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothGatt != null) {
                            try {
                                if (mNonAckPacketCharacteristic != null) {
                                    mBluetoothGatt.setCharacteristicNotification(mNonAckPacketCharacteristic,false);
                                }
                                mBluetoothGatt.close();
                            } catch (SecurityException se) {}
                            // Clearing the GATT and characteristic fields makes later sends fail
                            // in mSendFragments until a new discovery sets them again.
                            mBluetoothGatt = null;
                            mNonAckPacketCharacteristic = null;
                            mNonAckPacketService = null;
                        }
                        // status 133 is the generic GATT error; retry a limited number of times
                        if (status == 133) {
                            mConnectRetries--;
                            // With 3 retries, the first two status-133 disconnects reconnect (3 to
                            // 2, 2 to 1) and the third (1 to 0) reports ERROR.
                            if (mConnectRetries > 0) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mBluetoothGatt = mDevice.connectGatt(mContext, false, mGattCallback);
                                        } catch (SecurityException se) {}
                                    }
                                });
                            } else {
                                sendConnectResult(PluginResult.Status.ERROR);
                            }
                        } else {
                            sendConnectResult(PluginResult.Status.ERROR);
                        }
                    }
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            DhgLoggerPlugin.debugMessage("mtu is " + mtu + " " + status);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Reads the service UUID once here for use in the posted task.
            final UUID ourServiceUUID = mServiceUUID;
            if (status == BluetoothGatt.GATT_SUCCESS && (mServiceUUID != null)) {
                mBluetoothGatt = gatt;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the service, characteristic or descriptor is absent, the
                            // exception is swallowed and no result is sent, leaving the connect
                            // timer armed.
                            mNonAckPacketService = mBluetoothGatt.getService(ourServiceUUID);
                            mNonAckPacketCharacteristic = mNonAckPacketService.getCharacteristic(mCharacteristicUUID);
                            mNonAckPacketCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            mBluetoothGatt.setCharacteristicNotification(mNonAckPacketCharacteristic,true);
                            BluetoothGattDescriptor descriptor = mNonAckPacketCharacteristic.getDescriptor(BleTransport.CLIENT_CHARACTERISTIC_CONFIG_UUID);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // The connect result is reported only when this descriptor write
                            // completes, in onDescriptorWrite.
                            mBluetoothGatt.writeDescriptor(descriptor);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                sendConnectResult(PluginResult.Status.ERROR);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            PluginResult.Status result = PluginResult.Status.ERROR;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                result = PluginResult.Status.OK;
            }
            // This is the normal success path of connect: OK here means notifications are enabled.
            sendConnectResult(result);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Fires for each completed write and runs mSendFragments again for the next queued
            // fragment.
            nextOutgoingFragment();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] c = characteristic.getValue();
            if (mFragmented) {
                if (c == null || c.length < FRAGMENT_HEADER_LENGTH) {
                    return;
                }
                mRxFragments.add(c);
                // Byte 1 carries the last-fragment flag; until it arrives fragments pile up in
                // mRxFragments, and each completed packet gets a fresh list.
                if ((c[FRAGMENT_HEADER_LENGTH-1] & LAST_FRAGMENT_FLAG) == LAST_FRAGMENT_FLAG) {
                    onReceivePacket(mRxFragments);
                    mRxFragments = new ArrayList<byte[]>();
                }
            } else {
                try {
                    mIncomingPacket.put(c);
                } catch (Exception e) {}
            }
        }

    };

    protected void sendConnectResult(PluginResult.Status statusCode) {
        // Any result cancels the pending connect timeout.
        mHandler.removeCallbacks(mDetectConnectFail);
        if (statusCode != PluginResult.Status.OK) {
            DhgLoggerPlugin.debugMessage("Error callback");
        }
        PluginResult result = new PluginResult(statusCode, mLoggerDetails);
        // Only OK keeps the connect context open, so later results such as a disconnect error can
        // still reach it; an error closes it.
        result.setKeepCallback(statusCode == PluginResult.Status.OK);
        mConnectCallbackContext.sendPluginResult(result);
    }
}
