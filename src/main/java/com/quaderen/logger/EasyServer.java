/*
 * Makes this device reachable as a viewer by loggers on the local network. Construction starts two
 * threads. One accepts TCP clients on PORT and passes each to DhgLoggerPlugin.mTransports,
 * described by a JSON details object and paired with the callback stored by startAdvertising. The
 * other answers UDP "DHG4" discovery datagrams on port 8888 with this device's name, IPv4 address
 * and PORT. startAdvertising and stopAdvertising only switch those UDP replies on and off, by
 * setting or clearing the name the UDP thread reads; the TCP thread accepts clients either way.
 * MdnsServiceManager offers the same port as a DNS-SD service when its register method is called.
 */
package com.quaderen.logger;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

class EasyServer implements Runnable
{

    MdnsServiceManager mMdns = null;
    UdpListener mUdp = null;
    Thread mThread = null;
    /**
     * Set by startAdvertising and passed along with every client the accept loop hands on; it is
     * null until then and is not cleared by stopAdvertising.
     */
    CallbackContext mCallbackContext = null;
    static public final int PORT = 9000;
    /**
     * UdpListener has no context of its own and reads this one when it builds a reply.
     */
    Context mContext = null;
    protected ServerSocket mServerSocket = null;
    protected Thread mServerThread = null;

    /**
     * Registers and unregisters one DNS-SD service and receives NsdManager's results for it; only
     * a successful registration is reported, and the failure callbacks do nothing.
     */
    class MdnsServiceManager implements NsdManager.RegistrationListener
    {

        NsdManager mNsdManager;
        Context mContext;

        MdnsServiceManager(Context context)
        {
            mContext = context;
            mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }

        public void registerService(String name)
        {

            NsdServiceInfo serviceInfo = new NsdServiceInfo();
            serviceInfo.setServiceName(name);
            serviceInfo.setServiceType("_dhgviewer._tcp.");
            serviceInfo.setPort(PORT);

            // This object is the registration listener, so unregisterService must be passed the
            // same object, and NsdManager rejects a second registration while the listener is
            // still in use.
            mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, this);
        }

