package ru.dravera.hpsp.playback;

import android.app.Application;
import android.content.ComponentName;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioTrack;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CourseProgram;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.model.ProgramContent;
import ru.dravera.hpsp.playback.service.PlaybackService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the playback tests: stores courses through DatabaseHandler, makes binding
 * reach a PlaybackService built by Robolectric, and records the tone of every buffer the service
 * writes to its (shadow) AudioTrack.
 */
public class Tones implements ShadowAudioTrack.OnAudioDataWrittenListener {
    /** Frequency in whole Hz of each buffer written, in order. */
    public final List<Integer> written = new ArrayList<>();

    public Tones() {
        ShadowAudioTrack.addAudioDataListener(this);
    }

    public void release() {
        ShadowAudioTrack.removeAudioDataListener(this);
    }

    /**
     * The buffer holds one second of 16-bit stereo: the upward zero crossings of the left channel
     * (the start counting as one) are the frequency in Hz.
     */
    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] data, AudioFormat format) {
        int crossings = 0;
        int previous = -1;
        for (int i = 0; i + 1 < data.length; i += 4) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            if (previous < 0 && sample >= 0)
                crossings++;
            previous = sample;
        }
        written.add(crossings);
    }

    /**
     * A course with one program per entry of contents; each content is {Hz, seconds}, stored in
     * hundredths of Hz as the app keeps it. Programs get priorities in the given order.
     */
    public static Course storeCourse(DatabaseHandler db, String title, int[][][] contents) {
        Course course = new Course(title);
        course.setType(Course.Type.DEFINED);
        db.addCourse(course);
        for (int p = 0; p < contents.length; p++) {
            Program program = new Program(title + " " + (p + 1));
            db.addProgram(program);
            CourseProgram link = new CourseProgram(course.getId(), program.getId());
            link.setPriority(p + 1);
            db.addCourseProgram(link);
            for (int[] content : contents[p])
                db.addProgramContent(new ProgramContent(program.getId(), content[0] * 100, content[1]));
        }
        return course;
    }

    /** Lists the course in the main list, outside any group. */
    public static void listOutsideGroups(DatabaseHandler db, Course course) {
        SQLiteDatabase database = db.getWritableDatabase();
        db.addWithoutCourseSign(database, course.getId(), 1);
        database.close();
    }

    /** Makes the course part of the automatically assigned course. */
    public static void assignAutomatically(DatabaseHandler db, Course course) {
        SQLiteDatabase database = db.getWritableDatabase();
        db.addSourceAutoCourseSign(database, course.getId(), 1);
        database.close();
    }

    /**
     * ViewModelProviders keeps the factory, and with it the Application, of its first use in a
     * static field; each Robolectric test has an Application of its own.
     */
    public static void forgetEarlierApplication() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    /**
     * Creates the service and hands its binder to every later bindService for it.
     */
    public static PlaybackService bindableService(Application application) {
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService service = controller.get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlaybackService.class), service.onBind(null));
        return service;
    }
}
