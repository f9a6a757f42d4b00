/*
 * Fills the database through a real course update, then drives the search box on the main list. It
 * searches with a course number, an unknown number, a title in other letter case and an unknown
 * title, checking the list rows and the not-found toast after each.
 */
package ru.dravera.hpsp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.dravera.hpsp.CourseServerRule.drainTasks;
import static ru.dravera.hpsp.CourseServerRule.rowTitles;
import static ru.dravera.hpsp.CourseServerRule.shownFragment;
import static ru.dravera.hpsp.CourseServerRule.updateCourses;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SlidingDrawer;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();

    @Test
    public void searchByNumberAndByTitleWithNotFoundToast() throws Exception {
        courseServer.signIn(RuntimeEnvironment.getApplication(), "Tester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        updateCourses(main);
        // Lets the update and the list loading finish before any view is read.
        drainTasks();
        View screen = shownFragment(main).requireView();
        RecyclerView list = screen.findViewById(R.id.listCourses);
        EditText query = screen.findViewById(R.id.editText);
        View search = screen.findViewById(R.id.buttonSearch);

        query.setText("104");
        search.performClick();
        // Searching 104 leaves only that course's row.
        assertEquals(List.of("Office day"), rowTitles(list));

        query.setText("999");
        search.performClick();
        assertEquals(main.getString(R.string.complex_not_found), ShadowToast.getTextOfLatestToast());
        // A failed number search shows the toast but keeps the previous one-row result.
        assertEquals(List.of("Office day"), rowTitles(list));

        ((SlidingDrawer) screen.findViewById(R.id.sliding_drawer)).open();
        shadowOf(Looper.getMainLooper()).idle();
        // Upper-case SLEEP still finds "Deep sleep", so title matching ignores case.
        query.setText("SLEEP");
        search.performClick();
        assertEquals(List.of("Deep sleep"), rowTitles(list));

        // Reset so that the last toast check cannot pass on the toast left by the 999 search.
        ShadowToast.reset();
        query.setText("no such title");
        search.performClick();
        drainTasks();
        assertEquals(main.getString(R.string.complex_not_found), ShadowToast.getTextOfLatestToast());
        // After a failed title search the list shows seven rows rather than keeping the one-row
        // result.
        assertEquals(7, rowTitles(list).size());
    }
}
