/*
 * Runs a Bluetooth LE scan for devices whose names start with the app's device prefix. start stops
 * any running scan, schedules a stop after SCAN_PERIOD on the handler, starts the scan and tells
 * the listener at once. The scan callback reports each matching address once. The timed stop ends
 * the scan and reports finished, then reports not found if no address is known.
 */
package ru.dravera.hpsp.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;

import ru.dravera.hpsp.R;

public class BluetoothLEDevicesManager extends BluetoothDevicesManagerBase {
    private static final String LOG_TAG = "BTLEDevicesManager";
    /**
     * Scan length in milliseconds: 20,000 ms, so the timed stop fires 20 s after start.
     */
    private static final long SCAN_PERIOD = 20000;
    private boolean mScanning;
    private Handler mHandler;

    public BluetoothLEDevicesManager(Context context, BluetoothDevicesManagerListener listener) {
        super(context, listener);
    }

    protected void init() {
        super.init();
        // A no-argument Handler binds to the calling thread's Looper, so the manager must be built
        // on a thread that has one. The timed stop then runs on that thread.
        mHandler = new Handler();
    }

    /**
     * Runs from the base's startDiscovery once the adapter is there and enabled.
     */
    @SuppressLint("MissingPermission")
    @RequiresPermission(android.Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    protected void start() {
        super.start();
        // A scan already running is stopped before a new one starts, and so is its delayed stop.
        if (mScanning) {
            cancelDiscovery();
        }
        mHandler.removeCallbacksAndMessages(null);
        // Stops scanning after a pre-defined scan period.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // On Android 12 and later without scan permission, the timed stop returns early:
                // the scan keeps running and no finished callback is sent.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                        context, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                cancelDiscovery();
                listener.onDiscoveryFinished();
                // This class never clears the found set, so addresses from earlier scans of this
                // manager count here and are not reported again.
                if (mFoundBtDevices.isEmpty()) {
                    Log.d(LOG_TAG, "No devices found\n");
                    listener.onDevicesNotFound();
                }

            }
        }, SCAN_PERIOD);
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        listener.onDiscoveryStarted();
    }

    @Override
    public void cancelDiscovery() {
        mScanning = false;
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // On Android 12 and later, results are ignored without connect permission, since
            // reading the name needs it.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            boolean containsFlag = false;
            String name = device.getName();
            // A null name counts as no match.
            containsFlag |= name != null ? device.getName().startsWith( context.getString( R.string.device_prefix ) ) : false;
            if(containsFlag && !mFoundBtDevices.contains( device.getAddress() ) ) {
                Log.i( LOG_TAG, String.format("Found new device: %s", device.getAddress()));
                mFoundBtDevices.add(device.getAddress());
                listener.onDeviceFound(device);
            }
        }
    };
}
