/*
 * Drives the course update screen of MainActivity against the test course server from
 * CourseServerRule. Each test opens that screen through drawer entry 3 and waits until its OK
 * button is enabled, which is taken as the end of an update. The status text and the
 * DatabaseHandler then show what was stored. The tests cover a full run, the login detour when
 * there is no session, and session, server and JSON errors that leave the database empty. They
 * also cover the retry offer after a dropped connection, with its retry, cancel and leave paths.
 * The helpers all read the main field, so it must be set before button, message or waitForEnd is
 * called.
 */
package ru.dravera.hpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dravera.hpsp.CourseServerRule.clickDrawerEntry;
import static ru.dravera.hpsp.CourseServerRule.shownFragment;
import static ru.dravera.hpsp.CourseServerRule.waitFor;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.api.WebKlinikaApi;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.fragment.CoursesUpdateFragment;
import ru.dravera.hpsp.fragment.MainListFragment;
import ru.dravera.hpsp.fragment.WebKlinikaLoginFragment;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CoursesGroup;

@RunWith(RobolectricTestRunner.class)
public class CoursesUpdateTest {
    /**
     * The rule supplies the server; each test arranges that server's faults through server()
     * before it starts the update.
     */
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();

    /**
     * Activity under test; set by signedInMain or directly by a test, and read by every helper
     * below.
     */
    private MainActivity main;

