/*
 * Carries one TCP link to a logger, framed as an 8-byte length header followed by that many data
 * bytes. connect opens the socket, or uses one handed over through setOpenSocket, with a 500 ms
 * read timeout and reports the logger details as connected. sendMessage chooses which callback
 * receives replies, starts run on the Cordova thread pool the first time, and writes the framed
 * message. run pulls packets through PacketAssembler and forwards them until the stream ends. It
 * then closes the link, removes it from the WiFiTransport and reports the logger as disconnected.
 * disconnect ends it by clearing mRunning and closing the input stream.
 */
package com.quaderen.logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

//=========================================================================================
//=========================================================================================
class WiFiConnection extends DhgTransport implements Runnable
{
    Socket mLoggerSocket = null;
    InputStream mInputStream = null;
    OutputStream mOutputStream = null;
    CallbackContext mConnectCallbackContext = null;
    /**
     * Receives incoming packets; it is kept across packets only while mStreaming is true and is
     * otherwise cleared after the first reply.
     */
    CallbackContext mSendCallbackContext = null;
    protected BlockingQueue<byte[]> mRxPacketQ = null;
    Thread mRunner = null;
    /**
     * Guards against starting run twice, and once disconnect clears it, tells the next read
     * timeout to end reading.
     */
    boolean mRunning = false;
    boolean mStreaming = false;
    String mLoggerAddress = null;
    String mHandle;
    boolean mIsController;
    JSONObject mLoggerDetails;
    WiFiTransport mWiFiTransport;
    CordovaInterface mCordova;
    /**
     * Upper bound for one read, so a large packet is gathered over several reads.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Set the first 8 bytes of packet to packetDataLength, in little-endian format corresponding to getPacketDataLength.
     */
    public static void setPacketDataLength(byte[] packet, boolean littleEndianFormat)
    {
        // Little-endian mode stores the data length, packet.length minus the 8 header bytes,
        // lowest byte first, so a 300-byte packet gets 292 as bytes 0x24 0x01 and six zeros.
        // Big-endian mode stores the full length with its low byte at index 7, and
        // getPacketDataLength takes the 8 off when reading.
        long packetDataLength = packet.length;
        packetDataLength = Math.max(packetDataLength - (littleEndianFormat ? 8 : 0), 0);
        for (int i = 0; i < 8; ++i)
        {
            int k = littleEndianFormat ? i : (7 - i);

            // set i'th byte
            packet[k] = (byte) (packetDataLength % 256);
            // generate the next byte (shift all byte to the right)
            packetDataLength = packetDataLength >> 8;
        }
    }

    /**
     * Get the first 8 bytes of `packet` as a number assuming it's in little-endian format.
     */
    public long getPacketDataLength(byte[] packet, boolean littleEndianFormat)
    {
        int i;
        // compute the number of bytes of newly received packets
        long packetDataLength = 0;
        for (i = 0; i < 8; ++i)
        {
            // Little-endian reads byte 7 first, so byte 0 ends up least significant: 0x24 0x01
            // followed by zeros gives 292. A set top bit in the most significant byte overflows to
            // a negative long.
            int k = littleEndianFormat ? (7 - i) : i;
            // keep adding value of each byte (shift n bit to the left)
            packetDataLength = packetDataLength * 256 + (packet[k] & 0xFF);
        }
        // Big-endian headers carry the total length including the header, so 8 is removed; values
        // of 8 or less are returned unchanged.
        if (!littleEndianFormat && packetDataLength > 8)
            packetDataLength = packetDataLength - 8;
        return packetDataLength;
    }


    /**
     * Turns the input stream into whole packets by gathering partial reads; it keeps its own
     * reference to the stream, so clearing mInputStream does not affect it.
     */
    class PacketAssembler
    {
        InputStream mInputStream;
        byte[] mPendingBytes = new byte[0];
        /**
         * Once set, no further reads are attempted, and every later request returns an empty
         * array.
         */
        boolean mClosed = false;
        int mPacketCount = 0;

        PacketAssembler(InputStream stream)
        {
            mInputStream = stream;
        }

