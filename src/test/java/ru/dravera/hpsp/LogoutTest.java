/*
 * Signs in and waits for the subscription status to read active. It then logs out through drawer
 * entry 8 and checks that the sid and the access token are both cleared and that the status and
 * date views become INVISIBLE.
 */
package ru.dravera.hpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.dravera.hpsp.CourseServerRule.clickDrawerEntry;
import static ru.dravera.hpsp.CourseServerRule.waitFor;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dravera.hpsp.api.WebKlinikaApi;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();

    @Test
    public void logoutClearsTheSessionAndHidesTheSubscription() throws Exception {
        courseServer.signIn(RuntimeEnvironment.getApplication(), "Tester");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.subscription_status);
        // Waiting for the active status first makes sure the later INVISIBLE state comes from the
        // logout and not from a subscription that had not loaded yet.
        waitFor("the subscription", () -> status.getText().toString().equals("Subscription: active"));

        clickDrawerEntry(main, 8);

        WebKlinikaApi api = new WebKlinikaApi(main);
        assertNull(api.getSid());
        assertNull(api.getAccessToken());
        // Hiding is polled because it may follow the logout click asynchronously; the date view is
        // checked only once the status is hidden.
        waitFor("the subscription to be hidden", () -> status.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.subscription_date).getVisibility());
    }
}
