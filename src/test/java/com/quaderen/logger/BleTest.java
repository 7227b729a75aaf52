/*
 * Tests the logger plugin's BLE transport on the shared logger host, against BleLogger objects
 * that advertise a service and exchange data on one characteristic. A test starts a discovery and
 * lets loggers advertise to the BLE transport's adapter. It then connects by address while moving
 * the main looper's clock through the GATT set-up, and reads the loggerHandle from the connect
 * callback. Messages go base64-encoded, and replies are decoded past their 8-byte header. Cases
 * cover which loggers discovery lists, registered protocols, notification set-up, disconnect and
 * reconnect, the five-second connect timeout, fragmentation of long messages, and streams that
 * keep their callback.
 */
package com.quaderen.logger;

import static com.quaderen.Host.base64;
import static com.quaderen.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.quaderen.Host;
import com.quaderen.stubs.BleLogger;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BLE loggers, stood in by stubs/java/com/quaderen/stubs/BleLogger.java on Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * The service UUID that discovery reports as protocol "gp".
     */
    static final UUID GP = BleTransport.NONACK_PACKET_SERVICE_UUID;
    static final UUID CHANNEL = BleTransport.NONACK_PACKET_CHARACTERISTIC_UUID;
    /**
     * Forty one-byte ASCII characters (10 digits, 26 lower-case letters and 4 capitals), too long
     * for a single 20-byte GP write.
     */
    static final String FORTY_BYTES = "0123456789abcdefghijklmnopqrstuvwxyzABCD";

    Host host = Host.logger();

    String exec(String action, Object... args) {
        return host.exec("DhgLogger", action, args);
    }

    /** Starts a discovery, to which each logger then advertises; the id names its callback. */
    String discover(BleLogger... loggers) {
        // The discovery starts before any logger advertises, so each advertisement arrives during
        // the scan.
        String discovery = exec("getLoggerListM");
        // Index 0 holds the BLE transport, as the start-up test also checks; advertisements go to
        // the adapter it holds.
        BluetoothAdapter adapter = ((BleTransport) DhgTransports.mTransports.get(0)).mBluetoothAdapter;
        for (BleLogger logger : loggers) {
            logger.advertise(adapter);
        }
        return discovery;
    }

    Map<String, JSONObject> found(String discovery) throws Exception {
        Map<String, JSONObject> found = new HashMap<>();
        // Records are read until none arrives for 500 ms; each logger comes as a separate result
        // on the same kept callback.
        for (PluginResult record; (record = host.next(discovery, 500)) != null; ) {
            JSONObject logger = new JSONObject(record.getMessage());
            // Records are keyed by address, so a logger reported twice counts once.
            found.put(logger.getString("loggerAddress"), logger);
        }
        return found;
    }

    /** connectM, with the phone's clock run on through the GATT set-up; the id names its callback. */
    String connect(BleLogger logger) {
        String connect = exec("connectM", logger.device.getAddress());
        // Moves the looper's clock on by 2.2 s, so delayed GATT steps run without real waiting.
        idle(2200);
        return connect;
    }

    static void idle(long ms) {
        // Runs every main-looper task that falls due within the given span of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void discoveryReportsNamedLoggersOfKnownServices() throws Exception {
        String discovery = discover(
            new BleLogger("00:00:00:00:01:01", "GP logger", GP, CHANNEL, true),
            new BleLogger("00:00:00:00:01:02", "Smart logger", BleTransport.NONACK_SMART_SERVICE_UUID, CHANNEL, true),
            new BleLogger("00:00:00:00:01:03", null, GP, CHANNEL, true),
            new BleLogger("00:00:00:00:01:04", "Other", UUID.randomUUID(), CHANNEL, true));
        Map<String, JSONObject> found = found(discovery);
        exec("connectM", "");   // what ends a discovery in the app

        // "here" is the internal logger; the unnamed GP logger and the one with an unknown service
        // are left out.
        assertEquals(Set.of("here", "00:00:00:00:01:01", "00:00:00:00:01:02"), found.keySet());
        JSONObject gp = found.get("00:00:00:00:01:01");
        assertEquals("BLE", gp.getString("loggerTransport"));
        assertEquals("gp", gp.getString("loggerProtocol"));
        assertEquals("controller", gp.getString("loggerStatus"));
        assertEquals("GP logger", gp.getString("loggerName"));
        assertEquals("smart", found.get("00:00:00:00:01:02").getString("loggerProtocol"));
    }

    @Test
    public void registeredProtocolIsRecognisedAndUsedUnfragmented() throws Exception {
        UUID service = UUID.fromString("12345678-0000-4000-8000-00000000aaaa");
        UUID channel = UUID.fromString("12345678-0000-4000-8000-00000000bbbb");
        // One characteristic serves both writes and notifications, and writeNoResponse false leads
        // to WRITE_TYPE_DEFAULT, as checked below.
        exec("registerProtocol", "BLE", new JSONObject().put("service", service.toString())
             .put("writeCharacteristic", channel.toString()).put("notifyCharacteristic", channel.toString())
             .put("writeNoResponse", false), "p1");
        BleLogger logger = new BleLogger("00:00:00:00:02:01", "P1 logger", service, channel, false);
        assertEquals("p1", found(discover(logger)).get("00:00:00:00:02:01").getString("loggerProtocol"));

        Object handle = host.handle(connect(logger));
        assertEquals(FORTY_BYTES, text(host.next(exec("sendMessageM", handle, base64(FORTY_BYTES), "true"), 2000)));
        // A single 40-byte write shows that this registered protocol sends messages unfragmented.
        assertEquals(1, logger.written.size());
        assertEquals(FORTY_BYTES, new String(logger.written.get(0)));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, logger.channel.getWriteType());
    }

    @Test
    public void connectAnswersOnceNotificationsAreOnAndAfterADisconnectALaterLinkStillSends() throws Exception {
        BleLogger logger = new BleLogger("00:00:00:00:03:01", "GP logger", GP, CHANNEL, true);
        discover(logger);
        String connect = connect(logger);
        Object handle = host.handle(connect);
        // The connect OK comes only after the characteristic's first descriptor holds the
        // enable-notification value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                          logger.channel.getDescriptors().get(0).getValue());

        assertEquals(OK, host.next(exec("disconnectM", handle), 1000).getStatus());
        // Disconnecting ends the connect callback with ERROR.
        assertEquals(ERROR, host.next(connect, 1000).getStatus());
        // A send on the old handle gets no reply within 200 ms.
        assertNull(host.next(exec("sendMessageM", handle, base64("unsent"), "true"), 200));

        // Reconnecting gives a fresh handle that sends normally.
        Object again = host.handle(connect(logger));
        assertEquals("ping", text(host.next(exec("sendMessageM", again, base64("ping"), "true"), 2000)));
    }

    @Test
    public void aReplyBeforeAnySendIsDroppedAndLaterRepliesStillArrive() throws Exception {
        BleLogger logger = new BleLogger("00:00:00:00:07:01", "GP logger", GP, CHANNEL, true);
        discover(logger);
        Object handle = host.handle(connect(logger));

        // A reply to an extra message sent before any ordinary send reaches no callback within 200
        // ms.
        assertNull(host.next(exec("sendExtraMessage", handle, base64("early"), "true"), 200));
        // The next reply is "ping", not "early", so the dropped reply was not held back for later.
        assertEquals("ping", text(host.next(exec("sendMessageM", handle, base64("ping"), "true"), 2000)));
    }

    @Test
    public void loggerThatNeverConnectsGivesTheErrorAfterFiveSeconds() throws Exception {
        BleLogger logger = new BleLogger("00:00:00:00:04:01", "GP logger", GP, CHANNEL, true);
        logger.reachable = false;
        discover(logger);
        // connectM is called directly rather than through connect, whose 2.2 s idle would leave no
        // room to check just before the deadline.
        String connect = exec("connectM", "00:00:00:00:04:01");
        // At 4.9 s of simulated time there is no answer yet; 100 ms later, 5 s in all, the ERROR
        // is due.
        idle(4900);
        // A 0 ms wait still idles the looper and polls once for 10 ms, because next loops at least
        // once.
        assertNull(host.next(connect, 0));
        idle(100);
        assertEquals(ERROR, host.next(connect, 0).getStatus());
    }

    @Test
    public void messagesGoInFragmentsAndRepliesComeBackReassembled() throws Exception {
        BleLogger logger = new BleLogger("00:00:00:00:05:01", "GP logger", GP, CHANNEL, true);
        discover(logger);
        Object handle = host.handle(connect(logger));

        PluginResult reply = host.next(exec("sendMessageM", handle, base64(FORTY_BYTES), "true"), 2000);
        assertEquals(FORTY_BYTES, text(reply));
        List<byte[]> fragments = logger.written;
        assertEquals(3, fragments.size());
        // The 40 bytes go out as fragments of 20, 20 and 6 bytes, 46 in all, so each fragment
        // carries 2 bytes beyond its share of the text (18, 18 and 4); the first byte is the same
        // in all of them, and the second is checked against this table.
        int[][] expected = {{20, 0x00}, {20, 0x01}, {6, 0x82}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], fragments.get(i).length);
            assertEquals(fragments.get(0)[0], fragments.get(i)[0]);
            assertEquals((byte) expected[i][1], fragments.get(i)[1]);
        }
        // GP writes without response, unlike the registered p1 protocol.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, logger.channel.getWriteType());
    }

    @Test
    public void streamKeepsItsCallbackThroughExtraMessagesUntilTheNextSend() throws Exception {
        BleLogger logger = new BleLogger("00:00:00:00:06:01", "GP logger", GP, CHANNEL, true);
        discover(logger);
        Object handle = host.handle(connect(logger));

        // The stream callback stays open and gets each packet the logger sends after START, three
        // of them here.
        String stream = exec("sendMessageToStartStream", handle, base64("START"), "true");
        for (int n = 1; n <= 3; n++) {
            assertEquals("packet " + n, text(host.next(stream, 2000)));
        }
        String extra = exec("sendExtraMessage", handle, base64("extra"), "false");
        // The extra message's own callback answers at once with an empty message, and its reply
        // goes to the stream callback.
        assertEquals("", host.next(extra, 0).getMessage());
        assertEquals("extra", text(host.next(stream, 2000)));

        String ordinary = exec("sendMessageM", handle, base64("ping"), "true");
        // An ordinary send closes the stream: the stream callback gets an empty message with
        // keepCallback false, and the send's reply comes on its own callback.
        PluginResult end = host.next(stream, 1000);
        assertEquals("", end.getMessage());
        assertFalse(end.getKeepCallback());
        assertEquals("ping", text(host.next(ordinary, 2000)));
    }
}
