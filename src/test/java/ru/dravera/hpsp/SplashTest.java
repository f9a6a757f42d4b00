/*
 * Reduces the test server data to one course with no groups and imports it. It then starts
 * SplashScreen and checks that the splash launches MainActivity with that course's local id in the
 * OPEN_COARSE extra. MainActivity started with that intent must show the course's play list
 * screen.
 */
package ru.dravera.hpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dravera.hpsp.CourseServerRule.drainTasks;
import static ru.dravera.hpsp.CourseServerRule.shownFragment;
import static ru.dravera.hpsp.CourseServerRule.updateCourses;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ru.dravera.hpsp.fragment.PlayListFullFragment;
import ru.dravera.hpsp.stub.CourseData;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();

    @Test
    public void splashOpensTheOnlyCourseDirectly() throws Exception {
        CourseData data = courseServer.server().getData();
        data.getGroups().clear();
        // Removing the groups and every course but 105 leaves exactly one course to import; this
        // is done before signIn and the update read the data.
        data.getCourses().removeIf(course -> course.getId() != 105);
        courseServer.signIn(RuntimeEnvironment.getApplication(), "Tester");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        updateCourses(first);
        drainTasks();
        // The extra carries the local database id, not the API id 105, so that id is read back
        // after the update.
        long courseId = first.getDatabaseHandler().getCourseByApiId(105).getId();

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        drainTasks();
        // Advances the main looper by three seconds, so the splash's delayed start of the next
        // activity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(courseId, next.getLongExtra("OPEN_COARSE", 0));

        // Building MainActivity from the captured intent repeats the launch the splash asked for.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        drainTasks();
        assertTrue(shownFragment(main) instanceof PlayListFullFragment);
        assertEquals("Headache relief", ((TextView) shownFragment(main).requireView()
                .findViewById(R.id.textNameSelectCourses)).getText().toString());
    }
}
