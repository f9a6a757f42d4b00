/*
 * Receives the outcome of a multi-permission check, either all granted or some denied.
 */
package ru.dravera.hpsp.utils;

public interface PermissionsCallbacks {
    void allPermissionsGrantedCallback();

    void somePermissionDenied();
}
