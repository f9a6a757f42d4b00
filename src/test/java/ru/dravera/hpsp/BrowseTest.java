/*
 * Tests browsing after a course download. Each test signs in, builds MainActivity, stores one
 * local course and runs the update through the drawer. It then taps rows and checks the views of
 * the fragment in R.id.container. drainTasks follows every tap, because the app's AsyncTasks run
 * off the main thread and post their results to the main looper.
 */
package ru.dravera.hpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.dravera.hpsp.CourseServerRule.drainTasks;
import static ru.dravera.hpsp.CourseServerRule.row;
import static ru.dravera.hpsp.CourseServerRule.rowTitles;
import static ru.dravera.hpsp.CourseServerRule.shownFragment;
import static ru.dravera.hpsp.CourseServerRule.updateCourses;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.fragment.CoursesListFragment;
import ru.dravera.hpsp.fragment.MainListFragment;
import ru.dravera.hpsp.fragment.PlayListFullFragment;
import ru.dravera.hpsp.model.Course;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();

    /**
     * Builds each row from the adapter and joins the title and duration texts with one space, as
     * in "Relaxation 05:00".
     */
    private static List<String> programTitles(ListView programs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < programs.getAdapter().getCount(); i++) {
            View view = programs.getAdapter().getView(i, null, programs);
            titles.add(((TextView) view.findViewById(R.id.textProgramTitle)).getText() + " "
                    + ((TextView) view.findViewById(R.id.textProgramDuration)).getText());
        }
        return titles;
    }

    @Test
    public void mainListGroupAndCourseDetailShowTheDownloadedCourses() throws Exception {
        courseServer.signIn(RuntimeEnvironment.getApplication(), "Tester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Added before the update, so it must still be listed afterwards, under My courses.
        main.getDatabaseHandler().addCourse(new Course("My own course"));
        updateCourses(main);
        drainTasks();

        assertTrue(shownFragment(main) instanceof MainListFragment);
        RecyclerView list = shownFragment(main).requireView().findViewById(R.id.listCourses);
        assertEquals(List.of("Sleep and rest", "Work and focus", "Recovery", "My courses",
                        "Daily balance", "Breathing practice", "Seasonal support", "Assigned automatically"),
                rowTitles(list));

        // Row 0 is a group, so the tap opens CoursesListFragment with that group's courses.
        row(list, 0).performClick();
        drainTasks();
        assertTrue(shownFragment(main) instanceof CoursesListFragment);
        RecyclerView group = shownFragment(main).requireView().findViewById(R.id.listCourses);
        assertEquals(List.of("Calm evening", "Deep sleep"), rowTitles(group));

        row(group, 0).performClick();
        drainTasks();
        assertTrue(shownFragment(main) instanceof PlayListFullFragment);
        View detail = shownFragment(main).requireView();
        assertEquals("Calm evening", ((TextView) detail.findViewById(R.id.textNameSelectCourses)).getText().toString());
        // 05:00 plus 10:00 gives the total of 15:00 checked next.
        assertEquals(List.of("Relaxation 05:00", "Sleep 10:00"), programTitles(detail.findViewById(R.id.listCure)));
        assertEquals("Total time: 15:00", ((TextView) detail.findViewById(R.id.textTimeSelectCourses)).getText().toString());
    }

    @Test
    public void customGroupAndAutomaticCourseOpen() throws Exception {
        courseServer.signIn(RuntimeEnvironment.getApplication(), "Tester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getDatabaseHandler().addCourse(new Course("My own course"));
        updateCourses(main);
        drainTasks();
        RecyclerView list = shownFragment(main).requireView().findViewById(R.id.listCourses);

        // Row 3, My courses, lists only the course that was added locally.
        row(list, 3).performClick();
        drainTasks();
        RecyclerView custom = shownFragment(main).requireView().findViewById(R.id.listCourses);
        assertEquals(List.of("My own course"), rowTitles(custom));

        // Back returns to MainListFragment, and the list is then looked up again from the fragment
        // now shown.
        main.onBackPressed();
        drainTasks();
        list = shownFragment(main).requireView().findViewById(R.id.listCourses);
        // Row 7 is a course rather than a group, so one tap opens its detail. 05:00 plus 04:00
        // makes the 09:00 total.
        row(list, 7).performClick();
        drainTasks();
        View detail = shownFragment(main).requireView();
        assertEquals("Assigned automatically", ((TextView) detail.findViewById(R.id.textNameSelectCourses)).getText().toString());
        assertEquals(List.of("Relaxation 05:00", "Energy 04:00"), programTitles(detail.findViewById(R.id.listCure)));
        assertEquals("Total time: 09:00", ((TextView) detail.findViewById(R.id.textTimeSelectCourses)).getText().toString());
    }
}
