/*
 * Hosts the app's main screen. It applies the saved language, builds the navigation drawer, swaps
 * screens inside R.id.container and runs Play in-app updates through AppUpdateManager. It owns one
 * DeviceConnection, which setDeviceConnectionType recreates from a type stored in default
 * SharedPreferences. As that connection's listener, it feeds startTask, progressTask, doneTask,
 * errorTask and messageTask into one shared ProgressDialog on the UI thread. Wristband actions
 * pass a string token from a drawer item to SelectBtDevicesFragment, then back through
 * onBtDeviceSelected, the runtime permission checks and useSelectedDevice, which branches on that
 * token. currentTaskToken carries a token across the location-permission round trip.
 */
package ru.dravera.hpsp;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.json.JSONException;

import ru.dravera.hpsp.adapter.DrawerListMenuAdapter;
import ru.dravera.hpsp.api.WebKlinikaApi;
import ru.dravera.hpsp.database.AsyncTasks.GetFirmwareDataTask;
import ru.dravera.hpsp.database.AsyncTasks.GetUserInfoTask;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.device_connection.DeviceConnection;
import ru.dravera.hpsp.device_connection.DeviceConnectionBluetoothBase;
import ru.dravera.hpsp.device_connection.DeviceConnectionBluetoothLE;
import ru.dravera.hpsp.device_connection.DeviceConnectionListener;
import ru.dravera.hpsp.device_connection.DeviceConnectionType;
import ru.dravera.hpsp.device_connection.le_tasks.GetFirmwareVersion;
import ru.dravera.hpsp.device_connection.le_tasks.GetHeartrateDataTask;
import ru.dravera.hpsp.fragment.AdvertisementsFragment;
import ru.dravera.hpsp.fragment.CoursesListFragment;
import ru.dravera.hpsp.fragment.CoursesUpdateFragment;
import ru.dravera.hpsp.fragment.IOnBackPressed;
import ru.dravera.hpsp.fragment.MainListFragment;
import ru.dravera.hpsp.fragment.PlayListFullFragment;
import ru.dravera.hpsp.fragment.SelectBtDevicesFragment;
import ru.dravera.hpsp.fragment.SettingsFragment;
import ru.dravera.hpsp.fragment.WebKlinikaLoginFragment;
import ru.dravera.hpsp.model.WebclinicServerException;
import ru.dravera.hpsp.oldact.AlarmClockActivity;
import ru.dravera.hpsp.oldact.CoursesEdit;
import ru.dravera.hpsp.utils.PermissionCallbacks;
import ru.dravera.hpsp.utils.PermissionUtil;
import ru.dravera.hpsp.utils.PermissionsCallbacks;

/**
 * Receives device choices from SelectBtDevicesFragment and callbacks from the current
 * DeviceConnection. Both arrive with the token that started the flow, so that token decides what
 * happens next.
 */
public class MainActivity extends AppCompatActivity implements SelectBtDevicesFragment.BtDeviceSelectListener, DeviceConnectionListener {
    private static final String TAG = "MainActivity";
    public static final String OPEN_COARSE = "OPEN_COARSE";
    /**
     * Request code that requestAccessCoarseLocationPermission passes to
     * ActivityCompat.requestPermissions along with ACCESS_FINE_LOCATION.
     */
    private static final int APP_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 0;
    private DrawerLayout mDrawerLayout;
    private DatabaseHandler databaseHandler;
    private DeviceConnection deviceConnection;
    /**
     * Preference key for the integer value of the chosen DeviceConnectionType. onCreate reads it
     * with a default of 1, and setDeviceConnectionType writes it again on every change.
     */
    private static String DEVICE_CONNECTION_KEY = "device_connection";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request code for the app-details settings screen, which opens when a location rationale
     * should be shown.
     */
    private int REQUEST_PERMISSION_SETTING = 105;
    /**
     * Request code given to startUpdateFlowForResult so the result of the update flow can be
     * identified.
     */
    private int UPDATE_REQUEST_CODE = 10000;
    /**
     * startUpdateManager compares staleness against this first. At or above it, with FLEXIBLE
     * allowed, it registers updatedListener and keeps the flexible flow.
     */
    private int DAYS_FOR_SELF_UPDATE = 3; // Пришло время для самообновления
    /**
     * Checked only when the first staleness branch was not taken. Reaching it switches the flow to
     * IMMEDIATE, provided that type is allowed.
     */
    private int DAYS_FOR_FLEXIBLE_UPDATE = 7; // Пришло время для гибкого обновления

