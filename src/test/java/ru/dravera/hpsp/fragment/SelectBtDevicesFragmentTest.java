/*
 * Tests SelectBtDevicesFragment, the device picker MainActivity shows when a course is played on a
 * Bluetooth connection type, together with the discovery managers behind it. A test starts
 * MainActivity through writeWith or an ActivityController, then feeds devices through the shadow
 * adapter's LE scan callback or through ACTION_FOUND broadcasts. It then reads the picker's list,
 * the GATT connections made, or the intents the activity started. The state shared across tests is
 * the default adapter's shadow and the course stored in setUp, whose id every writeWith call uses.
 * The last test drives the managers directly through a proxy listener that counts callbacks by
 * name.
 */
package ru.dravera.hpsp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.EXAMPLE_COURSE;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.addCourse;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.app;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.bindableUartService;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.bluetoothReady;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.deviceList;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.idle;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.pick;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.shownPicker;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.startMainActivity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.bluetooth.BluetoothDevicesManagerBase;
import ru.dravera.hpsp.bluetooth.BluetoothDevicesManagerListener;
import ru.dravera.hpsp.device_connection.DeviceConnectionType;

/**
 * Finding the devices, by classic discovery or by the BLE scan, after the permission and
 * enable checks; the picked device goes to the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectBtDevicesFragmentTest {
    /**
     * Shadowed throughout: the tests read and set its LE scan callbacks, its discovery flag and
     * its enabled state.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private long courseId;

    @Before
    public void setUp() {
        bluetoothReady();
        // Stored once per test; writeWith and the recreation test pass this id to changeActivity.
        courseId = addCourse(EXAMPLE_COURSE);
    }

    @Test
    public void bleScanListsTheWristbandsAndThePickConnects() {
        bindableUartService();
        MainActivity main = writeWith(DeviceConnectionType.bluetooth_le);
        SelectBtDevicesFragment picker = shownPicker(main);
        // getSingleLeScanCallback requires exactly one registered scan, so it also checks that
        // opening the picker started a single LE scan.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice wristband = device("00:11:22:33:66:01", "HPSP-20");
        scan.onLeScan(wristband, -40, new byte[0]);
        scan.onLeScan(device("00:11:22:33:66:02", "Headphones"), -40, new byte[0]);
        // Only the HPSP-20 row is expected afterwards: the device with another name and the one
        // with no name are left out, and the second sighting at -42 adds no row.
        scan.onLeScan(device("00:11:22:33:66:03", null), -40, new byte[0]);
        scan.onLeScan(wristband, -42, new byte[0]);
        idle();

        ListView list = deviceList(picker);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("HPSP-20 00:11:22:33:66:01", rowText(list, 0));
        pick(picker, 0);
        // Picking the row opens one GATT connection to the wristband and removes the scan
        // callback, so the scan stops once a device is chosen.
        assertEquals(1, shadowOf(wristband).getBluetoothGatts().size());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void classicDiscoveryListsEachDeviceOnce() {
        // The dock station type uses classic discovery, which is already running by the time the
        // picker shows.
        MainActivity main = writeWith(DeviceConnectionType.bluetooth_dock_station);
        SelectBtDevicesFragment picker = shownPicker(main);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice station = device("00:11:22:33:66:04", "Dock");
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app().sendBroadcast(found(station));
        app().sendBroadcast(found(device("00:11:22:33:66:05", "Phone")));
        // The dock is reported a second time, which must not add a second row.
        app().sendBroadcast(found(station));
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();

        ListView list = deviceList(picker);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Dock 00:11:22:33:66:04", rowText(list, 0));
        assertEquals("Phone 00:11:22:33:66:05", rowText(list, 1));
    }

    @Test
    public void bluetoothSwitchedOnAtThePromptStartsDiscovery() {
        // With Bluetooth off, opening the picker has to ask for it to be switched on instead of
        // starting discovery.
        shadowOf(adapter).setEnabled(false);
        MainActivity main = writeWith(DeviceConnectionType.bluetooth);
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(prompt);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled before RESULT_OK arrives, as it would be after the user accepts
        // the prompt.
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void locationGrantedAfterTheScanAsksAgainShowsThePickerAgain() {
        // With location denied, the discovery-started broadcast below is the point where the
        // picker notices.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = writeWith(DeviceConnectionType.bluetooth);
        SelectBtDevicesFragment first = shownPicker(main);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        idle();
        // Without location the picker closes and the activity asks for it.
        assertNull(shownPicker(main));
        Intent request = shadowOf(main).getNextStartedActivity();
        // The activity asks for the permission through Dexter's own activity.
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Running Dexter's activity on the recorded request delivers the grant back to the app.
        Robolectric.buildActivity(DexterActivity.class, request).setup();
        idle();
        SelectBtDevicesFragment again = shownPicker(main);
        assertNotNull(again);
        // A new picker instance is shown rather than the closed one reappearing.
        assertNotSame(first, again);
    }

    @Test
    public void pickerRecreatedWithTheActivityKeepsItsTypeAndToken() {
        bindableUartService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().setDeviceConnectionType(DeviceConnectionType.bluetooth_le);
        controller.get().changeActivity(TypeEnum.PLAY_LIST, courseId, 1);
        idle();
        // Recreation destroys the activity and its fragments; the checks below run against the
        // restored ones.
        controller.recreate();
        idle();

        SelectBtDevicesFragment picker = shownPicker(controller.get());
        assertNotNull(picker);
        BluetoothDevice wristband = device("00:11:22:33:66:06", "HPSP-21");
        // A scan result after recreation has to reach the restored picker's list for pick to find
        // row 0.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(wristband, -40, new byte[0]);
        idle();
        // The activity takes the pick under the write_courses token; a lost token throws there.
        pick(picker, 0);
        // The picker closes once the activity has accepted the pick.
        assertNull(shownPicker(controller.get()));
    }

    @Test
    public void closedPickerLeavesNoDiscoveryReceiver() {
        MainActivity main = writeWith(DeviceConnectionType.bluetooth);
        Intent started = new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // The discovery receiver is registered while the picker shows; dismissing it has to
        // unregister that receiver.
        assertTrue(shadowOf(app()).hasReceiverForIntent(started));
        shownPicker(main).dismiss();
        idle();
        assertFalse(shadowOf(app()).hasReceiverForIntent(started));
    }

    @Test
    public void managersCheckTheAdapterAtEachStart() {
        Map<String, Integer> calls = new HashMap<>();
        // The dynamic proxy counts each listener call by method name and returns null, which fits
        // callbacks that return nothing.
        BluetoothDevicesManagerListener listener = (BluetoothDevicesManagerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BluetoothDevicesManagerListener.class},
                (proxy, method, args) -> {
                    calls.merge(method.getName(), 1, Integer::sum);
                    return null;
                });
        // Bluetooth switched off after an earlier start.
        BluetoothDevicesManagerBase classic = BluetoothDevicesManagerBase.createDeviceManager(DeviceConnectionType.bluetooth, app(), listener);
        // The first start runs with Bluetooth on, so the count of 1 below comes only from the
        // second start.
        classic.startDiscovery();
        shadowOf(adapter).setEnabled(false);
        classic.startDiscovery();
        assertEquals(Integer.valueOf(1), calls.get("onBluetoothNotEnabled"));
        // The BLE scan waits for Bluetooth.
        BluetoothDevicesManagerBase le = BluetoothDevicesManagerBase.createDeviceManager(DeviceConnectionType.bluetooth_le, app(), listener);
        le.startDiscovery();
        // The LE manager reports the switched-off adapter as the second call, starts no discovery
        // and registers no scan callback.
        assertEquals(Integer.valueOf(2), calls.get("onBluetoothNotEnabled"));
        assertNull(calls.get("onDiscoveryStarted"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // And is not started without an adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            BluetoothDevicesManagerBase.createDeviceManager(DeviceConnectionType.bluetooth_le, app(), listener).startDiscovery();
            assertEquals(Integer.valueOf(1), calls.get("onBluetoothNotSupported"));
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
        // A restarted scan runs its full 20 s.
        shadowOf(adapter).setEnabled(true);
        // The scan starts at 0 s and is restarted at 10 s; at 25 s it has not finished, but at 30
        // s, 20 s after the restart, it finishes exactly once, so the restart resets the timer.
        le.startDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        le.startDiscovery();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(calls.get("onDiscoveryFinished"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Integer.valueOf(1), calls.get("onDiscoveryFinished"));
    }

    /** Playing a course on a Bluetooth connection without a device asks for one. */
    private MainActivity writeWith(DeviceConnectionType type) {
        MainActivity main = startMainActivity();
        main.setDeviceConnectionType(type);
        main.changeActivity(TypeEnum.PLAY_LIST, courseId, 1);
        idle();
        return main;
    }

    private BluetoothDevice device(String address, String name) {
        // The name is set on the device's shadow, and a null name stands for a device that reports
        // none.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static Intent found(BluetoothDevice device) {
        // A discovery result broadcast carrying the device, as the picker's receiver gets it
        // during classic discovery.
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    private static String rowText(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Builds the row view through the adapter and reads its text1 label, which shows the name
        // and the address.
        TextView row = adapter.getView(position, null, list).findViewById(android.R.id.text1);
        return row.getText().toString();
    }
}