    /**
     * Signs in as "Tester" before the activity is built, so MainActivity starts with a stored
     * session; also assigns the main field.
     */
    private MainActivity signedInMain() throws Exception {
        courseServer.signIn(RuntimeEnvironment.getApplication(), "Tester");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    private View button(int id) {
        // Looks the id up in whichever fragment is shown at call time, so a view fetched before a
        // screen change still belongs to the old screen.
        return shownFragment(main).requireView().findViewById(id);
    }

    private String message() {
        return ((TextView) button(R.id.messageTextView)).getText().toString();
    }

    private void waitForEnd() throws InterruptedException {
        View ok = button(R.id.buttonOk);
        // An enabled OK button is taken as the update having ended, whatever its result.
        waitFor("the course update to end", ok::isEnabled);
    }

    /**
     * Keeps the order of the given list, so the assertions below also check the order in which the
     * database returns courses.
     */
    private static List<Long> apiIds(List<Course> courses) {
        List<Long> ids = new ArrayList<>();
        for (Course course : courses) {
            ids.add(course.getApiId());
        }
        return ids;
    }

    @Test
    public void updateStoresCoursesGroupsAndPrograms() throws Exception {
        signedInMain();
        // Drawer position 3 is the update entry; the next assertion confirms that the update
        // screen replaced the main list.
        clickDrawerEntry(main, 3);
        assertTrue(shownFragment(main) instanceof CoursesUpdateFragment);
        waitForEnd();

        // Eight courses come back in all: four DEFINED (101, 102, 106, 107) and four COMMON (103,
        // 104, 105, 108), which together make the "8 of 8".
        assertEquals("8 of 8 courses processed", message());
        DatabaseHandler db = main.getDatabaseHandler();
        assertEquals(List.of(101L, 102L, 106L, 107L), apiIds(db.getCoursesByType(Course.Type.DEFINED)));
        assertEquals(List.of(103L, 104L, 105L, 108L), apiIds(db.getCoursesByType(Course.Type.COMMON)));
        List<String> groups = new ArrayList<>();
        for (CoursesGroup group : db.getAllCoursesGroup()) {
            groups.add(group.getTitle());
        }
        // Group titles must come back in this exact order, not just as a set.
        assertEquals(List.of("Sleep and rest", "Work and focus", "Recovery"), groups);
        // Course 101 is found by its API id and then passed by local id, since getProgramsByCourse
        // takes the local id; it has two of the six stored API programs.
        assertEquals(2, db.getProgramsByCourse(db.getCourseByApiId(101).getId()).size());
        assertEquals(6, db.getApiPrograms(db.getReadableDatabase()).size());
    }

    @Test
    public void withoutSessionTheLoginComesFirstThenTheUpdateRuns() throws Exception {
        // No signIn call here, so the update entry must first route to the login screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDrawerEntry(main, 3);

        assertEquals(main.getString(R.string.authorization_required), ShadowToast.getTextOfLatestToast());
        WebKlinikaLoginFragment login = (WebKlinikaLoginFragment) shownFragment(main);
        WebView webView = login.requireView().findViewById(R.id.webview);
        // Builds the form submission from the login page URL, then the redirect the server sends
        // for it; handing that redirect to the WebViewClient acts as a completed login.
        String redirect = CourseServerRule.loginRedirect(
                CourseServerRule.loginFormSubmitUrl(shadowOf(webView).getLastLoadedUrl(), "Tester"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        // Runs the work posted by the redirect handling, so the switch to the update screen
        // happens before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shownFragment(main) instanceof CoursesUpdateFragment);
        waitForEnd();
        assertEquals("8 of 8 courses processed", message());
        // The sid carried in the redirect URL is the one stored and then used for the update.
        assertEquals(Uri.parse(redirect).getQueryParameter("sid"), new WebKlinikaApi(main).getSid());
    }

    @Test
    public void unknownSessionEndsTheSessionAndAsksToLogInAgain() throws Exception {
        // Stores a token and sid the test server has not issued, so the server rejects the session
        // during the update.
        WebKlinikaApi.saveAccessTokenAndSid(RuntimeEnvironment.getApplication(), "0123456789abcdef", "0123456789abcdef");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDrawerEntry(main, 3);
        waitForEnd();

        assertEquals(main.getString(R.string.error_session), message());
        // Both stored values are cleared, not just the sid, so the next attempt starts from a
        // fresh login.
        assertNull(new WebKlinikaApi(main).getSid());
        assertNull(new WebKlinikaApi(main).getAccessToken());
    }

    @Test
    public void serverErrorIsShownAndNothingIsStored() throws Exception {
        signedInMain();
        // Makes the next request to the groups endpoint fail with status 500.
        courseServer.server().failNext("groups", 500, 1);
        clickDrawerEntry(main, 3);
        waitForEnd();

        assertEquals(main.getString(R.string.error_server), message());
        assertEquals(main.getString(R.string.download_error), ((TextView) button(R.id.textView2)).getText().toString());
        // The failure must leave no API courses behind, and the cancel button is disabled once the
        // update has stopped.
        assertTrue(main.getDatabaseHandler().getApiCourses().isEmpty());
        assertFalse(button(R.id.cancelButton).isEnabled());
    }

    @Test
    public void brokenProgramsAnswerRollsTheWholeUpdateBack() throws Exception {
        signedInMain();
        // Corrupts the next answer from the course endpoint; the empty course and group tables
        // afterwards show that the update is undone as a whole rather than left half written.
        courseServer.server().malformNext("course", 1);
        clickDrawerEntry(main, 3);
        waitForEnd();

        assertEquals(main.getString(R.string.error_json), message());
        assertTrue(main.getDatabaseHandler().getApiCourses().isEmpty());
        assertTrue(main.getDatabaseHandler().getAllCoursesGroup().isEmpty());
    }

    @Test
    public void lostConnectionWaitsForRetryAndThenCompletes() throws Exception {
        signedInMain();
        // Drops the connection on the nongroupcourses request; unlike the errors above, this stops
        // at the retry offer instead of ending.
        courseServer.server().dropNext("nongroupcourses", 100);
        clickDrawerEntry(main, 3);
        View retry = button(R.id.retryButton);
        waitFor("the retry offer", retry::isEnabled);
        assertEquals(main.getString(R.string.error_sync_general), message());

        // Faults are cleared before the retry, so the second attempt can finish with all 8
        // courses.
        courseServer.server().clearFaults();
        retry.performClick();
        waitForEnd();

        assertEquals("8 of 8 courses processed", message());
        assertEquals(8, main.getDatabaseHandler().getApiCourses().size());
    }

    @Test
    public void leavingTheScreenAtTheRetryOfferEndsTheWaitingUpdate() throws Exception {
        signedInMain();
        courseServer.server().dropNext("courses", 100);
        clickDrawerEntry(main, 3);
        View retry = button(R.id.retryButton);
        waitFor("the retry offer", retry::isEnabled);

        // Drawer entry 0 leaves the update screen while the update waits at the retry offer. No
        // assertion follows, so the test passes when drainTasks returns after the screen is gone.
        clickDrawerEntry(main, 0);
        CourseServerRule.drainTasks();
    }

    @Test
    public void activityWithTheUpdateScreenOpenCanBeRecreated() throws Exception {
        courseServer.signIn(RuntimeEnvironment.getApplication(), "Tester");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        clickDrawerEntry(controller.get(), 3);

        // After recreation the main list is shown, not the update screen that was open before.
        assertTrue(shownFragment(controller.recreate().get()) instanceof MainListFragment);
    }

    @Test
    public void cancelAtTheRetryOfferEndsWithConnectionError() throws Exception {
        signedInMain();
        courseServer.server().dropNext("courses", 100);
        clickDrawerEntry(main, 3);
        View retry = button(R.id.retryButton);
        waitFor("the retry offer", retry::isEnabled);

        // Cancelling at the retry offer ends the update with the connection error and stores
        // nothing.
        button(R.id.cancelButton).performClick();
        waitForEnd();

        assertEquals(main.getString(R.string.error_connection), message());
        assertTrue(main.getDatabaseHandler().getApiCourses().isEmpty());
    }
}
