/*
 * Handles the report of a multi-permission Dexter check and passes the outcome to a
 * PermissionsCallbacks listener. If every permission is granted, allPermissionsGrantedCallback
 * fires. If any are denied, somePermissionDenied fires either directly or from a dialog's cancel
 * or OK button, depending on whether rationale text was given. When Dexter asks for a rationale,
 * the request is simply continued without any extra UI.
 */
package ru.dravera.hpsp.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import ru.dravera.hpsp.R;

class MultiplePermissionsCallback implements MultiplePermissionsListener {

    private PermissionsCallbacks listener;
    private Activity activity;
    private Intent settingsIntent;
    private String permissionTitle;
    private String permissionRationale;

    public MultiplePermissionsCallback(Activity activity,
                                       PermissionsCallbacks listener,
                                       Intent settingsIntent,
                                       String permissionTitle,
                                       String permissionRationale) {
        this.activity = activity;
        this.listener = listener;
        this.settingsIntent = settingsIntent;
        this.permissionTitle = permissionTitle;
        this.permissionRationale = permissionRationale;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // Without a report there is no outcome to act on, so neither callback is called.
        if (report == null) {
            // nothing to handle without a report
        } else if (report.areAllPermissionsGranted()) {
            listener.allPermissionsGrantedCallback();
        } else if (report.getDeniedPermissionResponses().isEmpty() == false) {
            if (permissionRationale == null) {
                listener.somePermissionDenied();
            } else {
                // The dialog is not cancelable, so it can only close through one of its buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(permissionTitle)
                        .setCancelable(false)
                        .setMessage(permissionRationale);

                if (settingsIntent != null) {
                    // Choosing settings opens the intent and closes the dialog without calling
                    // somePermissionDenied.
                    builder.setPositiveButton(R.string.settings, (di, i) -> {
                        activity.startActivity(settingsIntent);
                        di.dismiss();
                    });
                    builder.setNegativeButton(android.R.string.cancel, (di, i) -> {
                        di.dismiss();
                        listener.somePermissionDenied();
                    });
                } else {
                    builder.setNegativeButton(android.R.string.ok, (di, i) -> {
                        di.dismiss();
                        listener.somePermissionDenied();
                    });
                }
                builder.show();
            }
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {

        // Dexter holds the request until the token is used. Continuing it lets the system prompt
        // appear without a custom explanation first, and a null token leaves the request as it is.
        if (token != null) {
            token.continuePermissionRequest();
        }

    }
}
