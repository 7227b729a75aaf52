package com.quaderen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Bluetooth LE data logger, a device that is not rebuilt here. It lives in
 * Robolectric's Bluetooth shadows: it advertises a scan record that carries its 128-bit service
 * UUID and its name, accepts the GATT connection, and offers that service with one write/notify
 * characteristic and its client-config descriptor. It answers each packet it reassembles from the
 * written fragments with notifications: an echo, or after a packet that starts with "START" three
 * packets. Fragmented loggers ("gp", "smart") split their replies the same way: 18 bytes at most
 * after a header of packet id and fragment number, 0x80 marking the last.
 */
public class BleLogger extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic channel;
    /** Every value written to the channel, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    /** A logger out of reach never answers a connection. */
    public boolean reachable = true;
    final String name;
    final UUID service;
    final boolean fragmented;
    final ByteArrayOutputStream packet = new ByteArrayOutputStream();
    byte packetId = 0;
    BluetoothGatt gatt;
    BluetoothGattCallback phone;

    public BleLogger(String address, String name, UUID service, UUID characteristic, boolean fragmented) {
        this.name = name;
        this.service = service;
        this.fragmented = fragmented;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        channel = new BluetoothGattCharacteristic(characteristic,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        channel.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Sends one advertisement to every app scanning on the adapter. */
    public void advertise(BluetoothAdapter adapter) {
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        byte[] uuid = ByteBuffer.allocate(16).putLong(service.getMostSignificantBits())
                .putLong(service.getLeastSignificantBits()).array();
        for (int i = 15; i >= 0; i--) {
            record.put(uuid[i]);
        }
        if (name != null) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            record.put((byte) (text.length + 1)).put((byte) 0x09).put(text);
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, record.array());
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt connection) {
        if (!reachable) {
            return;
        }
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(this);
        BluetoothGattService offered = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        offered.addCharacteristic(channel);
        shadow.addDiscoverableService(offered);
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        phone.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        phone.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        phone.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        phone.onDescriptorWrite(gatt, descriptor, status);
    }

    /** Takes in each written value, answers a whole packet, then lets the phone write again. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        written.add(value);
        if (!fragmented) {
            answer(value);
        } else {
            packet.write(value, 2, value.length - 2);
            if ((value[1] & 0x80) != 0) {
                answer(packet.toByteArray());
                packet.reset();
            }
        }
        phone.onCharacteristicWrite(gatt, characteristic, status);
    }

    void answer(byte[] message) {
        if (new String(message, StandardCharsets.UTF_8).startsWith("START")) {
            for (int n = 1; n <= 3; n++) {
                send(("packet " + n).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(message);
        }
    }

    void send(byte[] message) {
        if (!fragmented) {
            notifyPhone(message);
            return;
        }
        for (int offset = 0, number = 0; offset < message.length; offset += 18, number++) {
            int length = Math.min(18, message.length - offset);
            byte[] fragment = new byte[length + 2];
            fragment[0] = packetId;
            fragment[1] = (byte) (number | (offset + length == message.length ? 0x80 : 0));
            System.arraycopy(message, offset, fragment, 2, length);
            notifyPhone(fragment);
        }
        packetId++;
    }

    void notifyPhone(byte[] value) {
        channel.setValue(Arrays.copyOf(value, value.length));
        phone.onCharacteristicChanged(gatt, channel, value);
    }
}
