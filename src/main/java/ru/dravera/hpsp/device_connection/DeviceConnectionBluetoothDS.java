/*
 * Dock-station variant: it reuses the classic Bluetooth transfer and dialog but sends through
 * BluetoothDSSync instead of BluetoothSync.
 */
package ru.dravera.hpsp.device_connection;

import java.util.UUID;

import ru.dravera.hpsp.bluetooth.BaseBluetoothSync;
import ru.dravera.hpsp.bluetooth.BluetoothDSSync;

class DeviceConnectionBluetoothDS extends DeviceConnectionBluetooth {
    public DeviceConnectionBluetoothDS() {
        this.setDeviceConnectionType(DeviceConnectionType.bluetooth_dock_station);
    }

    @Override
    protected BaseBluetoothSync getBluetoothSync(UUID uuid) {
        return new BluetoothDSSync(this.getBtDevice(), uuid);
    }
}
