/*
 * Covers the alarm screens. AlarmClockActivity arms, cancels and re-arms AlarmManager alarms for
 * stored Alarm rows, and a fired alarm starts PlaybackActivity on the course assigned
 * automatically. AlarmClockEdit stores an alarm only once a course is chosen, and treats an
 * out-of-range search number as not found. Playback runs with the SessionServiceFake and
 * RealMediaController shadows, while a Tones object records the tones written and is released
 * after each test. Every test uses a new DatabaseHandler and the application's ShadowAlarmManager.
 */
package ru.dravera.hpsp.oldact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.sql.Time;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.playback.PlaybackActivity;
import ru.dravera.hpsp.playback.RealMediaController;
import ru.dravera.hpsp.playback.SessionServiceFake;
import ru.dravera.hpsp.playback.Tones;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionServiceFake.class, RealMediaController.class})
public class AlarmClockTest {
    private Application app;
    private DatabaseHandler db;
    private Tones tones;
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Tones.forgetEarlierApplication();
        db = new DatabaseHandler(app);
        tones = new Tones();
        alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() {
        // Released after each test, as it is created anew in setUp.
        tones.release();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A ListView has no child views until it is measured and laid out, so a fixed 1080 by 1920
    // exact pass is needed before getChildAt(0) returns the first row.
    private static View firstRow(AlarmClockActivity activity) {
        ListView list = activity.findViewById(R.id.listAlram);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private AlarmClockActivity openWithStoredAlarm() {
        // Stored before the activity starts, and one scheduled alarm is asserted afterwards, so
        // the activity arms enabled stored alarms when it opens.
        db.addAlarm(new Alarm(Time.valueOf("07:30:00"), true));
        AlarmClockActivity activity = Robolectric.buildActivity(AlarmClockActivity.class).setup().get();
        idle();
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        return activity;
    }

    @Test
    public void alarmSetWithThePickerIsArmedAndWhenItFiresPlaysTheAutomaticCourse() {
        // Two steps, 440 for 4 s then 523 for 6 s; the playback checks below rely on these pairs
        // (total 00:10, second tone at 00:04).
        Course auto = Tones.storeCourse(db, "Auto", new int[][][]{{{440, 4}}, {{523, 6}}});
        Tones.assignAutomatically(db, auto);
        Tones.bindableService(app);
        AlarmClockActivity activity = Robolectric.buildActivity(AlarmClockActivity.class).setup().get();

        activity.findViewById(R.id.addAlramClock).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting the picker to 07:30 and confirming it is what adds the alarm row and arms it.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("07:30", ((TextView) firstRow(activity).findViewById(R.id.textAlarmTime)).getText().toString());
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarmManager.getScheduledAlarms();
        assertEquals(1, armed.size());
        assertEquals(AlarmManager.RTC_WAKEUP, armed.get(0).getType());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(armed.get(0).getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger time has to lie in the future and at most one day ahead, whatever the
        // current time of day is.
        long untilThen = armed.get(0).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(untilThen > 0 && untilThen <= Duration.ofDays(1).toMillis());

        alarmManager.fireAlarm(armed.get(0));
        idle();
        // Firing switches the alarm off in the database and starts PlaybackActivity.
        assertFalse(db.getAllAlarm().get(0).getStatus());
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());

        PlaybackActivity player = Robolectric.buildActivity(PlaybackActivity.class, play).setup().get();
        idle();
        // At start only the first tone has been written, and the total time is 4 plus 6 s.
        assertEquals(Collections.singletonList(440), tones.written);
        assertEquals("00:10", ((TextView) player.findViewById(R.id.totalTime)).getText().toString());
        // After the first step's 4 s the second tone is written, and the current time shows 00:04.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList(440, 523), tones.written);
        assertEquals("00:04", ((TextView) player.findViewById(R.id.currentTime)).getText().toString());
    }

    @Test
    public void deletingAnAlarmCancelsIt() {
        AlarmClockActivity activity = openWithStoredAlarm();

        firstRow(activity).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(db.getAllAlarm().isEmpty());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }

    @Test
    public void switchingAnAlarmOffCancelsItAndOnArmsItAgain() {
        AlarmClockActivity activity = openWithStoredAlarm();
        CompoundButton onOff = firstRow(activity).findViewById(R.id.switchAlarm);
        assertTrue(onOff.isChecked());

        // Changing the switch updates the database and the scheduled alarm straight away, with no
        // idle in between.
        onOff.setChecked(false);
        assertFalse(db.getAllAlarm().get(0).getStatus());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());

        onOff.setChecked(true);
        assertTrue(db.getAllAlarm().get(0).getStatus());
        assertEquals(1, alarmManager.getScheduledAlarms().size());
    }

    @Test
    public void alarmClockEditStoresAnAlarmOnlyOnceACourseIsPicked() {
        db.addCourse(new Course("Evening"));
        AlarmClockEdit edit = Robolectric.buildActivity(AlarmClockEdit.class).setup().get();
        TimePicker picker = edit.findViewById(R.id.timePicker1);
        picker.setCurrentHour(21);
        picker.setCurrentMinute(5);

        // Clicking add before a course is chosen stores nothing and leaves the activity open.
        edit.findViewById(R.id.buttonAddClock).performClick();
        assertTrue(db.getAllAlarm().isEmpty());
        assertFalse(edit.isFinishing());

        ListView courses = edit.findViewById(R.id.listDialogCast);
        // Clicking the first course row makes it the edit screen's chosen course.
        courses.getAdapter().getView(0, null, courses).performClick();
        assertEquals("Evening", edit.course.getTitle());
        edit.findViewById(R.id.buttonAddClock).performClick();
        List<Alarm> alarms = db.getAllAlarm();
        assertEquals(1, alarms.size());
        // The picker's 21 and 5 are stored as 21:05:00, with the alarm switched on.
        assertEquals(Time.valueOf("21:05:00"), alarms.get(0).getTime());
        assertTrue(alarms.get(0).getStatus());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void alarmClockEditShowsANumberBeyondIntAsNotFound() {
        db.addCourse(new Course("Evening"));
        AlarmClockEdit edit = Robolectric.buildActivity(AlarmClockEdit.class).setup().get();

        ((TextView) edit.findViewById(R.id.editText)).setText("99999999999");
        edit.findViewById(R.id.buttonSearch).performClick();

        assertEquals(edit.getString(R.string.complex_not_found), ShadowToast.getTextOfLatestToast());
        ListView courses = edit.findViewById(R.id.listDialogCast);
        assertEquals(db.getAllCourses().size(), courses.getAdapter().getCount());
    }
}
