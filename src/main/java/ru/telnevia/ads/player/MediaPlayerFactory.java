/*
 * Creates a new MediaPlayer on each invoke; its single shared INSTANCE acts as a zero-argument
 * Kotlin function, which PlayMusicServices passes to a lazy holder.
 */
package ru.telnevia.ads.player;

import android.media.MediaPlayer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MediaPlayerFactory extends Lambda<MediaPlayer> implements Function0<MediaPlayer> {
    public static final MediaPlayerFactory INSTANCE = new MediaPlayerFactory();

    MediaPlayerFactory() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final MediaPlayer invoke() {
        return new MediaPlayer();
    }
}
