package ru.dravera.hpsp.device_connection;

import android.bluetooth.BluetoothDevice;

import ru.dravera.hpsp.database.DatabaseHandler;

/**
 * Holds the target device and a database handler created in init.
 */
public abstract class DeviceConnectionBluetoothBase extends DeviceConnection {
    public static final String GET_FIRMWARE_VERSION = "get_firmware_version";
    public static final String GET_DATA = "get_data";
    public static final String WRITE_COURSES = "write_courses";
    public static final String UPLOAD_FIRMWARE = "upload_firmware";
    private BluetoothDevice btDevice;
    private DatabaseHandler databaseHandler;

    public void init() {
        super.init();
        this.databaseHandler = new DatabaseHandler(this.getContext());
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    public void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }
    /**
     * Only WRITE_COURSES starts a write immediately. Other operation types just store the device.
     * operationType must not be null.
     */
    public void setBtDevice(BluetoothDevice btDevice, String operationType) {
        this.btDevice = btDevice;
        if (operationType.equals(WRITE_COURSES))
            writeCourses();
    }

    public DatabaseHandler getDatabaseHandler() {
        return databaseHandler;
    }

    public void setDatabaseHandler(DatabaseHandler databaseHandler) {
        this.databaseHandler = databaseHandler;
    }
    /**
     * Without a device, the listener is asked for one for WRITE_COURSES and nothing is written.
     * setBtDevice(device, WRITE_COURSES) starts the write once a device is given.
     */
    public void writeCourses() {
        if (getBtDevice() == null)	{
            if (listener != null)
                listener.needBTDevice(WRITE_COURSES);
            return;
        }
        super.writeCourses();
    }
}
