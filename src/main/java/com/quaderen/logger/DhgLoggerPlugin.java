/*
 * Cordova plugin that maps JavaScript actions onto the transport dispatcher, the advertising
 * server and the internal sensor source. Initialisation registers the BLE and WiFi transports,
 * fixes the WebView text zoom and the status bar, and starts a chain of permission requests.
 * Discovery results from every transport meet in one bounded queue, which the dispatcher's
 * collector thread forwards to JavaScript. Connections are then addressed by numeric handles drawn
 * from one shared counter.
 */
package com.quaderen.logger;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DhgLoggerPlugin extends CordovaPlugin {
    public static String TAG = "DhgLogger";

    public static Boolean mPrintMessages = true;
    /**
     * Pre-incremented by getNextHandle, so the first handle is 1; shared by all transports.
     */
    public static int mNextHandle = 0;

    static DhgTransports mTransports;
    static EasyServer mServer;
    static InternalSensors mInternals;

    /**
     * Capacity 10: scanners block in put once ten results are waiting to be forwarded.
     */
    BlockingQueue<JSONObject> mScanResultsQ =new ArrayBlockingQueue<JSONObject>(10);

    CallbackContext         mGetLoggerListCallback=null;

    String mConnectedLogger=null;
    Method[] mMethods;

    boolean mStreaming = false;

    /**
     * Output is gated by mPrintMessages, which starts true.
     */
    public static void debugMessage(String message) {
        if (mPrintMessages) {
            Log.d(TAG, message);
        }
    }

    public static int getNextHandle() {
        return ++mNextHandle;
    }

    /**
     * Keep-callback lets one JavaScript callback receive several results, as discovery and
     * streaming need.
     */
    public static void doByteCallback(CallbackContext callbackContext, PluginResult.Status status, boolean keepCallback, byte[] args) {
        PluginResult result = new PluginResult(status, args);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    public static void doJsonCallback(CallbackContext callbackContext, PluginResult.Status status, boolean keepCallback, JSONObject args) {
        PluginResult result = new PluginResult(status, args);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }


    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        mMethods = this.getClass().getMethods();

        mTransports = new DhgTransports();

        // WebView settings are changed on the UI thread, which the WebView requires.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                WebView childView = (WebView) webView.getView();
                WebSettings webSettings = childView.getSettings();
                webSettings.setTextZoom(100);
            }
        });
        Context context = webView.getContext();

        mServer = new EasyServer(context);
        mInternals = new InternalSensors(context);

        // Registration order is the order in which the dispatcher consults the transports.
        DhgTransports.Register(new BleTransport(cordova, cordova.getActivity(), context));
        DhgTransports.Register(new WiFiTransport(cordova, cordova.getActivity(), context));

        // The remaining permissions are requested one after another from onRequestPermissionResult
        cordova.requestPermission( this, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                        Window window = cordova.getActivity().getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.setStatusBarColor(Color.BLACK);
            }
        });
    }

    /**
     * Every action is tested in turn with independent ifs, and true is returned for any action,
     * known or not, so an unknown action leaves its callback unanswered.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("getLoggerListM") == true) {
            mInternals.startDiscovery(mScanResultsQ);
            mTransports.startLoggerDiscovery(mScanResultsQ, callbackContext);
        }

        // Stopping discovery first ends the scans and interrupts the collector thread before the
        // link is made.
        if (action.equals("connectM") == true) {
            String loggerAddress = args.getString(0);

            mTransports.stopLoggerDiscovery();
            mTransports.connect(loggerAddress, callbackContext);
        }

        // Argument 0 is matched against connection handles by the dispatcher.
        if (action.equals("disconnectM") == true) {
            String loggerAddress = args.getString(0);

            debugMessage("disconnectM");
            mTransports.disconnect(loggerAddress, callbackContext);
            mConnectedLogger = null;
        }

        // Argument 0 is the connection handle and argument 1 the Base64 payload; keepCallback is
        // true for any argument 2 that starts with "true". The three send actions differ only in
        // isExtra and startingStream: false and false here, false and true to start a stream, true
        // and true for an extra message.
        if (action.equals("sendMessageM") == true) {
            String address = args.getString(0);
            Integer timeout = Integer.valueOf(args.getInt(0));
            String dataToSend64 = args.getString(1);
            String keepCallbackString = args.getString(2);
            Boolean keepCallback = (keepCallbackString.startsWith("true"));
            byte[] dataToSend = getPropertyBytes(dataToSend64);
            mTransports.sendMessage(address, dataToSend, keepCallback, false, false, callbackContext);
        }

        if (action.equals("sendMessageToStartStream") == true) {
            String address = args.getString(0);
            String dataToSend64 = args.getString(1);
            String keepCallbackString = args.getString(2);
            Boolean keepCallback = (keepCallbackString.startsWith("true"));
            byte[] dataToSend = getPropertyBytes(dataToSend64);
            mTransports.sendMessage(address, dataToSend, keepCallback, false, true, callbackContext);
        }

        if (action.equals("sendExtraMessage") == true) {
            String address = args.getString(0);
            String dataToSend64 = args.getString(1);
            String keepCallbackString = args.getString(2);
            Boolean keepCallback = (keepCallbackString.startsWith("true"));
            byte[] dataToSend = getPropertyBytes(dataToSend64);
            mTransports.sendMessage(address, dataToSend, keepCallback, true, true, callbackContext);
        }

        if (action.equals("startAdvertise") == true) {
            String logger = args.getString(0);
            mServer.startAdvertising(logger, callbackContext);
        }

        // Stopping the server is handled as stopping advertising.
        if ((action.equals("stopAdvertise") == true) || (action.equals("stopServer") == true)) {
            mServer.stopAdvertising(callbackContext);
        }

        if (action.equals("getInternalSensors") == true) {
            mInternals.getSensorList(callbackContext);
        }

        if (action.equals("getInternalSets") == true) {
            mInternals.getSets(callbackContext);
        }

        if (action.equals("startStreamInternal") == true) {
            JSONArray internalSensors = args.getJSONArray(0);
            int interval = args.getInt(1);
            mInternals.startStream(internalSensors, interval, callbackContext);
        }

        if (action.equals("stopStreamInternal") == true) {
            mInternals.stopStream(callbackContext);
        }

        if (action.equals("registerProtocol") == true) {
            debugMessage("registerProtocol ");
            String transport = args.getString(0);
            JSONObject protocol = args.getJSONObject(1);
            String protocolName = args.getString(2);

            // Protocols for any transport other than BLE are dropped without a reply.
            if (transport.equals("BLE") == true) {
                BleTransport.registerProtocol(protocolName, protocol);
            }
        }

        if (action.equals("setKeepAwake") == true) {
            // Window flags must change on the UI thread, so the change is posted there.
            Boolean keepAwake = args.getBoolean(0);

            try {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (keepAwake) {
                            cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Chains the permission requests: the answer to request n asks for entry n-1 of thePermissions
     * with code n+1. Request 1, for storage, leads to location with code 2, then the two newer
     * Bluetooth permissions and the two older ones. The answer to code 6 ends the chain. Grant
     * results are not read, so a refusal does not stop the chain.
     */
    @Override
    public void onRequestPermissionResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) throws JSONException {
        debugMessage("onRequestPermissionResult " + requestCode);
        String thePermissions[] = { Manifest.permission.ACCESS_FINE_LOCATION,
                                    "android.permission.BLUETOOTH_SCAN",
                                    "android.permission.BLUETOOTH_CONNECT",
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.BLUETOOTH_ADMIN};

        if ((requestCode > 0) && (requestCode <= 5))
        {
            String permName = thePermissions[requestCode-1];
            debugMessage("requesting " + permName);
            cordova.requestPermission( this, requestCode+1,permName);
        }
    }

    /**
     * Decodes Base64 without line wrapping and returns null for a null argument or an empty
     * result.
     */
    private byte[] getPropertyBytes(String arg) {
        if(arg == null) {
            return null;
        }

        byte[] result = Base64.decode(arg, Base64.NO_WRAP);
        if (result == null) {
            return null;
        }

        if (result.length == 0) {
            return null;
        }

        return result;
    }

    /**
     * Only stores the callback; no result is sent here.
     */
    public boolean getLoggerList(CordovaArgs args, CallbackContext callbackContext) {
        mGetLoggerListCallback = callbackContext;

        return true;
    }
}
