/*
 * Runs classic Bluetooth discovery and relays its broadcasts to the listener. init registers a
 * receiver for the found, started and finished broadcasts. start cancels any discovery in
 * progress, clears the found addresses and asks the adapter to discover. The receiver reports each
 * address once per run and, when the run finishes, reports if none were found. release unregisters
 * the receiver.
 */
package ru.dravera.hpsp.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.RequiresPermission;

public class BluetoothDevicesManager extends BluetoothDevicesManagerBase {

    private BroadcastReceiver mReceiver;

    public BluetoothDevicesManager(Context context, BluetoothDevicesManagerListener listener) {
        super( context, listener );
    }

    /**
     * Runs from the base constructor, before this class's field initializers. mReceiver must
     * therefore stay without an initializer, or the receiver set here would be replaced.
     */
    protected void init() {
        super.init();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Checking the address drops repeated reports of one device within a discovery
                    // run, since start clears the set.
                    if (!mFoundBtDevices.contains(device.getAddress())) {
                        // Если устройство еще не было обнаружено
                        mFoundBtDevices.add(device.getAddress());
                        listener.onDeviceFound(device);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    listener.onDiscoveryStarted();
                    Log.d(LOG_TAG, "Discovery started\n");
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    Log.d(LOG_TAG, "Discovery finished\n");
                    listener.onDiscoveryFinished();
                    // This check comes after onDiscoveryFinished, so the listener hears finished
                    // first and then, if nothing turned up, not found.
                    if (mFoundBtDevices.isEmpty()) {
                        Log.d(LOG_TAG, "No devices found\n");
                        listener.onDevicesNotFound();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver stays registered until release; the context holds it, and through it this
        // manager, until then.
        context.registerReceiver(mReceiver, filter);
        Log.i(LOG_TAG, "manager inited");
    }

    @SuppressLint("MissingPermission")
    @Override
    @RequiresPermission(android.Manifest.permission.BLUETOOTH_SCAN)
    public void startDiscovery() {
        super.startDiscovery();
    }

    @RequiresPermission(android.Manifest.permission.BLUETOOTH_SCAN)
    @Override
    protected void start() {
        super.start();
        if (mBluetoothAdapter.isDiscovering()) {
            cancelDiscovery();
        }
        mFoundBtDevices.clear();
        // A false return is reported as an error. On success, onDiscoveryStarted comes from the
        // started broadcast, not from here.
        if (!mBluetoothAdapter.startDiscovery()) {
            listener.onDiscoveryStartedError();
        } else {
            Log.i(LOG_TAG, "discovery start");
        }
    }

    @RequiresPermission(android.Manifest.permission.BLUETOOTH_SCAN)
    @Override
    public void cancelDiscovery() {
        // The adapter stays null until the base startDiscovery has fetched it, so cancelling
        // before then does nothing.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    @Override
    public void release() {
        // Unregister broadcast listeners
        this.context.unregisterReceiver(mReceiver);
        // Android throws when the same receiver is unregistered twice, so release should run once
        // per manager.
        Log.i(LOG_TAG, "unregister receiver");
        super.release();
    }
}
