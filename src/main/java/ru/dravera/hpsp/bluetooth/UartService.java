/*
 * Wraps BluetoothGatt for the wristband code. A client binds, calls connect with a listener and
 * waits for onReady, which comes only after service discovery succeeds; it then reads, writes or
 * enables notifications by service and characteristic UUID. GATT callbacks arrive on a binder
 * thread, so the fields are volatile and results are posted to the main looper. The writing flag
 * lets one write be pending at a time. close resets everything and runs from connect, onUnbind and
 * onDestroy.
 */
package ru.dravera.hpsp.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

import ru.dravera.hpsp.device_connection.le_tasks.LETask;

/**
 * Holds the one GATT connection to the picked wristband. Clients bind to it, connect, and run one
 * LETask at a time; every value read or notified is handed to that task on the main thread.
 */
public class UartService extends Service {
    private final static String LOG_TAG = "UartService";

    /**
     * ATT MTU before any exchange.
     */
    private final static int DEFAULT_MTU = 23;
    /**
     * Client Characteristic Configuration descriptor, written to switch notifications on.
     */
    public static final UUID CCCD = UUID.fromString(String.format(LETask.BASE_UUID, "2902"));

    /**
     * Told on the main thread when the services of the device are known, or when the connection
     * is lost or could not be made.
     */
    public interface ConnectionListener {
        void onReady();

        void onDisconnected();
    }

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * GATT callbacks run on a binder thread; results go through this handler so the listener and
     * the task only see them on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * These fields are volatile because the main thread, the task worker thread and the GATT
     * callback thread all read or write them.
     */
    private volatile BluetoothGatt bluetoothGatt = null;
    private volatile ConnectionListener connectionListener = null;
    private volatile LETask task = null;
    /**
     * True from a characteristic or descriptor write until the device confirms it.
     */
    private volatile boolean writing = false;
    private volatile int mtu = DEFAULT_MTU;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(LOG_TAG, String.format("Connection state %d, status %d", newState, status));
            // Only a successful connect leads on: discovery starts here, and onServicesDiscovered
            // reports readiness. If discovery cannot start, the client is told the link is gone.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    Log.w(LOG_TAG, "Service discovery not started");
                    postDisconnected();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                postDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(LOG_TAG, String.format("Service discovery failed (%d)", status));
                postDisconnected();
                return;
            }
            // The listener is read here on the callback thread and compared again on the main
            // thread, so a close in between also drops the event.
            final ConnectionListener l = connectionListener;
            mainHandler.post(() -> {
                // A listener replaced in the meantime belongs to a newer connection.
                if (l != null && l == connectionListener)
                    l.onReady();
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                UartService.this.mtu = mtu;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                dataAvailable(characteristic.getValue());
        }

        // Both the older getValue form and the newer value-passing form of each callback are
        // handled, so values arrive whichever form the platform calls.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                dataAvailable(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataAvailable(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            dataAvailable(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The flag is cleared whatever the status, so a failed write frees the next one but is
            // not reported.
            writing = false;
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            writing = false;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding ends the connection, so a client cannot keep the link over to a later bind.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * Drops any earlier connection and connects to device. The listener hears of the outcome.
     */
    @SuppressLint("MissingPermission")
    public boolean connect(BluetoothDevice device, ConnectionListener listener) {
        // close first clears the old listener, so events still queued from the earlier connection
        // reach no one.
        close();
        connectionListener = listener;
        // autoConnect is false, which makes a direct connection attempt. A null result means no
        // attempt was made, and connect returns false; whether the link comes up is told later
        // through the listener.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * Ends the connection without telling the listener, and forgets the task.
     */
    @SuppressLint("MissingPermission")
    public void close() {
        // The listener is cleared before disconnecting, so postDisconnected, run by the disconnect
        // this causes, finds no listener to tell.
        connectionListener = null;
        task = null;
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        writing = false;
        mtu = DEFAULT_MTU;
    }

    /**
     * The task that gets the values read or notified from now on.
     */
    public void setTask(LETask task) {
        this.task = task;
    }

    @SuppressLint("MissingPermission")
    public boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
        BluetoothGatt gatt = bluetoothGatt;
        // True only means the read was started; the value comes later through dataAvailable to the
        // current task.
        return characteristic != null && gatt != null && gatt.readCharacteristic(characteristic);
    }

    /**
     * Switches notifications of the characteristic on, locally and on the device.
     */
    @SuppressLint("MissingPermission")
    public void enableTXNotification(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
        BluetoothGatt gatt = bluetoothGatt;
        if (characteristic == null || gatt == null) {
            Log.w(LOG_TAG, String.format("Characteristic %s not found", characteristicUuid));
            return;
        }
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.w(LOG_TAG, String.format("Notification of %s not set", characteristicUuid));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null) {
            Log.w(LOG_TAG, String.format("Characteristic %s has no CCCD", characteristicUuid));
            return;
        }
        // writing is set before the descriptor write starts, so writeCharacteristic refuses until
        // onDescriptorWrite clears it; if the write cannot start, the flag is dropped at once.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        writing = true;
        if (!gatt.writeDescriptor(descriptor))
            writing = false;
    }

    /**
     * False while an earlier write is not confirmed yet, or when the write cannot be started.
     */
    @SuppressLint("MissingPermission")
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        // Only one write may be pending, so a caller that gets false must try again later.
        if (writing)
            return false;
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
        BluetoothGatt gatt = bluetoothGatt;
        if (characteristic == null || gatt == null)
            return false;
        characteristic.setValue(value);
        // The flag is set before the write starts so that a quick confirmation on the callback
        // thread is not undone afterwards.
        writing = true;
        if (!gatt.writeCharacteristic(characteristic)) {
            writing = false;
            return false;
        }
        return true;
    }

    /**
     * Asks the device for a larger MTU; getMtu tells it once the device has agreed.
     */
    @SuppressLint("MissingPermission")
    public boolean requestMtu(int mtu) {
        BluetoothGatt gatt = bluetoothGatt;
        return gatt != null && gatt.requestMtu(mtu);
    }

    public int getMtu() {
        return mtu;
    }

    /**
     * Returns null when not connected or when the service or characteristic is unknown; services
     * are known only after discovery, so calls made before onReady find nothing.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null)
            return null;
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    private void dataAvailable(byte[] value) {
        // The task is taken when the value arrives, so a task set later does not get this value,
        // and values that arrive with no task are dropped.
        final LETask t = task;
        if (t == null || value == null)
            return;
        // The bytes are copied before being posted, so the task on the main thread sees them as
        // they were when received.
        final byte[] data = value.clone();
        mainHandler.post(() -> t.dataAvailable(data));
    }

    private void postDisconnected() {
        final ConnectionListener l = connectionListener;
        // The same check as for onReady: a listener cleared by close or replaced by connect is not
        // told.
        mainHandler.post(() -> {
            if (l != null && l == connectionListener)
                l.onDisconnected();
        });
    }
}
