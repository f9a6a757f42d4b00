/*
 * Callbacks through which a discovery manager reports adapter and location problems, the start,
 * error and end of discovery, and each newly found device.
 */
package ru.dravera.hpsp.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDevicesManagerListener {
    void onBluetoothNotSupported();
    void onBluetoothNotEnabled();
    void onNeedEnableLocation();
    void onCheckLocationPermission();
    void onDiscoveryStarted();
    void onDiscoveryStartedError();
    void onDiscoveryFinished();
    void onDevicesNotFound();
    void onDeviceFound(BluetoothDevice device);
}
