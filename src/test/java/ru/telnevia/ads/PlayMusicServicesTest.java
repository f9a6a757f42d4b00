/*
 * Starts the music service with a stream address, checks that one MediaPlayer plays that source,
 * then stops and destroys the service and checks that the player has been released.
 */
package ru.telnevia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import ru.telnevia.ads.player.PlayMusicServices;

@RunWith(RobolectricTestRunner.class)
public class PlayMusicServicesTest {
    private static final String STREAM_URL = "https://stream.example/ad-tones.mp3";

    @Test
    public void startsAndStopsAStream() {
        // The shadow player only handles data sources that have registered media info; this one
        // lasts 60000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so the test can see the player the
        // service makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ServiceController<PlayMusicServices> controller = Robolectric.buildService(PlayMusicServices.class).create();

        controller.withIntent(new Intent("ACTION_START").putExtra("URL_EXTRA", STREAM_URL)).startCommand(0, 1);
        // Runs the main-thread work, including the asynchronous prepare, so the player reaches
        // STARTED.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(STREAM_URL), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // A stop command must make the service call stopSelf.
        controller.withIntent(new Intent("ACTION_STOP")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The player ends in END only after destroy, which shows the service releases it there.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
