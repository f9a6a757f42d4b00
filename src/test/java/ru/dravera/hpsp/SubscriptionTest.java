/*
 * Covers how MainActivity reacts to the user info the test server returns at start. An active
 * subscription shows its end date. An inactive one opens the course update screen by itself and
 * does not reopen it on the next start. A failed or unreadable answer is judged against the update
 * date kept in default shared preferences, which either removes the COMMON courses or shows a
 * warning dialog.
 */
package ru.dravera.hpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dravera.hpsp.CourseServerRule.drainTasks;
import static ru.dravera.hpsp.CourseServerRule.shownFragment;
import static ru.dravera.hpsp.CourseServerRule.updateCourses;
import static ru.dravera.hpsp.CourseServerRule.waitFor;

import android.app.Application;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.dravera.hpsp.database.AsyncTasks.GetUserInfoTask;
import ru.dravera.hpsp.fragment.CoursesUpdateFragment;
import ru.dravera.hpsp.model.Course;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();

    /**
     * Shared by signIn and storeUpdateDate, which both write to this application's storage.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<Long> apiIds(List<Course> courses) {
        List<Long> ids = new ArrayList<>();
        for (Course course : courses) {
            ids.add(course.getApiId());
        }
        return ids;
    }

    /**
     * Stores now plus fromNowMs under GetUserInfoTask.UPDATE_DATE in Date.toString form; a
     * negative offset puts the date in the past.
     */
    private void storeUpdateDate(long fromNowMs) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(GetUserInfoTask.UPDATE_DATE, new Date(System.currentTimeMillis() + fromNowMs).toString())
                .apply();
    }

    @Test
    public void activeSubscriptionShowsItsEndDate() throws Exception {
        courseServer.signIn(app, "Tester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.subscription_status);
        TextView date = main.findViewById(R.id.subscription_date);

        // Waits until both views have text, since the user info arrives after the activity is
        // built.
        waitFor("the subscription", () -> status.getText().length() > 0 && date.getText().length() > 0);
        assertEquals("Subscription: active", status.getText().toString());
        // The test data's end date is shown as month, day, year: 12.31.2099.
        assertEquals("Valid until 12.31.2099", date.getText().toString());
        assertEquals(View.VISIBLE, date.getVisibility());
    }

    @Test
    public void inactiveSubscriptionStartsACourseUpdateOnceADay() throws Exception {
        // An end date in 2020 makes the subscription inactive.
        courseServer.server().getData().setSubscriptionEnd("20200131");
        courseServer.signIn(app, "Tester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.subscription_status);

        // No drawer click here: the inactive subscription alone brings up the update screen.
        waitFor("the update screen", () -> shownFragment(main) instanceof CoursesUpdateFragment);
        assertEquals("Subscription: inactive", status.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.subscription_date).getVisibility());
        View ok = shownFragment(main).requireView().findViewById(R.id.buttonOk);
        waitFor("the course update to end", ok::isEnabled);
        assertEquals(8, main.getDatabaseHandler().getApiCourses().size());

        // A second start right after the update shows inactive again but must not open the update
        // screen a second time.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        drainTasks();
        assertEquals("Subscription: inactive", ((TextView) again.findViewById(R.id.subscription_status)).getText().toString());
        assertFalse(shownFragment(again) instanceof CoursesUpdateFragment);
    }

    @Test
    public void failingUserInfoPastTheStoredDateRemovesTheCommonCourses() throws Exception {
        courseServer.signIn(app, "Tester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        updateCourses(main);
        drainTasks();
        assertEquals(8, main.getDatabaseHandler().getApiCourses().size());

        // An update date one hour in the past, together with a failing next user_info request,
        // means the restarted activity finds the stored date already passed.
        storeUpdateDate(-TimeUnit.HOURS.toMillis(1));
        courseServer.server().failNext("user_info", 500, 1);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        drainTasks();

        // Only the DEFINED courses 101, 102, 106 and 107 remain; every COMMON course is removed.
        assertEquals(List.of(101L, 102L, 106L, 107L), apiIds(restarted.getDatabaseHandler().getApiCourses()));
        assertTrue(restarted.getDatabaseHandler().getCoursesByType(Course.Type.COMMON).isEmpty());
    }

    @Test
    public void unreadableUserInfoAWeekBeforeTheStoredDateWarns() throws Exception {
        courseServer.signIn(app, "Tester");
        // Puts the update date seven days and one hour ahead, just over a week, before the user
        // info answer is made unreadable.
        storeUpdateDate(TimeUnit.DAYS.toMillis(7) + TimeUnit.HOURS.toMillis(1));
        courseServer.server().malformNext("user_info", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drainTasks();

        // The dialog field of MainActivity is read directly; its message is
        // subscription_update_err_msg formatted with 3, and its positive button stays enabled.
        assertTrue(main.dialog.isShowing());
        assertEquals(String.format(main.getString(R.string.subscription_update_err_msg), 3),
                shadowOf(main.dialog).getMessage().toString());
        assertTrue(main.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
