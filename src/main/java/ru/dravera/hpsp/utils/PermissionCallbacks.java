/*
 * Receives the outcome of a single-permission check, either a denial after any rationale dialog or
 * a grant.
 */
package ru.dravera.hpsp.utils;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;

public interface PermissionCallbacks {
    void deniedCallback(PermissionDeniedResponse response);

    void grantedCallback(PermissionGrantedResponse response);
}
