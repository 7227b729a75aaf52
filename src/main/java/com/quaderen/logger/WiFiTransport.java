/*
 * Finds loggers on the local WiFi network by broadcasting UDP probes, and tracks open connections
 * to them by handle. WiFiDiscovery starts two threads in its constructor. One sends probes once a
 * second while scanning is on. The other reads replies: a DHG1 reply starts a follow-up DHG2
 * request to that logger on its own thread, and both the DHG3 answer to it and any DHG5 reply are
 * stored in the static mDiscovered map and put on the result queue. Scanning stops 8000 ms after
 * it starts, or when stopScanning is called, which connect does first. connect looks details up by
 * address, so the logger must already be in mDiscovered; mConnections and mAddressToHandle are
 * updated together whenever a connection is added or removed.
 */
package com.quaderen.logger;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Implements a discovery mechanism that looks for loggers on the local network.
 *
 * Discovery relies on UDP broadcast to the WiFi network's broadcast address.
 */
class WiFiTransport extends DhgTransport
	{
	Context mContext = null;
	Activity mActivity = null;
	EasyServer mServer;



	/**
	 * Open connections keyed by the string form of the handle from DhgLoggerPlugin.getNextHandle;
	 * mAddressToHandle below maps a logger address back to that key, and connect, addConnection,
	 * removeConnection and disconnect update both maps together.
	 */
	HashMap<String, WiFiConnection> mConnections = new HashMap<String, WiFiConnection>();
	HashMap<String, String> mAddressToHandle = new HashMap<String, String>();
	WiFiDiscovery mWiFiDiscovery;
	MdnsDiscovery mMdnsDiscovery;
	CordovaInterface mCordova;
	/**
	 * Creating the WiFiDiscovery here starts its broadcast and receive threads at once, but no
	 * probe is sent until startLoggerDiscovery turns scanning on.
	 */
	WiFiTransport(CordovaInterface cordova, Activity activity, Context context)
		{
		mActivity = activity;
		mContext = context;
		mWiFiDiscovery = new WiFiDiscovery();
		mCordova = cordova;
		}

	@Override
	boolean hasLogger(String address)
		{
		DhgLoggerPlugin.debugMessage("hasLogger");
		// Logger must be discovered
		boolean is = false;
		// Only loggers stored in the static discovery map can match. Entries with no
		// loggerTransport key, such as those the mDNS resolver builds, make get throw, and the
		// empty catch turns that into false.
		JSONObject logger = getDetailsForAddress(address);
		if (logger != null)
			{
			try
				{
				String t = (String)logger.get("loggerTransport");
				is = t.equals("WiFi");
				}
			catch (Exception e) {}
			}

		return is;
		}

	@Override
	boolean hasHandle(String handle)
		{
		return mConnections.containsKey(handle);
		}

	String getHandleForAddress(String address)
		{
		String handle = null;
		if (mAddressToHandle.containsKey(address))
			handle = mAddressToHandle.get(address);

		return handle;
		}

	WiFiConnection getConnectionForHandle(String handle)
		{
		WiFiConnection connection = null;
		if (mConnections.containsKey(handle))
			connection = mConnections.get(handle);

		return connection;
		}

	// Loggers found by discovery, keyed by address
	static Map<String, JSONObject> mDiscovered = Collections.synchronizedMap(new HashMap<String, JSONObject>());

	public static JSONObject getDetailsForAddress(String address)
		{
		JSONObject result = null;

		if (mDiscovered.containsKey(address))
			result = mDiscovered.get(address);

		return result;
		}

	@Override
	void startLoggerDiscovery(BlockingQueue<JSONObject> resultQ, CallbackContext callbackContext)
		{
		// The queue is stored in the inherited mOutputQ as well as passed on, so replies go to the
		// queue from the most recent call.
		mOutputQ = resultQ;
		mWiFiDiscovery.startScanning(mOutputQ);
		}

	@Override
	public void stopLoggerDiscovery()
		{
		mWiFiDiscovery.stopScanning();
		}



	@Override
	public void connect(String address, final CallbackContext callbackContext)
		{
		// Scanning is turned off first, so no more probes go out while the connection is being set
		// up.
		stopLoggerDiscovery();

		Integer handle = DhgLoggerPlugin.getNextHandle();
		// This is the same object held in the discovery map, so the loggerHandle put into it is
		// seen by later getDetailsForAddress calls for this address.
		JSONObject connectionDetails = getDetailsForAddress(address);
		try {connectionDetails.put("loggerHandle", handle);} catch (Exception e) {}
		WiFiConnection connection = new WiFiConnection(mCordova, handle.toString(), connectionDetails, this);
		mConnections.put(handle.toString(), connection);
		mAddressToHandle.put(address, handle.toString());
		connection.connect("", callbackContext);
		}

	@Override
	public void addConnection(JSONObject connectionDetails, Socket socket, final CallbackContext callbackContext)
		{
		// Same bookkeeping as connect, but for a socket that is already open. The address key
		// comes from loggerAddress in the supplied details, and setOpenSocket hands over the
		// socket before connect runs.
		Integer handle = DhgLoggerPlugin.getNextHandle();
		try
			{
			connectionDetails.put("loggerHandle", handle);
			}
		catch (Exception e)
			{
			DhgLoggerPlugin.debugMessage("Cant put");
			}
		WiFiConnection connection = new WiFiConnection(mCordova, handle.toString(), connectionDetails, this);
		mConnections.put(handle.toString(), connection);
		try
			{
			mAddressToHandle.put((String)connectionDetails.get("loggerAddress"), handle.toString());
			}
		catch (JSONException e)
			{
			e.printStackTrace();
			}
		connection.setOpenSocket(socket);
		connection.connect("", callbackContext);
		}

	public void removeConnection(String handle, String address)
	{
		mConnections.remove(handle);
		mAddressToHandle.remove(address);
	}

	@Override
	void sendMessage(String handle, byte[] data, boolean keepCallback, boolean isExtra, boolean startingStream, CallbackContext callbackContext)
		{
		WiFiConnection connection = getConnectionForHandle(handle);
		connection.sendMessage(null, data, keepCallback, isExtra, startingStream, callbackContext);
		}

	@Override
	public void disconnect(String handle, final CallbackContext callbackContext)
		{
		// Remove connection
		WiFiConnection connection = getConnectionForHandle(handle);
		// The handle is removed even when no connection is found for it. The address mapping can
		// only be removed when the connection exists, because the address comes from that
		// connection.
		mConnections.remove(handle);

		if (connection != null)
			{
			mAddressToHandle.remove(connection.getAddress());
			connection.disconnect(null, callbackContext);
			}

		}

	/**
	 * Service discovery over NSD for SERVICE_TYPE. Each matching service is resolved, and its
	 * host, port and name are queued as a viewer entry.
	 */
	class MdnsDiscovery implements NsdManager.DiscoveryListener
		{

		String TAG = "mdnsdiscovery";

		String SERVICE_TYPE = "_dhgviewer._tcp.";

		NsdManager mNsdManager = null;

		BlockingQueue<JSONObject> mResultQ = null;

		boolean mScanning = true;

		MdnsDiscovery(Context context)
			{
			mNsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
			}

		public void startDiscovery(BlockingQueue<JSONObject> resultQ)
			{
			// Stopping first unregisters this listener if an earlier discovery still holds it,
			// because NsdManager rejects a listener that is already in use. The exception raised
			// by stopping an unregistered listener is swallowed.
			stopDiscovery();
			mResultQ = resultQ;
			mScanning = true;

			try
				{
				mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this);
				// The posted stopper ends discovery after 8000 ms. stopDiscovery removes any
				// pending stopper, so each restart gets a fresh timer.
				mHandler.postDelayed(mDiscoveryStopper, 8000);
				}
			catch (Exception e)
				{
				}
			}

		Runnable mDiscoveryStopper = new Runnable()
			{
			public void run()
				{
				stopDiscovery();
				}
			};

		public void stopDiscovery()
			{
			mScanning = false;
			mHandler.removeCallbacks(mDiscoveryStopper);

			try
				{
				mNsdManager.stopServiceDiscovery(this);
				}
			catch (Exception e)
				{
				}
			}

		protected void log(String message)
			{
			DhgLoggerPlugin.debugMessage(message);
			}

		@Override
		public void onDiscoveryStarted(String serviceType)
			{
			log("onDiscoveryStarted");
			}

		@Override
		public void onServiceFound(NsdServiceInfo service)
			{
			// A service was found!  Do something with it.
			log("Service discovery success" + service);
			// Only services whose type matches exactly are resolved, with a new resolve listener
			// for each service.
			if (!service.getServiceType().equals(SERVICE_TYPE))
				{
				// Service type is the string containing the protocol and
				// transport layer for this service.

				log("Unknown Service Type: " + service.getServiceType());
				}
			else
				{
				mNsdManager.resolveService(service, new MdnsResolveListener());
				}
			}

		@Override
		public void onServiceLost(NsdServiceInfo service)
			{
			// When the network service is no longer available.
			log("service lost" + service);
			}

		@Override
		public void onDiscoveryStopped(String serviceType)
			{
			log("Discovery stopped: " + serviceType);
			}

		@Override
		public void onStartDiscoveryFailed(String serviceType, int errorCode)
			{
			log("Discovery failed: Error code:" + errorCode);
			mNsdManager.stopServiceDiscovery(this);
			}

		@Override
		public void onStopDiscoveryFailed(String serviceType, int errorCode)
			{
			log("Discovery failed: Error code:" + errorCode);
			mNsdManager.stopServiceDiscovery(this);
			}

		class MdnsResolveListener implements NsdManager.ResolveListener
			{


			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
				{
				Log.e(TAG, "Resolve failed" + errorCode);
				}

			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo)
				{
				DhgLoggerPlugin.debugMessage("Resolve Succeeded. " + serviceInfo);

				JSONObject logger = new JSONObject();
				try
					{
					// loggerReferredAddress is copied from the resolved host address.
					// loggerTransport is not set for these entries.
					logger.put("loggerAddress", serviceInfo.getHost().getHostAddress());
					logger.put("loggerPort", serviceInfo.getPort());
					logger.put("loggerStatus", "viewer");
					logger.put("loggerReferredAddress", logger.get("loggerAddress"));
					logger.put("loggerName", serviceInfo.getServiceName());
					mResultQ.put(logger);
					}
				catch (Exception e)
					{
					}


				}
			}
		}


	class WiFiDiscovery
		{
		/**
		 * This flag controls both sending probes and accepting replies. It is read by both worker
		 * threads and written by callers and by the posted stopper, while the threads themselves
		 * run for the whole life of this object.
		 */
		boolean mScanning = false;

		int mBroadcastPort = 8888;
		DatagramSocket mBroadcastDatagramSocket = null;
		Thread mLoggerResponseThread = null;
		Thread mLoggerBroadcastThread = null;

		BlockingQueue<JSONObject> mResultQ = null;
		/**
		 * This field hides the outer static mDiscovered inside WiFiDiscovery, which is why the
		 * reply handlers name WiFiTransport.mDiscovered explicitly.
		 */
		HashMap<String, JSONObject> mDiscovered = new HashMap<String, JSONObject>();


		WiFiDiscovery()
			{
			try
				{
				DhgLoggerPlugin.debugMessage("broadcast address" + getBroadcastAddress().toString());

				// A single socket with broadcast enabled both sends the probes and receives the
				// replies, since replies come back to the port the probes were sent from.
				mBroadcastDatagramSocket = new DatagramSocket();
				mBroadcastDatagramSocket.setBroadcast(true);
				mLoggerResponseThread = new Thread(new processLoggerResponses());
				mLoggerBroadcastThread = new Thread(new lookForLoggers());

				// Start the listeners
				mLoggerResponseThread.start();
				mLoggerBroadcastThread.start();
				}
			catch (Exception e1)
				{
				}
			}


		public void startScanning(BlockingQueue<JSONObject> resultQ)
			{
			stopScanning();
			mDiscovered.clear();
			mResultQ = resultQ;
			mScanning = true;
			// Scanning turns itself off 8000 ms after each start; calling startScanning again
			// first cancels any pending stopper.
			mHandler.postDelayed(mScanStopper, 8000);
			}

		public void stopScanning()
			{
			mScanning = false;
			mHandler.removeCallbacks(mScanStopper);
			}

		Runnable mScanStopper = new Runnable()
			{
			public void run()
				{
				mScanning = false;
				}
			};

		private class lookForLoggers implements Runnable
			{
			public void run()
				{
				while(true)
					{
					if (mScanning)
						{
						// While scanning, both probes go to the subnet broadcast address once a
						// second. When scanning is off, the loop still wakes every second to check
						// the flag.
						broadcastToLoggers(mBroadcastDatagramSocket, "DHG0");
						broadcastToLoggers(mBroadcastDatagramSocket, "DHG4");
						}
					SystemClock.sleep(1000);
					}
				}
			}

		private class processLoggerResponses implements Runnable
			{
			public void run()
				{
				byte[] buffer = new byte[1024];
				while (true)
					{
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try
						{
						// The 1000 ms timeout makes receive return regularly. The
						// SocketTimeoutException it throws is an IOException and is swallowed, so
						// the loop simply tries again. Replies that arrive while scanning is off
						// are read and dropped.
						mBroadcastDatagramSocket.setSoTimeout(1000);
						mBroadcastDatagramSocket.receive(packet);
						if (packet.getLength() > 0 && mScanning)
							{
							// The String copies the bytes out of the shared buffer before the next
							// receive reuses it.
							String dataString = new String(buffer, 0, packet.getLength());
							processLoggerResponse(dataString);
							}
						}
					catch (IOException e)
						{
						}

					}

				}

			public void processLoggerResponse(final String key)
				{
				JSONObject logger = new JSONObject();

				if (key.startsWith("DHG1"))
					{
					// The character right after the four-character prefix is the field separator.
					// For example, DHG1, a, addr and name joined by that separator split into four
					// parts, with the address at index 2 and the name at index 3. String.split
					// treats the separator as a regular expression.
					final String[] parameters = key.split(key.substring(4,5));

					if (parameters.length > 3)
						{
						try
							{
							logger.put("loggerName", parameters[3]);
							logger.put("loggerAddress", parameters[2]);
							logger.put("loggerTransport", "WiFi");
                            logger.put("loggerPresent", "true");
							// The constructor starts its own thread, so this entry is neither
							// stored nor queued until a DHG3 reply arrives.
							new getLoggerConnectionInfo(logger);
							}
						catch (Exception e)
							{
							}
						}
					}
				else if (key.startsWith("DHG5"))
					{
					/*
					DHG5 packet format is "DHG5\0LOGGER-NAME\0XXX.XXX.XXX.XXX\0PORT"
					*/
					final String[] parameters = key.split(key.substring(4,5));
					if (parameters.length > 3)
						{
						String loggerName = parameters[1];
						String remoteAddress = parameters[2];
						String loggerPort = parameters[3];
						try
							{
							logger.put("loggerReferredAddress", remoteAddress);
							logger.put("loggerAddress", remoteAddress);
							logger.put("loggerPort", loggerPort);
							logger.put("loggerStatus", "viewer");
							logger.put("loggerTransport", "WiFi");
                            logger.put("loggerPresent", "true");
							logger.put("loggerProtocol", "viewer");
							logger.put("loggerName", loggerName);
							// The entry is stored under the address from the packet, so connect
							// can find it later by that address.
							WiFiTransport.mDiscovered.put(remoteAddress, logger);
							mResultQ.put(logger);
							}
						catch (Exception e)
							{
							}
						}
				}
			}

			/*
			Asks a discovered logger for its connection details with a DHG2 packet
			and records the DHG3 reply.
			*/
			private class getLoggerConnectionInfo implements Runnable
				{
				JSONObject mLoggerDetails;
				DatagramSocket mSocket = null;

				getLoggerConnectionInfo(JSONObject loggerDetails)
					{
					mLoggerDetails = loggerDetails;
					// Starting the thread in the constructor lets the caller create the object and
					// move on; run then fills in mLoggerDetails in place.
					new Thread(this).start();
					}

				@Override
				public void run()
					{
					byte[] response = new byte[1024];
					try
                        {
                        mSocket = new DatagramSocket();
                        InetAddress address = InetAddress.getByName(mLoggerDetails.getString("loggerAddress"));
						mSocket.setBroadcast(false);
                        byte[] messageBytes = "DHG2".getBytes("UTF-8");
                        String message = null;
                        // Up to three DHG2 requests, each waiting a second; the loop stops at the
                        // first reply of any kind, whether or not it is DHG3.
                        for (int n=0; n< 3 && message == null; n++)
                        	{
                            DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length, address, mBroadcastPort);
                            mSocket.send(packet);

                            DatagramPacket responsePacket = new DatagramPacket(response, response.length);
                            mSocket.setSoTimeout(1000);
                            try
                                {
                                mSocket.receive(responsePacket);
                                }
                            catch (SocketTimeoutException timeout)
                                {
                                continue;
                                }
                            message = new String(response, 0, responsePacket.getLength());
                            if( message.startsWith("DHG3"))
								{
								// The DHG3 reply uses a NUL separator. Index 1 becomes
								// loggerReferredAddress and index 2 becomes loggerPort. Index 3 is
								// the status: a value beginning with "1" maps to controller, and
								// anything else maps to viewer.
								String parts[] = message.split("\0");
								mLoggerDetails.put("loggerPort", parts[2]);
								String status = parts[3];

								if (status.startsWith("1"))
									status = "controller";
								else
									status = "viewer";

								mLoggerDetails.put("loggerStatus", status);

								mLoggerDetails.put("loggerReferredAddress", parts[1]);

								mLoggerDetails.put("loggerProtocol", "gp");

								// Complete!
								WiFiTransport.mDiscovered.put(mLoggerDetails.getString("loggerAddress"), mLoggerDetails);

								mResultQ.put(mLoggerDetails);
								}
                        	}

						// The request socket is closed on both the success and the exception path.
						// If the reply is not DHG3, or all three waits time out, nothing is stored
						// or queued.
						mSocket.close();
                        }
                    catch (Exception e)
                        {
                        if (mSocket != null)
                            mSocket.close();
                        }
					}
				}
			}

		InetAddress getBroadcastAddress() throws UnknownHostException
			{
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++)
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			return InetAddress.getByAddress(quads);
			}

		protected boolean broadcastToLoggers(DatagramSocket socket, String data)
			{
			// Returns false when there is no socket or when the address lookup or send throws, and
			// true once send returns. The broadcast address is worked out again for every send, so
			// it follows the current network.
			boolean result = socket != null;
			if (result)
				{
				try
					{
					byte[] messageBytes = data.getBytes("UTF-8");
					InetAddress loggerAddress = getBroadcastAddress();
					DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length, loggerAddress, mBroadcastPort);
					socket.send(packet);
					}
				catch (Exception e)
					{
					return false;
					}
				}
			return result;
			}
		}

	}
