/*
 * Robolectric tests that drive the DhgLogger plugin through Host over WiFi, first against the
 * viewer server the plugin advertises on loopback, then against the WiFiLogger process reached
 * across a network namespace. The class-level setup builds the namespace and veth pair and starts
 * that process before any test, and the teardown removes both. Each test sets fake DHCP data,
 * discovers, connects by address, sends base64 payloads and reads each reply from its callback
 * with host.next and a timeout.
 */
package com.quaderen.logger;

import static com.quaderen.Host.base64;
import static com.quaderen.Host.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.quaderen.Host;
import com.quaderen.RealSleepSystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The viewer server on loopback, and the WiFi logger stand-in (stubs/WiFiLogger.java) as its own
 * host 10.77.0.2 in a network namespace, reached from 10.77.0.1 over a veth pair.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class WiFiTest {
    /**
     * getStatus() returns an int, so the status enum is compared by ordinal.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();
    static Process standIn;

    Host host = Host.logger();

    static void run(String... commands) throws Exception {
        for (String command : commands) {
            // Splitting on single spaces allows no quoted arguments; waitFor keeps the commands in
            // order, and exit codes are ignored, so deleting an absent namespace does no harm.
            new ProcessBuilder(command.split(" ")).inheritIO().start().waitFor();
        }
    }

    @BeforeClass
    public static void startLoggerHost() throws Exception {
        // The leading delete clears a namespace left behind by an earlier run; these commands need
        // permission to change network namespaces.
        run("ip netns del dhgtest", "ip netns add dhgtest",
            "ip link add dhgveth0 type veth peer name dhgveth1 netns dhgtest",
            "ip addr add 10.77.0.1/24 dev dhgveth0", "ip link set dhgveth0 up",
            "ip -n dhgtest addr add 10.77.0.2/24 dev dhgveth1", "ip -n dhgtest link set dhgveth1 up");
        standIn = new ProcessBuilder("ip", "netns", "exec", "dhgtest", System.getProperty("java.home") + "/bin/java",
                                     "stubs/WiFiLogger.java", "Logger1", "10.77.0.2", "5000").inheritIO().start();
    }

    @AfterClass
    public static void stopLoggerHost() throws Exception {
        // Waiting for the process to exit before deleting the namespace leaves nothing running
        // inside it.
        standIn.destroy();
        standIn.waitFor();
        run("ip netns del dhgtest");
    }

    /** Points the phone's WiFi at an address and netmask. */
    void wifi(String address, String netmask) throws Exception {
        DhcpInfo info = new DhcpInfo();
        info.ipAddress = littleEndian(address);
        info.netmask = littleEndian(netmask);
        shadowOf((WifiManager) host.activity.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(info);
    }

    static int littleEndian(String address) throws Exception {
        return ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    String exec(String action, Object... args) {
        return host.exec("DhgLogger", action, args);
    }

    JSONObject discover(String protocol) throws Exception {
        String discovery = exec("getLoggerListM");
        // Each found logger arrives as a separate result on the same callback; others are skipped
        // until one matches, or none arrives within 15 seconds.
        for (PluginResult found; (found = host.next(discovery, 15000)) != null; ) {
            JSONObject logger = new JSONObject(found.getMessage());
            if (protocol.equals(logger.optString("loggerProtocol"))) {
                return logger;
            }
        }
        throw new AssertionError("no " + protocol + " logger found");
    }

    /** The answer to a DHG4 probe sent to the viewer server, or null. */
    static String probe() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket("DHG4".getBytes(UTF_8), 4, InetAddress.getLoopbackAddress(), 8888));
            // The timeout is set after sending; a null return within 1.5 seconds shows nothing is
            // advertising.
            socket.setSoTimeout(1500);
            DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength(), UTF_8);
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    @Test
    public void viewerServerIsFoundConnectedSentToStoppedAndDisconnected() throws Exception {
        // With a loopback address and a single-host mask, the advertised viewer is reached at
        // 127.0.0.1.
        wifi("127.0.0.1", "255.255.255.255");
        String advertise = exec("startAdvertise", "name");
        // The advertise callback is kept open, because it later yields the server's handle.
        assertTrue(host.next(advertise, 1000).getKeepCallback());

        JSONObject viewer = discover("viewer");
        assertEquals("name", viewer.getString("loggerName"));
        assertEquals("127.0.0.1", viewer.getString("loggerAddress"));
        assertEquals("9000", viewer.getString("loggerPort"));
        assertEquals("WiFi", viewer.getString("loggerTransport"));

        String connect = exec("connectM", "127.0.0.1");
        Object client = host.handle(connect);
        Object server = host.handle(advertise);
        // The two ends of one connection get distinct handles.
        assertNotEquals(client, server);

        String toServer = exec("sendMessageM", client, base64("hello"), "true");
        String toClient = exec("sendMessageM", server, base64("welcome"), "true");
        // Each "true" send resolves with the next message received at its own end, so the client's
        // send yields the server's "welcome".
        assertEquals("welcome", text(host.next(toServer, 2000)));
        assertEquals("hello", text(host.next(toClient, 2000)));

        // The answer carries "DHG5", name, address and port, separated by NUL.
        assertTrue(probe().startsWith("DHG5\0name\0" + "127.0.0.1\0" + "9000"));
        PluginResult stopped = host.next(exec("stopAdvertise"), 1000);
        assertEquals(OK, stopped.getStatus());
        assertFalse(stopped.getKeepCallback());
        assertNull(probe());

        exec("disconnectM", client);
        PluginResult closed = host.next(connect, 2000);
        // Disconnecting ends the connect callback with ERROR and loggerConnected "false".
        assertEquals(ERROR, closed.getStatus());
        assertEquals("false", new JSONObject(closed.getMessage()).getString("loggerConnected"));
    }

    @Test
    public void loggerIsFoundConnectedAnswersAndDisconnects() throws Exception {
        wifi("10.77.0.1", "255.255.255.0");
        JSONObject logger = discover("gp");
        assertEquals("Logger1", logger.getString("loggerName"));
        assertEquals("10.77.0.2", logger.getString("loggerAddress"));
        assertEquals("5000", logger.getString("loggerPort"));
        assertEquals("controller", logger.getString("loggerStatus"));

        String connect = exec("connectM", "10.77.0.2");
        Object handle = host.handle(connect);

        PluginResult reply = host.next(exec("sendMessageM", handle, base64("ping"), "true"), 2000);
        assertEquals("ping", text(reply));
        assertFalse(reply.getKeepCallback());
        String unanswered = exec("sendMessageM", handle, base64("pong"), "false");
        assertEquals("", host.next(unanswered, 0).getMessage());
        assertNull(host.next(unanswered, 500));

        assertEquals(OK, host.next(exec("disconnectM", handle), 1000).getStatus());
        PluginResult closed = host.next(connect, 2000);
        assertEquals(ERROR, closed.getStatus());
        assertFalse(closed.getKeepCallback());
        assertEquals("false", new JSONObject(closed.getMessage()).getString("loggerConnected"));
    }

    @Test
    public void loggerStreamsOnOneCallbackUntilTheNextOrdinarySend() throws Exception {
        wifi("10.77.0.1", "255.255.255.0");
        discover("gp");
        Object handle = host.handle(exec("connectM", "10.77.0.2"));

        String stream = exec("sendMessageToStartStream", handle, base64("START"), "true");
        for (int n = 1; n <= 3; n++) {
            PluginResult packet = host.next(stream, 2000);
            assertEquals("packet " + n, text(packet));
            assertTrue(packet.getKeepCallback());
        }
        // An extra send leaves the stream open; its echo arrives on the stream callback, not its
        // own.
        String extra = exec("sendExtraMessage", handle, base64("extra"), "false");
        assertEquals("", host.next(extra, 0).getMessage());
        assertEquals("extra", text(host.next(stream, 2000)));
        assertNull(host.next(stream, 300));

        // An ordinary send first ends the stream with an empty, non-kept result, then gets its own
        // reply.
        String ordinary = exec("sendMessageM", handle, base64("ping"), "true");
        PluginResult end = host.next(stream, 1000);
        assertEquals("", end.getMessage());
        assertFalse(end.getKeepCallback());
        assertEquals("ping", text(host.next(ordinary, 2000)));
        exec("disconnectM", handle);
    }
}
