/*
 * Sets or clears a forced media audio route by calling the hidden
 * android.media.AudioSystem.setForceUse through reflection; forceHeadphonesOutput forces
 * headphones and restoreOutput clears the force.
 */
package ru.dravera.hpsp.playback.utils;

import android.util.Log;

import java.lang.reflect.Method;

public final class MediaOutputControl {

    private static final String TAG = MediaOutputControl.class.getSimpleName();

    public static final int FOR_MEDIA = 1;

    public static final int FORCE_NONE = 0;
    public static final int FORCE_SPEAKER = 1;
    public static final int FORCE_HEADPHONES = 2;

    public static void forceOutput(int domain, int config) {
        // Any failure, such as the class or method being absent or the call throwing, is caught
        // and only logged, so callers go on without the forced route.
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            Method setForceUse = audioSystem.getMethod("setForceUse", int.class, int.class);
            setForceUse.invoke(null, domain, config);
        } catch (Exception ignored) {
            Log.e(TAG, "Can't force headphones output, hoping the device can handle it right");
        }
    }

    public static void forceHeadphonesOutput() {
        forceOutput(FOR_MEDIA, FORCE_HEADPHONES);
    }

    public static void restoreOutput() {
        forceOutput(FOR_MEDIA, FORCE_NONE);
    }
}
