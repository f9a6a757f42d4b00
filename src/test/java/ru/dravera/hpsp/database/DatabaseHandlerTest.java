/*
 * Exercises DatabaseHandler and GetDataMethods directly on the Robolectric application, with no
 * activity. It covers user courses with programs and their contents, a program's total duration,
 * and alarm storage and updates. It also covers the upgrade from schema version 6 on a bare
 * in-memory database, scaling an automatic course to a requested time, and the seeded categories.
 */
package ru.dravera.hpsp.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Time;
import java.util.List;

import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.model.Categories;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CourseProgram;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.model.ProgramContent;
import ru.dravera.hpsp.playback.Tones;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    private DatabaseHandler db;

    @Before
    public void setUp() {
        // A new handler for each test, built on the test's application.
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    @Test
    public void userCourseWithProgramAndContentsIsStoredAndReadBack() {
        // addCourse returns the local id used as the course side of the CourseProgram link.
        long courseId = db.addCourse(new Course("My course"));
        Program program = new Program("Morning");
        SQLiteDatabase sql = db.getWritableDatabase();
        // addProgram and addCourseProgram take the database handle explicitly; the test relies on
        // addProgram setting the program's id, which the link and the contents then use.
        db.addProgram(sql, program);
        db.addCourseProgram(sql, new CourseProgram(courseId, program.getId()));
        // The handle is closed before addProgramContent, which takes no database argument.
        sql.close();
        db.addProgramContent(new ProgramContent(program.getId(), 1250, 60));
        db.addProgramContent(new ProgramContent(program.getId(), 72800, 90));

        List<Course> userCourses = db.getAllUserCourses();
        assertEquals(1, userCourses.size());
        assertEquals("My course", userCourses.get(0).getTitle());

        List<Program> programs = db.getProgramsWithTimeByCourse(courseId);
        assertEquals(1, programs.size());
        assertEquals("Morning", programs.get(0).getTitle());
        // The duration is the sum of the content durations: 60 + 90 = 150.
        assertEquals(Integer.valueOf(150), programs.get(0).getDuration());

        List<ProgramContent> contents = db.getProgramContents(program.getId());
        assertEquals(2, contents.size());
        // Contents come back in insertion order: the first has frequency 1250 and the second has
        // duration 90.
        assertEquals(1250, contents.get(0).getFrequency());
        assertEquals(90, contents.get(1).getDuration());
    }

    @Test
    public void programWithoutContentsHasNoDuration() {
        long courseId = db.addCourse(new Course("Empty"));
        Program program = new Program("Nothing yet");
        SQLiteDatabase sql = db.getWritableDatabase();
        db.addProgram(sql, program);
        db.addCourseProgram(sql, new CourseProgram(courseId, program.getId()));
        sql.close();

        // With no content rows the duration is null rather than 0.
        assertEquals(null, db.getProgramsWithTimeByCourse(courseId).get(0).getDuration());
    }

    @Test
    public void alarmsAreStoredSwitchedAndReadBackWithTheirTime() {
        db.addAlarm(new Alarm(Time.valueOf("07:30:00"), true));
        db.addAlarm(new Alarm(Time.valueOf("21:05:00"), true));

        List<Alarm> alarms = db.getAllAlarm();
        assertEquals(2, alarms.size());
        // Alarms come back in insertion order, so index 1 is the 21:05 alarm.
        Alarm evening = alarms.get(1);
        assertEquals("21:05:00", evening.getTime().toString());

        evening.setStatus(false);
        // Only the switched alarm changes: its time survives the update and the 07:30 alarm stays
        // on.
        db.updateAlarm(evening);
        Alarm read = db.getAlarmForID(evening.getId());
        assertFalse(read.getStatus());
        assertEquals(Time.valueOf("21:05:00"), read.getTime());
        assertTrue(db.getAlarmForID(alarms.get(0).getId()).getStatus());

        db.deleteAlarm(alarms.get(0));
        assertEquals(1, db.getAllAlarm().size());
        // After the delete one alarm remains, and a lookup of the deleted id returns null.
        assertNull(db.getAlarmForID(alarms.get(0).getId()));
    }

    @Test
    public void versionSixDatabaseUpgradesToTheCurrentSchema() {
        // An in-memory database holding the version 6 layout of three tables and one course row.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE course (_id INTEGER PRIMARY KEY, title TEXT, categories_id INTEGER, description TEXT,"
                + " author_name TEXT, type INTEGER, api_id INTEGER, public_id TEXT, withoutgroup INTEGER DEFAULT 1);");
        old.execSQL("CREATE TABLE coursesgroup_course (_id INTEGER PRIMARY KEY, group_id INTEGER, course_id INTEGER, priority INT);");
        old.execSQL("CREATE TABLE course_program (_id INTEGER PRIMARY KEY, course_id INTEGER, program_id INTEGER, priority INT);");
        old.execSQL("INSERT INTO course (_id, title) VALUES (1, 'Old');");

        // Only onUpgrade is called on the handler, and it works on the database passed in, not on
        // the handler's own.
        db.onUpgrade(old, 6, 8);

        // The query needs the source and group_type columns and a coursesgroup_course row for
        // course 1, none of which existed before the upgrade, and it still finds the title Old.
        Cursor cursor = old.rawQuery("SELECT title, source, group_type FROM course INNER JOIN coursesgroup_course ON course._id = course_id;", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Old", cursor.getString(0));
        cursor.close();
        old.close();
    }

    @Test
    public void automaticCourseIsScaledDownToTheAskedTime() {
        // storeCourse builds a course from the nested array, and its result is handed to
        // assignAutomatically.
        Tones.assignAutomatically(db, Tones.storeCourse(db, "Auto", new int[][][]{{{440, 40}}, {{523, 60}}}));

        int total = 0;
        // Asked for 50 with course id -1, the returned program durations must add up to exactly
        // 50.
        for (Program program : GetDataMethods.getProgramsWithTimeByCourse(db, -1L, 50)) {
            total += program.getDuration();
        }
        assertEquals(50, total);
    }

    @Test
    public void categoriesFromTheSeedAreListed() {
        List<Categories> categories = db.getAllCategories();
        assertFalse(categories.isEmpty());
        boolean hasDefault = false;
        for (Categories category : categories) {
            // The seed must include a category with id 7.
            hasDefault |= category.getId() == 7;
        }
        assertTrue(hasDefault);
    }
}
