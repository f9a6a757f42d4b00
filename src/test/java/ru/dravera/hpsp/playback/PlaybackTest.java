/*
 * Plays stored courses and programs through PlaybackService and PlaybackActivity, checking the
 * tones written, the times and states shown, and the service's foreground state. Tones stores a
 * course from nested {frequency, seconds} pairs grouped by program and records every frequency
 * written in tones.written. Time is moved forward with the main looper's idleFor, so each tone
 * change is checked only after its scheduled moment. SessionServiceFake and RealMediaController
 * stand in for the media session layer. A last test checks QueueManager's edge cases on its own.
 */
package ru.dravera.hpsp.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.playback.service.PlaybackService;
import ru.dravera.hpsp.playback.service.QueueManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionServiceFake.class, RealMediaController.class})
public class PlaybackTest {
    private Application app;
    private DatabaseHandler db;
    private Tones tones;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Tones.forgetEarlierApplication();
        db = new DatabaseHandler(app);
        tones = new Tones();
        // The app's AsyncTasks run on the calling thread; their results still come through the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Released after each test so no tone output carries into the next one.
        tones.release();
    }

    // Runs only what is already due on the main looper; idleFor below also moves the clock
    // forward.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Measures and lays out the view at 1080 by 1920 so RecyclerView and ListView create their
    // rows before they are read; the view is returned for chaining.
    private static View layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static String text(PlaybackActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MainActivity openMainList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private PlaybackActivity openPlayer(Intent intent) {
        // Fails at once if the click started something other than the player.
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void courseFromMainListPlaysItsTonesInOrderWithElapsedAndTotalTime() {
        Course course = Tones.storeCourse(db, "Course A",
                new int[][][]{{{440, 5}}, {{523, 10}, {660, 3}}});
        Tones.listOutsideGroups(db, course);
        // The service shadow is queried later for its foreground notification and stop.
        PlaybackService service = Tones.bindableService(app);

        MainActivity main = openMainList();
        RecyclerView list = (RecyclerView) layOut(main.findViewById(R.id.listCourses));
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Course A", ((TextView) row.itemView.findViewById(R.id.textCourseTitle)).getText().toString());
        row.itemView.findViewById(R.id.buttonPlayCourse).performClick();
        PlaybackActivity player = openPlayer(shadowOf(main).getNextStartedActivity());

        // Only the first tone is written at start; later ones wait until the clock reaches their
        // start time.
        assertEquals(Collections.singletonList(440), tones.written);
        assertEquals("PLAYING", text(player, R.id.playbackState));
        assertEquals("Course A 1", text(player, R.id.playNameCure));
        // Total is the sum of all items: 5 + 10 + 3 = 18 s, shown "00:18".
        assertEquals("00:18", text(player, R.id.totalTime));
        assertEquals("00:00", text(player, R.id.currentTime));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Each item starts where the previous one ends: 5 s, then 5 + 10 s.
        idleFor(5);
        assertEquals(Arrays.asList(440, 523), tones.written);
        assertEquals("Course A 2", text(player, R.id.playNameCure));
        assertEquals("00:05", text(player, R.id.currentTime));
        idleFor(10);
        assertEquals(Arrays.asList(440, 523, 660), tones.written);
        assertEquals("00:15", text(player, R.id.currentTime));

        // After 18 s the course has ended: no fourth tone is written and the service leaves the
        // foreground.
        idleFor(3);
        assertEquals(3, tones.written.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void programFromCourseDetailPlaysAloneAndQuitStopsIt() {
        Course course = Tones.storeCourse(db, "Course B",
                new int[][][]{{{440, 4}}, {{523, 6}, {660, 2}}});
        Tones.listOutsideGroups(db, course);
        PlaybackService service = Tones.bindableService(app);

        MainActivity main = openMainList();
        RecyclerView list = (RecyclerView) layOut(main.findViewById(R.id.listCourses));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        ListView programs = (ListView) layOut(main.findViewById(R.id.listCure));
        assertEquals(2, programs.getAdapter().getCount());
        View second = programs.getChildAt(1);
        // The second program lasts 6 + 2 = 8 s, shown "00:08" both in the row and as the player's
        // total.
        assertEquals("00:08", ((TextView) second.findViewById(R.id.textProgramDuration)).getText().toString());
        second.findViewById(R.id.buttonPlayProgram).performClick();
        PlaybackActivity player = openPlayer(shadowOf(main).getNextStartedActivity());

        assertEquals(Collections.singletonList(523), tones.written);
        assertEquals("00:08", text(player, R.id.totalTime));
        idleFor(6);
        assertEquals(Arrays.asList(523, 660), tones.written);

        // Back pauses first; the quit alert's positive button then finishes the player and stops
        // the foreground.
        player.onBackPressed();
        idle();
        assertEquals("PAUSED", text(player, R.id.playbackState));
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Five more seconds write nothing more, so playback really stopped.
        idleFor(5);
        assertEquals(2, tones.written.size());
    }

    @Test
    public void headsetMediaButtonsPauseAndResume() {
        Course course = Tones.storeCourse(db, "Course C", new int[][][]{{{440, 60}}});
        PlaybackService service = Tones.bindableService(app);
        ArrayList<Track> tracks = new ArrayList<>();
        tracks.add(new Track(Course.class, course.getId()));
        PlaybackActivity player = openPlayer(new Intent(app, PlaybackActivity.class)
                .putParcelableArrayListExtra(PlaybackActivity.EXTRA_TRACKLIST, tracks));
        assertEquals("PLAYING", text(player, R.id.playbackState));

        // Media keys reach the service as ACTION_MEDIA_BUTTON intents through onStartCommand, with
        // a new start id each time.
        service.onStartCommand(mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE), 0, 1);
        idle();
        assertEquals("PAUSED", text(player, R.id.playbackState));

        service.onStartCommand(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY), 0, 2);
        idle();
        assertEquals("PLAYING", text(player, R.id.playbackState));
    }

    private PlaybackActivity playCourse(Course course) {
        ArrayList<Track> tracks = new ArrayList<>();
        tracks.add(new Track(Course.class, course.getId()));
        return openPlayer(new Intent(app, PlaybackActivity.class)
                .putParcelableArrayListExtra(PlaybackActivity.EXTRA_TRACKLIST, tracks));
    }

    private static void press(PlaybackService service, int keyCode) {
        // Every press reuses start id 1, then idles so the state change reaches the player.
        service.onStartCommand(mediaButton(keyCode), 0, 1);
        idle();
    }

    @Test
    public void pauseDuringAMomentaryFocusLossKeepsThePosition() {
        Course course = Tones.storeCourse(db, "Course D", new int[][][]{{{440, 60}}});
        Tones.bindableService(app);
        PlaybackActivity player = playCourse(course);
        idleFor(10);
        // Delivers a transient focus loss through the listener the app registered with
        // AudioManager.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest
                .getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals("PAUSED", text(player, R.id.playbackState));

        // Back pauses before it asks to quit.
        idleFor(20);
        player.onBackPressed();
        idle();
        // Twenty paused seconds do not count, and back does not move the position: it stays at 10
        // s.
        assertEquals("00:10", text(player, R.id.currentTime));
    }

    @Test
    public void resumeNearATrackEndMovesOnAndPlayAfterPauseOnTheLastTrackResumesIt() {
        Course course = Tones.storeCourse(db, "Course E", new int[][][]{{{440, 5}}, {{523, 10}}});
        PlaybackService service = Tones.bindableService(app);
        PlaybackActivity player = playCourse(course);
        // 4.5 s into the 5 s first track, so 0.5 s is left when paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        idleFor(60);

        // Half a second was left: the first track ends and the second plays its whole length.
        press(service, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(Arrays.asList(440, 523), tones.written);
        idleFor(5);
        assertEquals("PLAYING", text(player, R.id.playbackState));

        press(service, KeyEvent.KEYCODE_MEDIA_PAUSE);
        press(service, KeyEvent.KEYCODE_MEDIA_PLAY);
        // Resuming on the last track writes 523 again and shows the position as 5 s for the first
        // track plus 5 s played, "00:10".
        assertEquals(Arrays.asList(440, 523, 523), tones.written);
        assertEquals("Course E 2", text(player, R.id.playNameCure));
        assertEquals("00:10", text(player, R.id.currentTime));
    }

    @Test
    public void startingThePlayingCourseAgainKeepsItsTiming() {
        Course course = Tones.storeCourse(db, "Course G", new int[][][]{{{440, 60}}, {{523, 10}}});
        Tones.bindableService(app);
        playCourse(course);
        idleFor(30);
        PlaybackActivity again = playCourse(course);
        // Opening the player again for the course already playing keeps its 30 s position instead
        // of restarting.
        assertEquals("00:30", text(again, R.id.currentTime));
        idleFor(30);
        // 440 is written once only, so the second start did not replay it; 523 starts at 60 s.
        assertEquals(Arrays.asList(440, 523), tones.written);
        idleFor(10);
        // At 70 s both tracks have ended and the player shows PAUSED.
        assertEquals("PAUSED", text(again, R.id.playbackState));
    }

    @Test
    public void serviceRefusedTheForegroundInTheBackgroundStillPlays() {
        Course course = Tones.storeCourse(db, "Course F", new int[][][]{{{440, 5}}});
        PlaybackService service = Tones.bindableService(app);
        // startForeground throws as it does when an app is in the background; playback must
        // continue anyway.
        shadowOf(service).setThrowInStartForeground(new ForegroundServiceStartNotAllowedException("in background"));
        PlaybackActivity player = playCourse(course);
        assertEquals(Collections.singletonList(440), tones.written);
        assertEquals("PLAYING", text(player, R.id.playbackState));
    }

    @Test
    public void queueManagerWithoutAQueueAndSkippingBackOnOneItem() {
        QueueManager queue = new QueueManager();
        // With no queue set, skipping gives INVALID_INDEX and both id lookups fail.
        assertEquals(QueueManager.INVALID_INDEX, queue.skip(1));
        assertFalse(queue.setCurrentMediaId("1"));
        assertFalse(queue.setCurrentQueueId(1));
        queue.setQueue(Collections.singletonList(new MediaSessionCompat.QueueItem(
                new MediaDescriptionCompat.Builder().setMediaId("1").build(), 1)));
        // Skipping back from the only item stays on index 0.
        assertEquals(0, queue.skip(-1));
    }

    private static Intent mediaButton(int keyCode) {
        // Only an ACTION_DOWN key event is sent, with no matching ACTION_UP.
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }
}
