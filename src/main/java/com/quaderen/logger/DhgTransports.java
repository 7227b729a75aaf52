/*
 * Dispatcher that sends each request to every registered transport, keeping the list static so the
 * plugin's registrations are seen by any instance. Discovery starts a collector thread that moves
 * results from the shared queue to JavaScript and into the WiFi transport's discovered map, then
 * asks each transport to scan. Connect is routed by address, while disconnect and send are routed
 * by handle, each to every transport that claims it.
 */
package com.quaderen.logger;

import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

class DhgTransports extends DhgTransport {
    static ArrayList<DhgTransport> mTransports = new ArrayList<>();

    /**
     * Collector thread of the latest discovery; each start replaces it and stopLoggerDiscovery
     * interrupts it.
     */
    Thread mCollectScanData = null;
    CallbackContext mDiscoveryCallback = null;

    static void Register(DhgTransport transport) {
        mTransports.add(transport);
    }

    @Override
    void startLoggerDiscovery(BlockingQueue<JSONObject> outputQ, CallbackContext callbackContext) {
        final BlockingQueue<JSONObject> resultQ = outputQ;
        final CallbackContext allDiscoverCallback = callbackContext;
        // Loops until any exception, including the InterruptedException that take throws on
        // interrupt, or a result without loggerAddress.
        Runnable gatherResults = new Runnable() {
            public void run() {
                boolean running = true;
                while (running) {
                    try {
                        JSONObject json = resultQ.take();
                        WiFiTransport.mDiscovered.put(json.getString("loggerAddress"), json);

                        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                        result.setKeepCallback(true);
                        allDiscoverCallback.sendPluginResult(result);

                    } catch (Exception e) {
                        running = false;
                    }
                }
            }
        };
        mCollectScanData = new Thread(gatherResults);
        mCollectScanData.start();

        for (DhgTransport transport : mTransports) {
            transport.startLoggerDiscovery(resultQ, callbackContext);
        }
    }

    @Override
    public void stopLoggerDiscovery() {
        for (DhgTransport transport : mTransports) {
            transport.stopLoggerDiscovery();
        }
        mCollectScanData.interrupt();
    }

    @Override
    public void connect(String loggerAddress, CallbackContext callbackContext) {
       // Every matching transport is asked, so an address known to two transports is connected on
       // both.
       for(DhgTransport transport : mTransports) {
            if (transport.hasLogger(loggerAddress)) {
                transport.connect(loggerAddress,callbackContext);
            }
        }
    }

    @Override
    public void addConnection(JSONObject logger, Socket s, CallbackContext callbackContext) {
        try {
            String loggerAddress = (String) logger.get("loggerAddress");
            for(DhgTransport transport : mTransports) {
                if (transport.hasLogger(loggerAddress)) {
                    transport.addConnection(logger, s, callbackContext);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void disconnect(String loggerAddress, CallbackContext callbackContext) {
        for(DhgTransport transport : mTransports) {
            if (transport.hasHandle(loggerAddress)) {
                transport.disconnect(loggerAddress,callbackContext);
            }
        }
        // Answered once the transports have asked for the disconnect, whether or not any matched.
        // The link's end itself reaches the connect callback.
        callbackContext.success();
    }

    @Override
    public void sendMessage(String address, byte[] dataToSend, boolean keepCallback, boolean isExtra, boolean startingStream, CallbackContext callbackContext) {
        for(DhgTransport transport : mTransports) {
            if (transport.hasHandle(address)) {
                transport.sendMessage(address, dataToSend, keepCallback, isExtra, startingStream, callbackContext);
            }
        }

        // Without keepCallback the caller's callback is closed here with an empty OK result, after
        // every matching transport has been asked to send.
        if (!keepCallback) {
            DhgLoggerPlugin.doByteCallback(callbackContext, PluginResult.Status.OK,false, new byte[0]  );
        }
    }
}
