package ru.dravera.hpsp.playback;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

/**
 * Lets the framework MediaController run its own code, so it talks to its session through
 * SessionServiceFake instead of answering from Robolectric's stored values.
 */
@Implements(MediaController.class)
public class RealMediaController {
}
