/*
 * A dialog that discovers Bluetooth devices of a given connection type and reports the device the
 * user taps to the hosting activity, together with a caller-supplied token. onCreate builds the
 * list adapter and a device manager for the type, checks runtime permissions (Bluetooth scan and
 * connect on Android 12 and later, a location permission before that) and starts discovery. The
 * manager then calls back through the listener methods: to ask for Bluetooth or location to be
 * switched on, to add found devices, or to report errors. Results of the enable requests return
 * through onActivityResult, which either restarts discovery or dismisses the dialog. Discovery is
 * cancelled on dismiss, and the manager is released on destroy.
 */
package ru.dravera.hpsp.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.Activity.RESULT_OK;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Locale;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.bluetooth.BluetoothDevicesManagerBase;
import ru.dravera.hpsp.bluetooth.BluetoothDevicesManagerListener;
import ru.dravera.hpsp.device_connection.DeviceConnectionType;
import ru.dravera.hpsp.utils.PermissionUtil;
import ru.dravera.hpsp.utils.PermissionsCallbacks;

public class SelectBtDevicesFragment extends DialogFragment implements BluetoothDevicesManagerListener {
    /**
     * The hosting activity must implement this interface. Each callback carries the token given to
     * newInstance, so the host can tell which request a result answers.
     */
    public interface BtDeviceSelectListener {
        void onBtDeviceSelected(BluetoothDevice device, String token);

        void onBtDiscoveryStartError(String token);
        void onLocationPermissions(String token);
    }

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
     * the Bluetooth prompt apart from the location settings screen.
     */
    private final int REQUEST_ENABLE_BT = 1;
    private final int REQUEST_ENABLE_LOC = 2;

    private static final String LOG_TAG = "SelectBtDevicesFragment";
    private static final String ARG_BLUETOOTH_TYPE = "bluetooth_type";
    private static final String ARG_TOKEN = "token";

    private ArrayAdapter<BluetoothDevice> mBtDevicesListAdapter;

    private BtDeviceSelectListener mListener;

    private ViewSwitcher mViewSwitcher;

    private DeviceConnectionType bluetoothType;

    private BluetoothDevicesManagerBase devicesManager;

    /**
     * Type and token go into the arguments bundle, so a fragment the system recreates keeps them;
     * onCreate reads them back into the fields.
     */
    public static SelectBtDevicesFragment newInstance(DeviceConnectionType bluetoothType, String token) {
        SelectBtDevicesFragment fragment= new SelectBtDevicesFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BLUETOOTH_TYPE, bluetoothType);
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays null until onCreate copies it from the arguments, and it is passed back unchanged in
     * every listener call.
     */
    private String _token = null;

