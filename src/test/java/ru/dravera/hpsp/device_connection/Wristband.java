/*
 * Plays the BLE wristband for the tests on top of Robolectric's GATT shadows. Constructing it sets
 * up a shadow device whose connection interceptor, when the app connects, offers three services
 * and wraps the app's callback in Relay. Relay forwards the callbacks it overrides, copies every
 * write to the course or firmware receive characteristic into a list, and for course writes posts
 * a reply of the packet number on the course notify characteristic. Replies and the connection
 * event are posted to the main looper, so they reach the app only while a test idles that looper.
 */
package ru.dravera.hpsp.device_connection;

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

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The BLE wristband, answered through Robolectric's Bluetooth shadows: its services
 * are offered to the app's GATT connection, the bytes the app writes are kept, and each course
 * packet is acknowledged with its number on the notify characteristic.
 */
public class Wristband {
    /**
     * Ids the services, characteristics and descriptor below are built with in onConnect.
     */
    public static final UUID COURSES = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID COURSES_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID COURSES_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_DATA = UUID.fromString("6e400011-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID FIRMWARE = UUID.fromString("6e400021-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID FIRMWARE_RX = UUID.fromString("6e400022-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID FIRMWARE_TX = UUID.fromString("6e400023-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID FIRMWARE_VERSION = UUID.fromString("6e400024-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Added to the number of each acknowledged course packet; not 0 gives a wrong reply. */
    public volatile int acknowledgementShift = 0;
    /** False: course packets get no reply. */
    public volatile boolean acknowledges = true;

    /**
     * Filled from GATT callbacks and read by the test, so every access goes through a lock on the
     * list itself.
     */
    private final List<byte[]> courseWrites = new ArrayList<>();
    private final List<byte[]> firmwareWrites = new ArrayList<>();
    /**
     * Posts replies and the connection event to the main looper; they run when the test idles it,
     * as waitFor does.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read only in onConnect, so the value must be set before the app connects.
     */
    private byte[] heartRateData = null;
    private byte[] firmwareVersion = null;
    /**
     * Set on connection and read by the test thread, hence volatile; it stays null until the app
     * connects.
     */
    private volatile BluetoothGatt gatt = null;

    public Wristband(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The interceptor is what calls onConnect with the GATT object the app's connection
        // creates.
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public void setHeartRateData(byte[] data) {
        heartRateData = data;
    }

    public void setFirmwareVersion(String json) {
        // The JSON is turned into bytes with the platform default charset.
        firmwareVersion = json.getBytes();
    }

    public List<byte[]> getCourseWrites() {
        synchronized (courseWrites) {
            // Hands out a copy taken under the lock, so the caller can iterate while more writes
            // arrive.
            return new ArrayList<>(courseWrites);
        }
    }

    public List<byte[]> getFirmwareWrites() {
        synchronized (firmwareWrites) {
            return new ArrayList<>(firmwareWrites);
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Builds the course, heart rate and firmware services, each read/write-permitted
     * characteristic made by the helpers below. The values set by setHeartRateData and
     * setFirmwareVersion are read once here.
     */
    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);

        BluetoothGattService courses = new BluetoothGattService(COURSES, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        courses.addCharacteristic(characteristic(COURSES_RX, BluetoothGattCharacteristic.PROPERTY_WRITE));
        BluetoothGattCharacteristic coursesTx = notifying(COURSES_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        courses.addCharacteristic(coursesTx);

        BluetoothGattService heartRate = new BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic heartRateData = characteristic(HEART_RATE_DATA, BluetoothGattCharacteristic.PROPERTY_READ);
        // this.heartRateData is the field; the local of the same name is the characteristic.
        heartRateData.setValue(this.heartRateData);
        heartRate.addCharacteristic(heartRateData);

        BluetoothGattService firmware = new BluetoothGattService(FIRMWARE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        firmware.addCharacteristic(characteristic(FIRMWARE_RX, BluetoothGattCharacteristic.PROPERTY_WRITE));
        BluetoothGattCharacteristic firmwareTx = notifying(FIRMWARE_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        firmware.addCharacteristic(firmwareTx);
        BluetoothGattCharacteristic version = notifying(FIRMWARE_VERSION,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        version.setValue(firmwareVersion);
        firmware.addCharacteristic(version);

        for (BluetoothGattService service : new BluetoothGattService[]{courses, heartRate, firmware})
            shadowGatt.addDiscoverableService(service);
        // Each characteristic given a descriptor by notifying is allowed to notify; coursesTx is
        // the one course replies go out on.
        shadowGatt.allowCharacteristicNotification(coursesTx);
        shadowGatt.allowCharacteristicNotification(firmwareTx);
        shadowGatt.allowCharacteristicNotification(version);

        // Wraps the callback the app has already registered; from here on every forwarded event
        // passes through Relay first.
        shadowGatt.setGattCallback(new Relay(shadowGatt.getGattCallback(), coursesTx));
        // The link comes up a moment after the app asked for it.
        mainHandler.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        // Every characteristic is readable and writable; the properties argument alone decides
        // write, read or notify.
        return new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid, properties);
        // Used for exactly the three characteristics that notify, which are later allowed to
        // notify in onConnect.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** Hands every event on to the app's callback; keeps writes and answers course packets. */
    private class Relay extends BluetoothGattCallback {
        /**
         * The app's own callback, which every override below ends by calling.
         */
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic coursesTx;

        Relay(BluetoothGattCallback app, BluetoothGattCharacteristic coursesTx) {
            this.app = app;
            this.coursesTx = coursesTx;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Cloned so later writes to the same characteristic cannot change an array already
            // stored.
            byte[] value = characteristic.getValue().clone();
            if (characteristic.getUuid().equals(COURSES_RX)) {
                synchronized (courseWrites) {
                    courseWrites.add(value);
                }
                if (acknowledges) {
                    // The first two bytes, big-endian, are the packet number, plus the shift. E.g.
                    // 00 01 with shift 1 gives 2 and the reply {0, 2}.
                    int number = ((value[0] & 0xff) << 8 | (value[1] & 0xff)) + acknowledgementShift;
                    byte[] reply = {(byte) (number >> 8), (byte) number};
                    // Posted, so the reply reaches the app on a later main-looper pass rather than
                    // inside this call.
                    mainHandler.post(() -> app.onCharacteristicChanged(gatt, coursesTx, reply));
                }
            } else if (characteristic.getUuid().equals(FIRMWARE_RX)) {
                synchronized (firmwareWrites) {
                    firmwareWrites.add(value);
                }
            }
            // Forwarded after recording and after the reply is posted, for course, firmware and
            // any other characteristic alike.
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    public static byte[] concat(List<byte[]> parts) {
        // Total length first, then each part copied in list order; an empty list gives an empty
        // array.
        int length = 0;
        for (byte[] part : parts)
            length += part.length;
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
