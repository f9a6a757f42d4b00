/*
 * Relays the result of a single-permission Dexter check to a PermissionCallbacks listener. A grant
 * goes straight to grantedCallback. A denial goes straight to deniedCallback when no rationale
 * text was supplied. Otherwise a dialog with the title and rationale is shown first, and
 * deniedCallback fires only from that dialog's cancel or OK button.
 */
package ru.dravera.hpsp.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

import ru.dravera.hpsp.R;

class CallbacksPermissionListener extends BasePermissionListener {

    private PermissionCallbacks listener;
    private Activity activity;
    private Intent settingsIntent;
    private String permissionTitle;
    private String permissionRationale;

    public CallbacksPermissionListener(Activity activity,
                                       PermissionCallbacks listener,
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
    public void onPermissionGranted(PermissionGrantedResponse response) {
        super.onPermissionGranted(response);
        listener.grantedCallback(response);
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        super.onPermissionDenied(response);
        // A null rationale is the signal to skip the dialog entirely, so the title is ignored in
        // this case.
        if (permissionRationale == null) {
            listener.deniedCallback(response);
        } else {
            // The dialog cannot be cancelled, so back or an outside touch cannot close it without
            // going through a button.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(permissionTitle)
                    .setCancelable(false)
                    .setMessage(permissionRationale);

            if (settingsIntent != null) {
                // The settings path dismisses the dialog without calling deniedCallback, so the
                // listener hears nothing when the user goes to settings.
                builder.setPositiveButton(R.string.settings, (di, i) -> {
                    activity.startActivity(settingsIntent);
                    di.dismiss();
                });
                builder.setNegativeButton(android.R.string.cancel, (di, i) -> {
                    di.dismiss();
                    listener.deniedCallback(response);
                });
            } else {
                // With no settings intent there is only one button, and it always reports the
                // denial.
                builder.setNegativeButton(android.R.string.ok, (di, i) -> {
                    di.dismiss();
                    listener.deniedCallback(response);
                });
            }
            builder.show();
        }
    }
}