        public void unRegisterService()
        {
            mNsdManager.unregisterService(this);
        }

        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo)
        {
            DhgLoggerPlugin.debugMessage("registered" + serviceInfo.getServiceName());
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode)
        {
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo)
        {
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode)
        {
        }

    }

    /**
     * Background loop that answers discovery datagrams; its thread starts in the constructor, and
     * it replies only while mAdvertisingName is non-null.
     */
    class UdpListener implements Runnable
    {

        DatagramSocket mSocket = null;
        Thread mThread = null;
        /**
         * Written by startAdvertising on the caller's thread and read by the receive loop; null
         * disables replies.
         */
        String mAdvertisingName = null;
        CallbackContext mCallbackContext = null;

        public UdpListener()
        {
            mThread = new Thread(this);
            mThread.start();
        }

        /**
         * Passing null for name, as stopAdvertising does, stops replies without stopping the
         * thread.
         */
        public void startAdvertising(String name, CallbackContext callbackContext)
        {
            mAdvertisingName = name;
            mCallbackContext = callbackContext;
        }

        @Override
        public void run()
        {
            // Datagrams longer than 1024 bytes are truncated to this buffer.
            byte[] receive = new byte[1024];

            while ( true )
            {
                DatagramPacket rpacket = new DatagramPacket(receive, receive.length);
                try
                {
                    // The socket is bound lazily inside the loop, so a failed bind is caught below
                    // and retried on the next pass instead of ending the thread.
                    if (mSocket == null)
                    {
                        mSocket = new DatagramSocket(8888);
                        // With a 1 s timeout, receive throws SocketTimeoutException, an
                        // IOException, when nothing arrives, and the empty catch simply loops
                        // again.
                        mSocket.setSoTimeout(1000);
                    }
                    mSocket.receive(rpacket);
                    if (rpacket.getLength() > 0 && mAdvertisingName != null)
                    {
                        String received = new String(receive, 0, rpacket.getLength());
                        // Fields are NUL-separated; a datagram counts as a request only when its
                        // first field is exactly "DHG4".
                        String[] parts = received.split("\0");
                        if (parts.length > 0 && parts[0].equals("DHG4"))
                        {
                            String from = rpacket.getAddress().getHostAddress();

                            WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                            DhcpInfo d = wm.getDhcpInfo();
                            // DhcpInfo.ipAddress holds the IPv4 address with its first octet in
                            // the low byte, so shifting by 0, 8, 16 and 24 yields the octets in
                            // order; for example 0x0201A8C0 becomes 192.168.1.2.
                            byte[] quads = new byte[4];
                            for (int k = 0; k < 4; k++)
                                quads[k] = (byte) ((d.ipAddress >> k * 8) & 0xFF);

                            InetAddress localAddress = InetAddress.getByAddress(quads);

                            String response = "DHG5\0" + mAdvertisingName + "\0" + localAddress.toString().replace("/", "") + "\0" + PORT + "\0";
                            byte[] sendData = response.getBytes("UTF-8");
                            // The reply goes back to the sender's own address and port, taken from
                            // the request.
                            DatagramPacket spacket = new DatagramPacket(sendData, sendData.length, rpacket.getSocketAddress());

                            mSocket.send(spacket);
                            Log.e("UDP", "Got UDB broadcast from " + from + ", message: " + received);

                        }
                    }
                }
                catch (IOException e)
                {

                }
            }
        }


    }

    /**
     * The accept thread starts before the helpers and mContext are assigned; its run method uses
     * none of them.
     */
    public EasyServer(Context context)
    {
        mServerThread = new Thread(this);
        mServerThread.start();
        mMdns = new MdnsServiceManager(context);
        // The UDP thread reads mContext only when building a reply, which needs a name set by
        // startAdvertising, so it does not depend on the assignment below at startup.
        mUdp = new UdpListener();
        mContext = context;
    }

    /**
     * Stores the callback for future TCP clients, enables UDP replies under name, then answers
     * callbackContext at once with an empty JSON object.
     */
    public void startAdvertising(String name, CallbackContext callbackContext)
    {
        mCallbackContext = callbackContext;
        mUdp.startAdvertising(name, callbackContext);
        JSONObject json = new JSONObject();
        DhgLoggerPlugin.doJsonCallback(callbackContext, PluginResult.Status.OK, true, json);
    }


    /**
     * Only UDP replies stop; the TCP accept loop keeps running and keeps giving new clients the
     * callback stored earlier.
     */
    public void stopAdvertising(CallbackContext callbackContext)
    {
        mUdp.startAdvertising(null, null);
        JSONObject json = new JSONObject();
        DhgLoggerPlugin.doJsonCallback(callbackContext, PluginResult.Status.OK, false, json);
    }

    public void run()
    {
        try
        {
            // If binding PORT fails, the outer catch ends this thread, and there is no TCP server
            // for the life of this object.
            mServerSocket = new ServerSocket(PORT);

            while ( true )
            {
                // listen for incoming clients
                try
                {
                    // accept blocks until a client connects; a failure for one client is logged
                    // and the loop goes back to waiting for the next.
                    Socket client = mServerSocket.accept();
                    JSONObject details = new JSONObject();

                    String address = client.getInetAddress().getHostAddress();
                    details.put("loggerAddress", address);
                    // getHostName may perform a reverse DNS lookup on this thread, which delays
                    // the next accept.
                    details.put("loggerName", client.getInetAddress().getHostName());
                    // The port is stored as a string, the form WiFiConnection.connect reads with
                    // getString and Integer.parseInt.
                    details.put("loggerPort", "" +
                            PORT);
                    // WiFiConnection reads these "viewer" values as follows: the status makes
                    // mIsController false, and the protocol keeps its connect callback after the
                    // link drops.
                    details.put("loggerProtocol", "viewer");
                    details.put("loggerTransport", "WiFi");
                    details.put("loggerStatus", "viewer");

                    WiFiTransport.mDiscovered.put(address, details);

                    DhgLoggerPlugin.mTransports.addConnection(details, client, mCallbackContext);

                }
                catch (Exception e)
                {
                    DhgLoggerPlugin.debugMessage("accept failed");
                }


            }
        }
        catch (Exception e)
        {
            DhgLoggerPlugin.debugMessage("serversocket exception");
        }

    }

}
