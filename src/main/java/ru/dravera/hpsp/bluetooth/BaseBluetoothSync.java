/*
 * Holds the target device and service UUID that the sync subclasses open their socket with.
 */
package ru.dravera.hpsp.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class BaseBluetoothSync {
    protected BluetoothDevice btDevice;
    protected UUID uuid;

    public BaseBluetoothSync(BluetoothDevice btDevice, UUID uuid) {
        this.btDevice = btDevice;
        this.uuid = uuid;
    }

    /**
     * Sends nothing and returns -1.
     */
    public int sendData( TransferData data ) {
        return -1;
    }
}
