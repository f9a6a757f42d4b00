package ru.dravera.hpsp.utils;

import android.app.Activity;
import android.content.Intent;

import com.karumi.dexter.Dexter;

import java.util.List;

/**
 * Entry points for Dexter permission checks. Results arrive later through the listener, not as
 * return values.
 */
public class PermissionUtil {
    /**
     * use : null (settingsIntent)      - no settings button in the denied permission dialog;<p>
     * use : null (permissionRationale) - no dialog is shown, the denied callback is called directly.
     *
     * @param activity            use this activity as a param for creating permission checker
     * @param permission          suggested permission
     * @param listener            interface with callback methods
     * @param settingsIntent      intent started from the settings button of the dialog
     * @param permissionTitle     title for denied permissions dialog
     * @param permissionRationale description for denied permissions dialog
     **/
    public static void simpleCheckPermission(final Activity activity,
                                             final String permission,
                                             final PermissionCallbacks listener,
                                             final Intent settingsIntent,
                                             final String permissionTitle,
                                             final String permissionRationale) {

        // The activity is kept to build the denial dialog and start settingsIntent, so it must
        // still be showing when the result comes back.
        Dexter.withActivity(activity)
                .withPermission(permission)
                .withListener(new CallbacksPermissionListener(activity,
                        listener,
                        settingsIntent,
                        permissionTitle,
                        permissionRationale)
                ).check();

    }

    /**
     * use : null (settingsIntent)      - no settings button in the denied permissions dialog;<p>
     * use : null (permissionRationale) - no dialog is shown, the denied callback is called directly.
     *
     * @param activity            use this activity as a param for creating permission checker
     * @param permissions         suggested permissions
     * @param listener            interface with callback methods
     * @param settingsIntent      intent started from the settings button of the dialog
     * @param permissionTitle     title for denied permissions dialog
     * @param permissionRationale description for denied permissions dialog
     **/
    public static void multipleCheckPermission(final Activity activity,
                                               final List<String> permissions,
                                               final PermissionsCallbacks listener,
                                               final Intent settingsIntent,
                                               final String permissionTitle,
                                               final String permissionRationale) {

        // Same null rules as simpleCheckPermission. The dialog opens only if the report holds a
        // denial, and the listener learns just all granted or some denied.
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsCallback(activity,
                        listener,
                        settingsIntent,
                        permissionTitle,
                        permissionRationale)
                ).check();
    }
}