    public SelectBtDevicesFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the constructor is used directly; bluetoothType then
        // stays null and is passed as null to createDeviceManager.
        if (getArguments() != null) {
            bluetoothType = (DeviceConnectionType) getArguments().getSerializable(ARG_BLUETOOTH_TYPE);
            _token = getArguments().getString(ARG_TOKEN);
        }
        final Activity activity = getActivity();
        if(activity != null) {
            // The adapter overrides getView so each row shows the device name followed by its
            // address in android.R.id.text1, reusing convertView when the list recycles a row.
            mBtDevicesListAdapter = new ArrayAdapter<BluetoothDevice>(activity, android.R.layout.select_dialog_item) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    if (convertView == null)
                        convertView = inflater.inflate(android.R.layout.select_dialog_item, parent, false);
                    BluetoothDevice item = getItem(position);
                    TextView text = convertView.findViewById(android.R.id.text1);
                    if (item != null) {
                        // On Android 12 and later, reading the device name needs
                        // BLUETOOTH_CONNECT, so without it the row is returned with its text
                        // untouched.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return convertView;
                        }
                        // For example, a device with no name is shown as "null" followed by a
                        // space and its address, because String.format prints null that way.
                        @SuppressLint("DefaultLocale") String itemText = String.format(Locale.ENGLISH, "%s %s", item.getName(), item.getAddress());
                        text.setText(itemText);
                    }
                    return convertView;
                }
            };
            devicesManager = BluetoothDevicesManagerBase.createDeviceManager(bluetoothType, activity, this);
            // A null manager means no discovery starts and no permission check runs; the dialog
            // still opens with an empty list.
            if(devicesManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent settingsIntent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.fromParts("package", requireContext().getPackageName(), null));

                    final ArrayList<String> permission = new ArrayList<>();
                    permission.add(Manifest.permission.BLUETOOTH_SCAN);
                    permission.add(Manifest.permission.BLUETOOTH_CONNECT);

                    // On Android 12 and later, discovery starts only from the all-granted
                    // callback; if some permission is denied, nothing starts and the dialog stays
                    // open.
                    PermissionUtil.multipleCheckPermission(requireActivity(), permission, new PermissionsCallbacks() {
                                @Override
                                public void somePermissionDenied() {
                                }

                                @Override
                                public void allPermissionsGrantedCallback() {
                                    // BLUETOOTH_SCAN is checked again just before discovery, since
                                    // startDiscovery needs that permission.
                                    if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    devicesManager.startDiscovery();
                                }
                            }, settingsIntent, getString(R.string.location_permission_required),
                            getString(R.string.bt_permission_required_caption));
                } else {
                    // API 28 and below checks the coarse location permission; API 29 and 30 check
                    // the fine one.
                    String locationPermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ?
                            ACCESS_COARSE_LOCATION : ACCESS_FINE_LOCATION;

                    int permissionStatus = ContextCompat.checkSelfPermission(requireContext(),
                            locationPermission);

                    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                        // onAttach runs before onCreate, so mListener is already set here; the
                        // host is asked to obtain location permission and discovery is not
                        // started.
                        mListener.onLocationPermissions(_token);
                    } else {
                        devicesManager.startDiscovery();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A granted result restarts discovery (guarded by the scan permission on Android 12 and
        // later); any other result shows a toast and closes the dialog. Other request codes go to
        // the superclass.
        switch (requestCode)
        {
            case REQUEST_ENABLE_BT:
                if(resultCode== RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    devicesManager.startDiscovery();
                } else {
                    Toast.makeText(getActivity(), R.string.enabled_bt_required, Toast.LENGTH_SHORT).show();
                    dismiss();
                }
                break;
            case REQUEST_ENABLE_LOC:
                if(resultCode==RESULT_OK) {
                    devicesManager.startDiscovery();
                } else {
                    Toast.makeText(getActivity(), R.string.enabled_loc_required, Toast.LENGTH_SHORT).show();
                    dismiss();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with no parent because the AlertDialog supplies one through
        // setView.
        mViewSwitcher = (ViewSwitcher) getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_select_bt_device, null);

        final ListView btDevicesListView = mViewSwitcher.findViewById(R.id.bt_devices_list_view);
        btDevicesListView.setAdapter(mBtDevicesListAdapter);
        btDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps are ignored once the listener is cleared in onDetach. Otherwise discovery
                // is cancelled before the selected device and token are reported, and the dialog
                // is closed.
                if (mListener != null) {
                    devicesManager.cancelDiscovery();
                    mListener.onBtDeviceSelected(mBtDevicesListAdapter.getItem(position), _token);
                    dismiss();
                }
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mViewSwitcher)
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel());
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement BtDeviceSelectListener, because every result is delivered
        // through that cast; any other activity fails at attach time.
        if (!(activity instanceof BtDeviceSelectListener)) {
            throw new RuntimeException(activity.toString()
                    + " must implement BtDeviceSelectListener");
        }

        mListener = (BtDeviceSelectListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, getContext() also returns null, which is what the discovery callbacks below
        // check before using mListener.
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every way of closing the dialog, whether a selection, Cancel, an error or a denied
        // enable request, passes through here, so a running scan does not outlive the dialog.
        if(devicesManager != null) {
            devicesManager.cancelDiscovery();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(devicesManager != null) {
            devicesManager.release();
        }
    }


    @Override
    public void onBluetoothNotSupported() {
        Toast.makeText(getActivity(), R.string.no_bt_support, Toast.LENGTH_SHORT).show();
        dismiss();
    }

    @Override
    public void onBluetoothNotEnabled() {
        // Shows the system prompt to switch Bluetooth on; its result returns to onActivityResult
        // under REQUEST_ENABLE_BT.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void onNeedEnableLocation() {
        // Opens the system location settings; when they close, the result arrives under
        // REQUEST_ENABLE_LOC.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_LOC);
    }

    @Override
    public void onCheckLocationPermission() {

    }

    @Override
    public void onDiscoveryStartedError() {
        Log.d(LOG_TAG, "Discovery start error\n");
        if(getContext() != null) {
            // A missing fine location permission is reported as a permission problem, anything
            // else as a plain start error; in both cases the dialog closes.
            int permissionStatus = ContextCompat.checkSelfPermission(getContext(), ACCESS_FINE_LOCATION);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                mListener.onLocationPermissions(_token);
            } else {
                mListener.onBtDiscoveryStartError(_token);
            }
            dismiss();
        }
    }



    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // The emptiness check runs before the add, so the switcher advances only for the first
        // device. For example, the first device flips the view and makes the size 1, while the
        // second leaves the view as it is.
        if (mBtDevicesListAdapter.isEmpty()) {
            mViewSwitcher.showNext();
        }
        mBtDevicesListAdapter.add(device);
        mBtDevicesListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDiscoveryStarted()
    {
        if(getContext() != null) {
            // Without coarse location the dialog is closed and the host is asked for permission;
            // the list is still cleared afterwards.
            int permissionStatus = ContextCompat.checkSelfPermission(getContext(), ACCESS_COARSE_LOCATION);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                dismiss();
                mListener.onLocationPermissions(_token);
            }
        }
        // Clearing at every start keeps a restarted scan from listing devices from the previous
        // run twice.
        mBtDevicesListAdapter.clear();
    }

    @Override
    public void onDiscoveryFinished() {
        // When no device arrived, this takes the same switcher step that onDeviceFound takes for
        // the first device, so the view has advanced once either way when discovery ends.
        if (mBtDevicesListAdapter.isEmpty()) {
            mViewSwitcher.showNext();
        }
    }

    @Override
    public void onDevicesNotFound()
    {
        Log.d(LOG_TAG, "No devices found\n");
        // The selection dialog is cancelled first. Then either the host is asked for location
        // permission, or a separate "device not found" alert is shown on the same context, whose
        // OK button only closes it.
        Dialog dialog = getDialog();
        if(dialog != null)
            dialog.cancel();
        Context context = getContext();
        if(context != null) {

            int permissionStatus = ContextCompat.checkSelfPermission(getContext(), ACCESS_COARSE_LOCATION);
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                dismiss();
                mListener.onLocationPermissions(_token);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.device_not_found)
                        .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                            // do nothing
                        }).show();
            }
        }
    }
}