        /**
         * Reads until nReadTotal bytes are gathered or the stream closes, then returns the bytes
         * and resets the buffer. A close on a read that returns no bytes discards what was
         * gathered and returns an empty array. Bytes read together with an interrupt are kept, so
         * that result can be short.
         */
        public byte[] getBytes(long nReadTotal)
        {
            int nRead;
            long nRequested = nReadTotal;

            if (mPendingBytes != null)
                nReadTotal -= mPendingBytes.length;

            while (nReadTotal > 0 && !mClosed)
            {
                nRead = 0;
                byte[] readBytes;
                byte[] readBufferActual;

                // A chunk never exceeds what is still needed, so the bytes of the following packet
                // stay in the stream.
                readBytes = new byte[(int) Math.min(nReadTotal, READ_CHUNK_SIZE)];
                try
                {
                    // read a chunk into readBytes but not more than remainingDataLength bytes as, any
                    // additional bytes would belong to the next command
                    nRead = mInputStream.read(readBytes, 0, readBytes.length);
                    // An interrupt on the reader thread is treated like end of stream, even when
                    // bytes were read.
                    boolean interrupted = Thread.currentThread().isInterrupted();
                    mClosed = ((nRead == -1) || interrupted);
                    DhgLoggerPlugin.debugMessage("Read " + nRead + " interrupted " + interrupted);
                }
                catch (SocketTimeoutException e)
                {
                    // continue, unless disconnect has been called
                    if (mRunning == false)
                        mClosed = true;
                }
                catch (InterruptedIOException eio)
                {
                    DhgLoggerPlugin.debugMessage("Interrupted  exception");
                    mClosed = true;
                }
                catch (IOException eio)
                {
                    DhgLoggerPlugin.debugMessage("Read  exception");
                    mClosed = true;
                }

                if (mClosed)
                    DhgLoggerPlugin.debugMessage(" *** Closed");

                // After a timeout nRead stays 0, so neither branch runs and the loop reads again.
                if (nRead > 0)
                {
                    readBufferActual = new byte[mPendingBytes.length + nRead];

                    if (mPendingBytes.length > 0)
                        DhgLoggerPlugin.debugMessage("Stitching ..");

                    System.arraycopy(mPendingBytes, 0, readBufferActual, 0, mPendingBytes.length);
                    System.arraycopy(readBytes, 0, readBufferActual, mPendingBytes.length, nRead);

                    mPendingBytes = readBufferActual;

                    nReadTotal -= nRead;
                }
                else if (nRead == -1 || mClosed)
                {
                    mPendingBytes = new byte[0];
                    nReadTotal = 0;
                }
            }

            byte[] nextPacket = mPendingBytes;
            mPendingBytes = new byte[0];
            ++mPacketCount;
            // A short result is only logged; callers can tell it by its length.
            if (nextPacket.length != nRequested)
                DhgLoggerPlugin.debugMessage("Not enough");
            DhgLoggerPlugin.debugMessage("Packet " + mPacketCount + " length " + nextPacket.length + " requested " + nRequested);
            return nextPacket;

        }


        public byte[] getPacket()
        {
            // A missing or short header returns null, which ends run's loop.
            byte[] headerBytes = getBytes(8);
            if (headerBytes.length == 8)
            {
                long packetDataLength = getPacketDataLength(headerBytes, true);
                // A zero length, or a negative one from an overflowing header, also returns null
                // and so ends reading. A body cut short by a close comes back empty; run still
                // forwards it once, and the next header read then returns null.
                if (packetDataLength > 0 && packetDataLength <= Integer.MAX_VALUE)
                {
                    return getBytes(packetDataLength);
                }
            }
            return null;
        }

    }

    WiFiConnection(CordovaInterface cordova, String handle, JSONObject loggerDetails, WiFiTransport transport)
    {
        mHandle = handle;
        mLoggerDetails = loggerDetails;
        mWiFiTransport = transport;
        mCordova = cordova;
        try
        {
            mLoggerAddress = loggerDetails.getString("loggerAddress");
            String status = loggerDetails.getString("loggerStatus");
            // A "viewer" status, as EasyServer sets for accepted clients, is not a controller. A
            // missing address or status makes the connection a controller, and if the address was
            // the missing key, mLoggerAddress stays null.
            mIsController = status.startsWith("controller");
        }
        catch (Exception ex)
        {
            mIsController = true;
        }

    }

    /**
     * Returns null when the details have no loggerAddress.
     */
    public String getAddress()
    {
        String address = null;
        try
        {
            address = mLoggerDetails.getString("loggerAddress");
        }
        catch (Exception ex)
        {

        }
        return address;
    }


