/*
 * Base transport whose methods do nothing and whose lookups report no logger and no handle, so a
 * subclass takes part in routing only through what it overrides.
 */
package com.quaderen.logger;

import android.os.Handler;
import android.os.Looper;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

class DhgTransport {
    void addConnection(JSONObject logger, Socket s, CallbackContext callbackContext) {

    }
    void startLoggerDiscovery(BlockingQueue<JSONObject> outputQ, CallbackContext callbackContext) {

    }

    void stopLoggerDiscovery() {

    }

    void connect(String connectTo, CallbackContext callbackContext) {
    }

    void disconnect(String loggerAddress, CallbackContext callbackContext) {

    }

    void sendMessage(String address, byte[] dataToSend, boolean keepCallback, boolean isExtra, boolean startingStream, CallbackContext callbackContext) {

    }

    boolean hasLogger(String address) {
        return false;
    }

    boolean hasHandle(String handle) { return false; }
    BlockingQueue<JSONObject> mOutputQ = null;

    /**
     * Created on the main looper at construction; a subclass that declares its own mHandler hides
     * this one.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
}
