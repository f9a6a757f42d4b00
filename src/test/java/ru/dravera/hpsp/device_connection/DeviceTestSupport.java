/*
 * Holds the steps the device tests share, all run against Robolectric's main looper. The helpers
 * start MainActivity, make Bluetooth and location usable, register UartService for binding, find
 * the shown device picker and click its entries, deliver a BLE scan result and store a course in
 * the app database. Most helpers idle the main looper after acting, so posted UI work has run
 * before the caller asserts; waitFor repeats that idling while background threads do their part.
 */
package ru.dravera.hpsp.device_connection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.bluetooth.UartService;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.fragment.SelectBtDevicesFragment;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CourseProgram;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.model.ProgramContent;

/**
 * Shared steps of the device tests: the main looper, the Bluetooth setup, the picker dialog, the
 * course server stand-in and a course in the local database.
 */
public final class DeviceTestSupport {
    /** Five records: 1000.00 Hz to 1000.04 Hz, 60 s to 64 s. */
    public static final int[][] EXAMPLE_COURSE = {
            {100000, 60}, {100001, 61}, {100002, 62}, {100003, 63}, {100004, 64}};


    /**
     * Only static helpers; no instances.
     */
    private DeviceTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        // The deadline is fixed once; the condition is checked after every idle, so a condition
        // that becomes true on the last pass still passes.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs the callbacks posted to the main thread, e.g. the Wristband's replies and the
            // dialog updates.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            try {
                // The short sleep lets background threads make progress between passes; fail ends
                // the loop by throwing.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MainActivity startMainActivity() {
        // setup() carries the activity through create, start and resume; the idle then runs what
        // those steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static void clickDrawer(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Clicks the entry through the list itself, with the row view built from its adapter, as a
        // tap would.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
    }

    /** Bluetooth on, its permissions and location granted, GPS on. */
    public static void bluetoothReady() {
        // Grants both the scan and connect permissions and the location permissions, so the app
        // passes whichever set it checks.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned on as well as the adapter, since Bluetooth discovery here is expected to
        // need location on too.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Lets bindService reach UartService, as the system does for a declared service. */
    public static UartService bindableUartService() {
        // setupService runs the service's creation; its onBind binder is then registered, so the
        // app's bindService to this component receives it.
        UartService service = Robolectric.setupService(UartService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), UartService.class), service.onBind(null));
        return service;
    }

    public static SelectBtDevicesFragment shownPicker(MainActivity main) {
        // Idles first so a dialog whose showing was posted has appeared. The first
        // SelectBtDevicesFragment with a showing dialog is returned, or null if there is none.
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SelectBtDevicesFragment) {
                SelectBtDevicesFragment picker = (SelectBtDevicesFragment) fragment;
                if (picker.getDialog() != null && picker.getDialog().isShowing())
                    return picker;
            }
        }
        return null;
    }

    public static ListView deviceList(SelectBtDevicesFragment picker) {
        assertNotNull("device picker shown", picker);
        // The list lives in the dialog's view, not the fragment's, so it is looked up through
        // getDialog.
        return picker.getDialog().findViewById(R.id.bt_devices_list_view);
    }

    public static void pick(SelectBtDevicesFragment picker, int position) {
        ListView list = deviceList(picker);
        // Same click as a tap on the row at position; the idle runs what the pick starts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The BLE scan of the shown picker finds the device and the user picks it. */
    public static void pickByLeScan(MainActivity main, BluetoothDevice device) {
        SelectBtDevicesFragment picker = shownPicker(main);
        assertNotNull("device picker shown", picker);
        // Needs exactly one active LE scan callback; the device is reported with an RSSI of -40
        // and an empty scan record.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(device, -40, new byte[0]);
        idle();
        // Position 0 assumes the scanned device is the only one listed.
        pick(picker, 0);
    }

    /** A course of one program with the given {frequency, duration} records; returns its id. */
    public static long addCourse(int[][] records) {
        // Course, program and link are stored first, then one content row per record in array
        // order. An empty array leaves the program with no content.
        DatabaseHandler db = new DatabaseHandler(app());
        long courseId = db.addCourse(new Course("Device test course"));
        long programId = db.addProgram(new Program("Device test program"));
        db.addCourseProgram(new CourseProgram(courseId, programId));
        for (int[] record : records) {
            db.addProgramContent(new ProgramContent(programId, record[0], record[1]));
        }
        return courseId;
    }
}