    /**
     * Assigned in startUpdateManager, which onCreate calls. onPause and onResume use it without a
     * null check, so they rely on onCreate having run.
     */
    AppUpdateManager appUpdateManager;
    /**
     * Follows a flexible download. When the state reaches DOWNLOADED, it unregisters itself before
     * offering the restart snackbar, so one registration produces at most one snackbar.
     */
    private final InstallStateUpdatedListener updatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADING) ;
            else if (state.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.unregisterListener(updatedListener);
                popupSnackbarForCompleteUpdate();
            }
        }
    };

    /**
     * Token of the flow that is waiting for a location-permission result.
     * requestAccessCoarseLocationPermission and onLocationPermissions set it; the granted callback
     * in checkAccessLocationPermission uses it and then sets it back to null.
     */
    private String currentTaskToken = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so any locale change is in place before
        // the layout is inflated. Nothing changes when the current and saved languages already
        // match.
        final LocaleManager localeManager = LocaleManager.getInstance();
        String currentLang = localeManager.getCurrentLanguage(this);
        String lang = localeManager.getSavedLanguage(this);
        if (!currentLang.equals(lang)){
            localeManager.updateLanguage(this, lang);
        }
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the framework rejects
        // window features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The StartApplication event goes both to Firebase Analytics and to
        // YandexAppMetricaAccessor on every creation, including recreation after a configuration
        // change.
        mFirebaseAnalytics.logEvent("StartApplication", null);
        YandexAppMetricaAccessor.reportEvent("StartApplication", null);
        String[] list_menu = getResources().getStringArray(R.array.drawer_menu_entries);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbarMenu);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The toggle links the toolbar's navigation icon to the drawer. syncState matches the icon
        // to the drawer's current open or closed state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        // The close button inside the drawer acts only when the drawer is open on the START side.
        findViewById(R.id.imageButtonClose).setOnClickListener(view -> {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) mDrawerLayout.closeDrawer(Gravity.START);
        });

        ListView listView = mDrawerLayout.findViewById(R.id.drawer_list);
        listView.setAdapter(new DrawerListMenuAdapter(this, list_menu));
        // Positions follow the order of R.array.drawer_menu_entries, so reordering that array
        // changes which action each index runs. Position 1 opens the editor through changeActivity
        // with id 0 and coef 1, which also refreshes user info. An index not listed here does
        // nothing except close the drawer.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            switch (i) {
                case 0:
                    changeFragment(TypeEnum.PLAY_LIST, -1);
                    break;
                case 1:
                    changeActivity(TypeEnum.EDITOR, 0, 1);
                    break;
                case 2:
                    showAuthorizationDialog(null);
                    break;
                case 3:
                    showCoursesUpdateFragment(null, true, null);
                    break;
                case 4:
                    sendDataFromWristband();
                    break;
                case 5:
                    showAdvertisementsFragment();
                    break;
                case 6:
                    showSettingFragment();
                    break;
                case 7:
                    uploadFirmwareToWristband();
                    break;
                case 8:
                    logout();
                    break;
            }
            mDrawerLayout.closeDrawer(mDrawerLayout.findViewById(R.id.drawer_panel));
        });

        // Show the app version in the drawer
        TextView textView = mDrawerLayout.findViewById(R.id.app_name_textview);
        // The version name fills the placeholder in R.string.app_version.
        textView.setText(String.format(getResources().getString(R.string.app_version), BuildConfig.VERSION_NAME));
        // A launch intent with a nonzero OPEN_COARSE id opens that item's full playlist directly.
        // Without the extra, the default 0 leads to the main list with id -1, which also clears
        // the back stack.
        final long openID = getIntent().getLongExtra(OPEN_COARSE, 0);
        if (openID != 0)
            changeFragment(TypeEnum.PLAY_LIST_FULL, openID);
        else
            changeFragment(TypeEnum.PLAY_LIST, -1);
        // Default 1 applies when nothing has been saved yet; DeviceConnectionType.getValueForInt
        // decides which type it maps to. setDeviceConnectionType also writes the resulting value
        // back to preferences.
        int connection_type_int = PreferenceManager.getDefaultSharedPreferences(this).getInt(DEVICE_CONNECTION_KEY, 1);
        DeviceConnectionType deviceConnectionType = DeviceConnectionType.getValueForInt(connection_type_int);
        setDeviceConnectionType(deviceConnectionType);
        // Assigns appUpdateManager, which onPause and onResume later use without a null check.
        startUpdateManager();
        updateUserInfo();
    }

    /**
     * Asks Play for update info asynchronously and, when an update is available, picks the flow
     * from its staleness. With staleDays 4 and FLEXIBLE allowed, it registers updatedListener and
     * starts a flexible flow. With staleDays 8, FLEXIBLE not allowed and IMMEDIATE allowed, it
     * switches to IMMEDIATE. With staleDays null or 2, it starts a flexible flow without the
     * listener. If no update is available but a download already finished, it only shows the
     * restart snackbar.
     */
    private void startUpdateManager() {
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

                int flowType = AppUpdateType.FLEXIBLE;
                Integer staleDays = appUpdateInfo.clientVersionStalenessDays();
                if (staleDays != null) {
                    if (staleDays >= DAYS_FOR_SELF_UPDATE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        appUpdateManager.registerListener(updatedListener);
                        Log.i("UpdateListener", "register listener");
                    } else if (staleDays >= DAYS_FOR_FLEXIBLE_UPDATE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        flowType = AppUpdateType.IMMEDIATE;
                    }
                }
                try {
                    if (flowType == AppUpdateType.IMMEDIATE) {
                        // finish() only marks the activity for finishing, so
                        // startUpdateFlowForResult just below still launches from this instance.
                        this.finish();
                    }
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            flowType,
                            // The current activity making the update request.
                            this,
                            // Include a request code to later monitor this update request.
                            UPDATE_REQUEST_CODE);
                } catch (IntentSender.SendIntentException e) {
                    // A failed launch is only logged. Update info is fetched again only the next
                    // time onCreate calls startUpdateManager.
                    e.printStackTrace();
                }
            } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                // After the update is downloaded, show a notification
                // and request user confirmation to restart the app.
                popupSnackbarForCompleteUpdate();
            }
        });
    }

    /**
     * Removes the stored token and sid, then reruns GetUserInfoTask, the same task that onCreate
     * and changeActivity start, now without credentials.
     */
    private void logout() {
        WebKlinikaApi.removeAuthTokenAndSid(getApplicationContext());
        new GetUserInfoTask().execute(this);
    }

    /**
     * Any RuntimeException thrown while starting the task is logged and swallowed, so onCreate and
     * changeActivity continue afterwards.
     */
    private void updateUserInfo() {
        try {
            new GetUserInfoTask().execute(this);
        } catch (RuntimeException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The English fallback texts are used only when getResources() returns null. The snackbar
     * stays until it is dismissed, and its action calls completeUpdate, which installs the
     * downloaded update and restarts the app.
     */
    private void popupSnackbarForCompleteUpdate() {
        String restart = "RESTART";
        String downloaded = "An update has just been downloaded.";
        if (getResources() != null) {
            restart = getResources().getString(R.string.restart_caption);
            downloaded = getResources().getString(R.string.app_update_downloaded);
        }
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.drawer_layout),
                        downloaded,
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(restart, view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(
                getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in the saved locale before the activity uses it, so resources
        // resolved through this activity follow that language.
        super.attachBaseContext(LocaleManager.getInstance().updateLanguage(base));
    }

    @Override
    public void onBackPressed() {
        // An open drawer is only closed. A fragment implementing IOnBackPressed that returns true
        // consumes Back. Otherwise any
        // screen other than the main list goes back to the main list, and Back on the main list
        // uses the default behaviour.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        } else if (fragment instanceof IOnBackPressed &&
                ((IOnBackPressed) fragment).onBackPressed()) {
            return;
        }
        // changeFragment with -1 pops the whole back stack. Back from any nested screen therefore
        // lands on a fresh main list, not on the screen before it.
        if (!(fragment instanceof MainListFragment))
            changeFragment(TypeEnum.PLAY_LIST, -1);
        else
            super.onBackPressed();
    }

    /**
     * Saves the token for the permission result. If a rationale for ACCESS_FINE_LOCATION should be
     * shown, it opens the app's settings page; otherwise it asks the system using request code 0.
     */
    private void requestAccessCoarseLocationPermission(String token) {
        Log.v(TAG, "Asking for ACCESS_COARSE_LOCATION permission");
        currentTaskToken = token;
        // shouldShowRequestPermissionRationale exists only from API 23. Short-circuit evaluation
        // ensures older devices never reach that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    APP_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Builds the app-details settings intent and passes it to
     * PermissionUtil.simpleCheckPermission, together with the two location texts and the grant and
     * denial callbacks.
     */
    private void checkAccessLocationPermission() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        String permission;
        // Up to API 28 (P) coarse location is checked, and from API 29 fine location, because
        // Bluetooth scanning on Android 10 and later needs fine location.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        } else {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        Log.v(TAG, String.format("Checking %s permission", permission));
        PermissionUtil.simpleCheckPermission(this, permission,
                new PermissionCallbacks() {
                    @Override
                    public void grantedCallback(PermissionGrantedResponse permissionGrantedResponse) {
                        Log.d(TAG, String.format("%s permission is GRANTED", permissionGrantedResponse.getPermissionName()));
                        // On grant, the waiting flow resumes with its saved token and the token is
                        // then cleared. A null token makes showBTDeviceDiscoveryDialog do nothing.
                        showBTDeviceDiscoveryDialog(currentTaskToken);
                        currentTaskToken = null;
                    }

                    @Override
                    public void deniedCallback(PermissionDeniedResponse permissionDeniedResponse) {
                        Log.d(TAG, String.format("%s permission is NOT GRANTED", permissionDeniedResponse.getPermissionName()));
                        Toast.makeText(getBaseContext(), "Передача по Bluetooth отключена. Включен аудио режим", Toast.LENGTH_LONG).show();
                        // On denial the connection switches to audio. Because
                        // setDeviceConnectionType also saves that choice, later launches start in
                        // audio mode too. The toast tells the user that Bluetooth transfer is off
                        // and audio mode is on.
                        setDeviceConnectionType(DeviceConnectionType.audio);
                    }
                },
                intent,
                getString(R.string.location_permission_required),
                getString(R.string.location_permission_required_caption));
    }

    public void showAuthorizationDialog(String token) {
        WebKlinikaLoginFragment webKlinikaLoginFragment = new WebKlinikaLoginFragment();
        // The token becomes the login fragment's result key; the drawer passes null.
        webKlinikaLoginFragment.setResultKey(token);
        showFragment(webKlinikaLoginFragment);
    }

    /**
     * Checks run in order. The connection must be bluetooth_le, or the settings screen opens. Then
     * a WebKlinikaApi sid must exist, or the login screen opens. Only then does the device picker
     * open with token get_data, which later reaches useSelectedDevice.
     */
    private void sendDataFromWristband() {
        if (!(deviceConnection.getDeviceConnectionType() == DeviceConnectionType.bluetooth_le)) {
            Toast.makeText(this, R.string.need_wristband, Toast.LENGTH_LONG).show();
            showSettingFragment();
        } else if (new WebKlinikaApi(this).getSid() == null) {
            Toast.makeText(this, R.string.authorization_required,
                    Toast.LENGTH_LONG).show();
            showAuthorizationDialog(null);
        } else {
            SelectBtDevicesFragment fragment = SelectBtDevicesFragment.newInstance(deviceConnection.getDeviceConnectionType(), "get_data");
            fragment.show(getSupportFragmentManager(), fragment.getTag());
        }
    }

    /**
     * Makes the same checks as sendDataFromWristband in the opposite order, authorization first,
     * so a logged-out user with a non-LE connection sees the login screen. The upload_firmware
     * token selects the firmware branch in useSelectedDevice.
     */
    private void uploadFirmwareToWristband() {
        if (new WebKlinikaApi(this).getSid() == null) {
            Toast.makeText(this, R.string.authorization_required,
                    Toast.LENGTH_LONG).show();
            showAuthorizationDialog(null);
        } else if (!(deviceConnection.getDeviceConnectionType() == DeviceConnectionType.bluetooth_le)) {
            Toast.makeText(this, R.string.need_wristband, Toast.LENGTH_LONG).show();
            showSettingFragment();
        } else {
            SelectBtDevicesFragment fragment =
                    SelectBtDevicesFragment.newInstance(deviceConnection.getDeviceConnectionType(),
                            "upload_firmware");
            fragment.show(getSupportFragmentManager(), fragment.getTag());
        }
    }

    private void showAdvertisementsFragment() {
        AdvertisementsFragment advertisementsFragment = new AdvertisementsFragment();
        showFragment(advertisementsFragment);
    }

    private void showSettingFragment() {
        SettingsFragment settingsFragment = new SettingsFragment();
        showFragment(settingsFragment);
    }

    /**
     * Every instance opened here has auto close turned off and takes the token as its result key.
     * The drawer passes a null token, downloadAll true and no extra data.
     */
    public void showCoursesUpdateFragment(String token, boolean downloadAll, Object extraData) {
        CoursesUpdateFragment coursesUpdateFragment = new CoursesUpdateFragment(downloadAll, extraData);
        coursesUpdateFragment.setAutoClose(false);
        coursesUpdateFragment.setResultKey(token);
        showFragment(coursesUpdateFragment);
    }

    public void setSubscriptionDate() {
    }

    /**
     * Replaces whatever the container holds and records the transaction on the back stack. Back
     * then returns such a screen to the main list through onBackPressed.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Creates the DatabaseHandler on first request and returns that same instance afterwards, with
     * no synchronization around the null check.
     */
    public DatabaseHandler getDatabaseHandler() {
        if (databaseHandler == null)
            databaseHandler = new DatabaseHandler(this);
        return databaseHandler;
    }

    public void changeFragment(TypeEnum typeEnum, long id) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After state is saved, committing would throw IllegalStateException, so the call returns
        // silently and the requested screen is not shown.
        if (fragmentManager.isStateSaved()) return;
        FragmentTransaction fragmentTransaction;
        switch (typeEnum) {
            case PLAY_LIST:
                fragmentTransaction = fragmentManager.beginTransaction().replace(R.id.container,
                        MainListFragment.newInstance(id));
                // A non-negative id opens a nested list and keeps a way back. A negative id, such
                // as the -1 used by the drawer and Back, pops every back-stack entry first, so the
                // main list becomes the root.
                if (id >= 0) {
                    fragmentTransaction.addToBackStack(null);
                } else {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                fragmentTransaction.commit();
                break;
            case PLAY_LIST_FULL:
                fragmentTransaction = fragmentManager.beginTransaction().replace(R.id.container,
                        PlayListFullFragment.newInstance(id));
                fragmentTransaction.addToBackStack(null).commit();
                break;
            case SHOW_GROUP:
                fragmentTransaction = fragmentManager.beginTransaction().replace(R.id.container,
                        CoursesListFragment.newInstance(id));
                fragmentTransaction.addToBackStack(null).commit();
                break;
        }
    }

    public void changeActivity(TypeEnum typeEnum, long id, double coef) {
        switch (typeEnum) {
            case ALARM:
            case EDITOR:
                // ALARM and EDITOR only start the matching activity. The playlist types send
                // courses to the device through writeCourses instead.
                startActivity(new Intent(this, (typeEnum == TypeEnum.ALARM) ? AlarmClockActivity.class : CoursesEdit.class));
                break;
            case PLAY_LIST:
            case PLAY_LIST_FULL:
            case PLAY_CATEGORIES:
                writeCourses(typeEnum, id, coef);
                break;
            default:
                break;
        }
        // Runs for every type, including those that fall into default.
        updateUserInfo();
    }

    /**
     * The connection's writeCourses takes no arguments, so the id, type and coef must be set on
     * it before it is called.
     */
    private void writeCourses(TypeEnum typeEnum, long id, double coef) {
        deviceConnection.setmId(id);
        deviceConnection.setTypeEnum(typeEnum);
        deviceConnection.setCoef(coef);
        deviceConnection.writeCourses();
    }

    @Override
    public void needBTDevice(String token) {
        // The connection calls this when it needs a device, and the token is passed on to the
        // picker.
        showBTDeviceDiscoveryDialog(token);
    }

    /**
     * One dialog shared by all task callbacks. startTask creates it when needed and reuses it
     * afterwards. progressTask, doneTask, errorTask and messageTask use it directly, so they
     * expect startTask to have run first.
     */
    public ProgressDialog dialog = null;

    @Override
    public void startTask(String token) {
        // Callbacks can arrive on any thread, so all dialog work is posted to the UI thread.
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog(this);
            }
            // Only write_courses and get_data set a title and message. Any other token keeps
            // whatever text an earlier task left on the reused dialog.
            if (token != null) {
                if (token.equals("write_courses")) {
                    dialog.setTitle(getString(R.string.data_transfer_to_device));
                    dialog.setMessage(getString(R.string.connecting_to_device));
                } else if (token.equals("get_data")) {
                    dialog.setTitle(getString(R.string.send_data_from_wristband));
                    dialog.setMessage(getString(R.string.connecting_to_device));
                }
            }
            // The OK button is added before show but can only be disabled after it, because
            // getButton returns the button only once the dialog is showing. Since the dialog is
            // neither cancelable nor closed by an outside touch, it stays open until doneTask or
            // errorTask enables OK.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog1, which) -> dialog1.dismiss());
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        });
    }

    @Override
    public void progressTask(String token, int percent) {
        runOnUiThread(() -> {
            dialog.setIndeterminateDrawable(null);
            // percent fills the placeholder in R.string.data_transfer_progress; the button state
            // does not change.
            dialog.setMessage(String.format(getString(R.string.data_transfer_progress), percent));
        });
    }

    @Override
    public void doneTask(String token) {
        runOnUiThread(() -> {
            dialog.setIndeterminateDrawable(null);
            dialog.setMessage(getString(R.string.data_transfer_succeeded));
            // Enabling OK gives the user the only way to close the dialog once the transfer has
            // succeeded.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        });
    }

    @Override
    public void errorTask(String token) {
        runOnUiThread(() -> {
            dialog.setIndeterminateDrawable(null);
            // A failure also enables OK, so the dialog can be closed whatever the outcome.
            dialog.setMessage(getString(R.string.data_transfer_failed));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        });
    }

    @Override
    public void messageTask(String token, int textId) {
        runOnUiThread(() -> {
            dialog.setIndeterminateDrawable(null);
            // Replaces the message with a string resource and leaves the button state as it is.
            dialog.setMessage(getString(textId));
        });
    }

    /**
     * Overload that takes literal text instead of a resource id.
     */
    public void messageTask(String token, String message) {
        runOnUiThread(() -> {
            dialog.setIndeterminateDrawable(null);
            dialog.setMessage(message);
        });
    }

    private void showBTDeviceDiscoveryDialog(String token) {
        // A null token opens nothing, which is how a cleared currentTaskToken ends a flow quietly.
        if (token != null) {
            SelectBtDevicesFragment fragment = SelectBtDevicesFragment.newInstance(deviceConnection.getDeviceConnectionType(), token);
            fragment.show(getSupportFragmentManager(), fragment.getTag());
        }
    }

    @Override
    public void onBtDeviceSelected(BluetoothDevice btDevice, String token) {
        // From API 31 (S), BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested together before the
        // device is used; older versions use it at once. If either is denied, the empty callback
        // drops the selection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getBaseContext().getPackageName(), null);
            intent.setData(uri);
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            PermissionUtil.multipleCheckPermission(this, permissions, new PermissionsCallbacks() {
                @Override
                public void allPermissionsGrantedCallback() {
                    // BLUETOOTH_SCAN is checked again right before use; if it is not granted, the
                    // device is not used.
                    if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    useSelectedDevice(btDevice, token);
                }

                @Override
                public void somePermissionDenied() { }
            }, intent, getString(R.string.location_permission_required), getString(R.string.bt_permission_required_caption));
        } else {
            useSelectedDevice(btDevice, token);
        }
    }

    /**
     * The connection must be a DeviceConnectionBluetoothBase, and for the two tokens handled below
     * also a DeviceConnectionBluetoothLE, or the casts throw ClassCastException. The token must
     * not be null; showBTDeviceDiscoveryDialog ensures this for pickers it opens. Any other token,
     * such as write_courses, stops once the device is set on the connection.
     */
    void useSelectedDevice(BluetoothDevice btDevice, String token) {
        ((DeviceConnectionBluetoothBase) deviceConnection).setBtDevice(btDevice, token);
        if (token.equals("get_data")) {
            ((DeviceConnectionBluetoothLE) deviceConnection).getData(response -> {
                // A null response means the read failed. A response of another type, or one with
                // no items, counts as empty. Either case stops with a toast before any network
                // work.
                if (response == null) {
                    Toast.makeText(this, R.string.get_bt_data_error, Toast.LENGTH_LONG).show();
                    return;
                } else if (!(response instanceof GetHeartrateDataTask.GetDataResponse) || ((GetHeartrateDataTask.GetDataResponse) response).size() == 0) {
                    Toast.makeText(this, R.string.bt_data_empty, Toast.LENGTH_LONG).show();
                    return;
                }
                // The upload runs on a new single-thread executor because network calls are not
                // allowed on the UI thread. The final toast is posted back with runOnUiThread.
                Executors.newSingleThreadExecutor().execute(() -> {
                    WebKlinikaApi webKlinikaApi = new WebKlinikaApi(this);
                    String message = "";
                    // The sid is checked again on the worker thread. Without it nothing is posted,
                    // and the toast asks the user to authorize.
                    if (webKlinikaApi.getSid() != null) {
                        WebKlinikaApi.PostHealthDataRequest postHealthDataRequest;
                        // Each item is posted separately. A failure sets the error, which a later
                        // success does not overwrite, so success is reported only if all were sent.
                        for (GetHeartrateDataTask.DataResponseItem item : ((GetHeartrateDataTask.GetDataResponse) response).getList()) {
                            postHealthDataRequest = webKlinikaApi.new PostHealthDataRequest(item.getPulse(),
                                    item.getOximetry(),
                                    item.getResearch_date());
                            try {
                                postHealthDataRequest.postRequest(webKlinikaApi);
                                // Example with three items where the second fails: item 1 sets the
                                // sent text, item 2 replaces it with the error text, and item 3
                                // keeps the error because message is no longer empty.
                                if (message.isEmpty())
                                    message = getResources().getString(R.string.bt_data_sended);
                            } catch (IOException | WebclinicServerException | JSONException e) {
                                e.printStackTrace();
                                message = getResources().getString(R.string.send_bt_data_error);
                            }
                        }
                    } else {
                        message = getResources().getString(R.string.authorization_required);
                    }
                    // Copied into an effectively final local, since the lambda below cannot
                    // capture the reassigned message.
                    String finalMessage = message;
                    runOnUiThread(() -> Toast.makeText(this, finalMessage, Toast.LENGTH_LONG).show());
                });
            });
        } else if (token.equals("upload_firmware")) {
            ((DeviceConnectionBluetoothLE) deviceConnection).getFirmware((response, fragment) -> {
                if (response == null) {
                    return;
                } else if (!(response instanceof GetFirmwareVersion.GetDataResponse) || ((GetFirmwareVersion.GetDataResponse) response).getFirmware() ==  null) {
                    return;
                }
                new GetFirmwareDataTask(this,
                        (GetFirmwareVersion.GetDataResponse) response, fragment
                ).execute();
            });
        }
    }

    @Override
    public void onLocationPermissions(String token) {
        // The token is saved first, because checkAccessLocationPermission reads currentTaskToken
        // only inside its granted callback.
        currentTaskToken = token;
        checkAccessLocationPermission();
    }


    @Override
    public void onBtDiscoveryStartError(String token) {
        // Shown for any failure to start discovery, whatever the token. The message reports an
        // error while searching for Bluetooth devices.
        new AlertDialog.Builder(this)
                .setTitle("Bluetooth")
                .setMessage("Ошибка поиска Bluetooth устройств")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                .show();
    }

    public DeviceConnectionType getDeviceConnectionType() {
        // Returns null until setDeviceConnectionType has run, which onCreate calls.
        if (deviceConnection == null) {
            return null;
        }
        return deviceConnection.getDeviceConnectionType();
    }

    public void setDeviceConnectionType(DeviceConnectionType deviceConnectionType) {
        // Builds a new connection from the factory and registers this activity as its listener. It
        // then stores the type's integer value under DEVICE_CONNECTION_KEY using apply, which
        // writes asynchronously.
        deviceConnection = DeviceConnection.createDeviceConnection(deviceConnectionType, this);
        deviceConnection.setListener(this);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(DEVICE_CONNECTION_KEY, deviceConnectionType.getValue());
        editor.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops install-state callbacks while the activity is not in front. Only
        // startUpdateManager registers the listener, so after a pause a finished flexible download
        // is picked up by onResume instead.
        appUpdateManager.unregisterListener(updatedListener);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Checks again on every resume, so a download that finished while the activity was away
        // still gets the restart snackbar.
        appUpdateManager
                .getAppUpdateInfo()
                .addOnSuccessListener(
                        appUpdateInfo -> {
                            if (appUpdateInfo.updateAvailability()
                                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            }
                            // If the update is downloaded but not installed,
                            // notify the user to complete the update.
                            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                popupSnackbarForCompleteUpdate();
                            }
                        });
    }

}