    @Override
    public void run()
    {
        DhgLoggerPlugin.debugMessage("starting message reader");

        PacketAssembler packetAssembler = new PacketAssembler(mInputStream);
        byte[] packetBytes;

        // Runs on a pool thread until getPacket returns null; packets that arrive while no send
        // callback is set are dropped.
        while ((packetBytes = packetAssembler.getPacket()) != null)
        {
            if (mSendCallbackContext != null)
            {
                DhgLoggerPlugin.debugMessage("DhgLoggerPlugin Got a packet");
                // The body is delivered after 8 zero bytes, so the header space holds no length.
                byte[] packet = new byte[packetBytes.length + 8];
                System.arraycopy(packetBytes, 0, packet, 8, packetBytes.length);
                DhgLoggerPlugin.doByteCallback(mSendCallbackContext, PluginResult.Status.OK, mStreaming, packet);
                // Outside streaming, one packet answers one request and the callback is then
                // released.
                if (mStreaming == false)
                    mSendCallbackContext = null;
            }
        }

        DhgLoggerPlugin.debugMessage("connect: STOP receiving");

        try
        {
            if (mInputStream != null)
                mInputStream.close();
            if (mOutputStream != null)
                mOutputStream.close();

            mInputStream = null;
            mOutputStream = null;
            // Both streams are closed and their fields cleared before the socket closes, so a
            // later sendMessage write fails and reports an error.
            mLoggerSocket.close();
            // The connection is removed from the transport before the disconnect report, and it is
            // removed even when no connect callback was recorded.
            mWiFiTransport.removeConnection(mHandle, mLoggerAddress);
            PluginResult result;

            if (mConnectCallbackContext == null) return;
            mLoggerDetails.put("loggerConnected", "false");
            result = new PluginResult(PluginResult.Status.ERROR, mLoggerDetails);

            try
            {
                String protocol = (String) mLoggerDetails.get("loggerProtocol");
                // Only viewer connections keep their callback after this ERROR result, so that
                // callback can still receive later results.
                result.setKeepCallback(protocol.equals("viewer"));
                mConnectCallbackContext.sendPluginResult(result);
            }
            catch (Exception ex)
            {

            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Supplies an already connected socket, in which case connect uses it instead of opening its
     * own.
     */
    public void setOpenSocket(Socket socket)
    {
        mLoggerSocket = socket;
    }


    public void connect(String handle, CallbackContext connectCallbackContext)
    {
        mConnectCallbackContext = connectCallbackContext;
        try
        {
            String address = mLoggerDetails.getString("loggerAddress");
            // The port comes from the details as a string; a non-numeric value, a missing key or a
            // failed connection all end in the single "Connection failed" error.
            int port = Integer.parseInt(mLoggerDetails.getString("loggerPort"));


            if (mLoggerSocket == null)
            {
                mLoggerSocket = new Socket(address, port);
            }
            // The 500 ms timeout lets PacketAssembler wake up regularly to check mRunning.
            mLoggerSocket.setSoTimeout(500);
            // Disables Nagle's algorithm, so short command packets are sent without delay.
            mLoggerSocket.setTcpNoDelay(true);

            mInputStream = mLoggerSocket.getInputStream();
            mOutputStream = mLoggerSocket.getOutputStream();
        }
        catch (Exception ex)
        {
            mConnectCallbackContext.error("Connection failed");
            return;
        }

        /*
         * Report the logger details as connected.
         */
        PluginResult result = new PluginResult(PluginResult.Status.OK, mLoggerDetails);
        result.setKeepCallback(true);   // Keep callback
        mConnectCallbackContext.sendPluginResult(result);

    }

    /**
     * message may be null; the call then still updates the callback and starts the reader, but
     * writes nothing.
     */
    void sendMessage(String handle, byte[] message, boolean keepCallback, boolean isExtra, boolean isStreaming, CallbackContext callbackContext)
    {
        int length = (message != null) ? message.length : 0;

        DhgLoggerPlugin.debugMessage("sendMessage streaming =" + isStreaming + " length =" + length);
        // Switching from streaming to a single request closes the old stream with an empty OK
        // result before the new callback replaces it.
        if (mStreaming && isStreaming == false)
        {
            // Code to stop streaming
            DhgLoggerPlugin.doByteCallback(mSendCallbackContext, PluginResult.Status.OK, false, new byte[0]);
        }
        // Extra messages are written without changing which callback receives replies or the
        // streaming mode.
        if (isExtra == false)
        {
            mSendCallbackContext = callbackContext;
            mStreaming = isStreaming;
        }
        /*
         * Start the callback listener, if it's not running.
         */

        DhgLoggerPlugin.debugMessage("connect: listening for messages");
        // The reader starts on the first send, not in connect, so replies are only read once some
        // message has been sent; mRunning keeps it to one reader.
        if (mRunning == false)
        {
            mRunning = true;
            mCordova.getThreadPool().execute(this);
        }

        if (message != null)
        {
            // Make room in the packet for the header, put the header in the message then write it
            byte message2[] = new byte[message.length + 8];
            System.arraycopy(message, 0, message2, 8, message.length);

            int msgLength = message.length;

            // Only bytes 0 to 3 are set, little-endian, and bytes 4 to 7 stay zero, matching
            // getPacketDataLength in little-endian mode: a length of 300 gives 0x2C 0x01 0 0.
            message2[0] = (byte) (msgLength % 256);
            message2[1] = (byte) (msgLength >> 8);
            message2[2] = (byte) (msgLength >> 16);
            message2[3] = (byte) (msgLength >> 24);
            try
            {
                mOutputStream.write(message2);
                mOutputStream.flush();
            }
            catch (Exception ex)
            {
                DhgLoggerPlugin.debugMessage("Write exception");
                // The error goes to this call's callback, not to a stream callback kept from an
                // earlier call.
                DhgLoggerPlugin.doByteCallback(callbackContext, PluginResult.Status.ERROR, false, new byte[0]);
            }

        }
    }

    public void disconnect(String handle, CallbackContext disconnectCallbackContext)
    {
        DhgLoggerPlugin.debugMessage("Disconnect " + handle);
        try
        {
            if (mRunner != null)
            {
                mRunner.interrupt();
            }
            // Cleared before the close, so the reader's next timeout also ends reading.
            mRunning = false;
            InputStream stream = mInputStream;
            if (stream != null)
            {
                // The field is cleared before closing, so run's cleanup does not close the stream
                // again; closing makes a blocked read fail, which ends the reader.
                mInputStream = null;
                stream.close();
            }
        }
        catch (Exception ex)
        {

        }
    }


}
