/*
 * Shared frame for the discovery managers. The constructor stores the context and listener and
 * runs the init hook; startDiscovery checks the adapter and location state and then runs the start
 * hook. Subclasses fill in start, cancelDiscovery and release, and share the cached adapter and
 * the set of found addresses. A static factory picks the subclass for a connection type.
 */
package ru.dravera.hpsp.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

import ru.dravera.hpsp.device_connection.DeviceConnectionType;

public abstract class BluetoothDevicesManagerBase {
    protected static final String LOG_TAG = "BTDevicesManagerBase";
    protected Context context;
    protected BluetoothDevicesManagerListener listener;
    protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Addresses of devices found so far; the subclasses use it to report each device once and to
     * tell whether a scan found nothing.
     */
    protected Set<String> mFoundBtDevices = new HashSet<>();

    public BluetoothDevicesManagerBase(Context context, BluetoothDevicesManagerListener listener) {
        this.context = context;
        this.listener = listener;
        // Subclass overrides of init run here, before the subclass constructor body and its field
        // initializers.
        init();
    }

    protected void init() {

    }

    protected void start() {

    }

    /**
     * The classic and dock-station types share the classic manager. Audio logs an error and falls
     * through to the null default, so callers must handle null.
     */
    public static BluetoothDevicesManagerBase createDeviceManager(DeviceConnectionType btType, Context context, BluetoothDevicesManagerListener listener) {
        switch (btType) {
            case bluetooth:
            case bluetooth_dock_station:
                return new BluetoothDevicesManager(context, listener);
            case bluetooth_le:
                return new BluetoothLEDevicesManager(context, listener);
            case audio:
                Log.e(LOG_TAG, "Not invalid bluetooth type\n");
            default:
                return  null;
        }
    }

    @SuppressLint("MissingPermission")
    public void startDiscovery() {
        // The adapter is fetched only while none is cached; whether it is enabled is checked on
        // every call.
        if (mBluetoothAdapter == null) {
            BluetoothManager btm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = btm.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.i(LOG_TAG, "bluetooth not supported");
                listener.onBluetoothNotSupported();
                return;
            }
        }
        // Если Bluetooth адаптер не включен, то сообщить слушателю
        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(LOG_TAG, "bluetooth not enabled");
            listener.onBluetoothNotEnabled();
            return;
        }
        // The listener is asked to enable location only on Android 10 and later, and only when
        // fine location is granted and GPS is off. Discovery goes on either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Если геолокация не включена, то вызвать
                        // событие для включения геолокации
                        listener.onNeedEnableLocation();
                    }
                }
            }
        }

        start();
    }

    public void cancelDiscovery() {

    }

    /**
     * Frees what the manager holds outside itself; its owner calls it when done with it.
     */
    public void release() {

    }

    /**
     * Runs at some point after the manager becomes unreachable, if at all. It stops discovery only
     * when the adapter was fetched and scan permission is granted.
     */
    @Override
    protected void finalize() throws Throwable {
        // Make sure we're not doing discovery anymore
        if (mBluetoothAdapter != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            mBluetoothAdapter.cancelDiscovery();
        }
        super.finalize();
    }
}
