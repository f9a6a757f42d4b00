package ru.dravera.hpsp.device_connection;

/**
 * Receives the requests and the task progress of a DeviceConnection. The token names the
 * operation (the constants of DeviceConnectionBluetoothBase). startTask comes before the other
 * task calls, which may arrive on any thread.
 */
public interface DeviceConnectionListener {
    void needBTDevice(String token);

    void startTask(String token);

    void progressTask(String token, int percent);

    void doneTask(String token);

    void errorTask(String token);

    void messageTask(String token, int textId);
}
