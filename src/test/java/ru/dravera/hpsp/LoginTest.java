/*
 * Checks the WebKlinika login screen reached through drawer entry 2. The login page comes from the
 * test server. A form submission is left to the WebView, while the server's redirect is taken over
 * by the app. The app then stores the access token and sid from the redirect, shows a success
 * toast, returns to the main list and loads the subscription. Two more tests recreate the activity
 * with the login screen open and back out of it without a session.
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
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.dravera.hpsp.api.WebKlinikaApi;
import ru.dravera.hpsp.fragment.MainListFragment;
import ru.dravera.hpsp.fragment.WebKlinikaLoginFragment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();

    @Test
    public void loginPageRedirectStoresTheSessionAndShowsTheSubscription() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDrawerEntry(main, 2);
        WebKlinikaLoginFragment login = (WebKlinikaLoginFragment) shownFragment(main);
        WebView webView = login.requireView().findViewById(R.id.webview);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The WebView must have loaded its page from the rule's server.
        assertTrue(page.startsWith(courseServer.server().getBaseUrl()));

        // What the WebView does when the name is typed in and the form is sent.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String submit = CourseServerRule.loginFormSubmitUrl(page, "Tester");
        // A false result means the WebView loads the submit URL itself; only the redirect that
        // follows is intercepted, as the true result in the next assertion shows.
        assertFalse(client.shouldOverrideUrlLoading(webView, submit));
        String redirect = CourseServerRule.loginRedirect(submit);
        assertTrue(client.shouldOverrideUrlLoading(webView, redirect));
        // Lets the main-thread work posted by the redirect handling run before the stored session
        // and the shown fragment are checked.
        shadowOf(Looper.getMainLooper()).idle();

        WebKlinikaApi api = new WebKlinikaApi(main);
        // Access token and sid are stored exactly as the redirect's query parameters carry them.
        assertEquals(Uri.parse(redirect).getQueryParameter("access_token"), api.getAccessToken());
        assertEquals(Uri.parse(redirect).getQueryParameter("sid"), api.getSid());
        assertEquals(main.getString(R.string.login_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment(main) instanceof MainListFragment);
        TextView status = main.findViewById(R.id.subscription_status);
        TextView date = main.findViewById(R.id.subscription_date);
        // The subscription arrives after login, so the date text is polled until it shows the year
        // 2099 from the test data.
        waitFor("the subscription", () -> date.getText().toString().contains("2099"));
        assertEquals("Subscription: active", status.getText().toString());
        assertEquals(View.VISIBLE, date.getVisibility());
    }

    @Test
    public void activityWithTheLoginScreenOpenCanBeRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        clickDrawerEntry(controller.get(), 2);

        // Recreation drops the login screen and shows the main list instead.
        assertTrue(shownFragment(controller.recreate().get()) instanceof MainListFragment);
    }

    @Test
    public void backCancelsTheLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickDrawerEntry(main, 2);
        assertTrue(shownFragment(main) instanceof WebKlinikaLoginFragment);

        // Back from the login screen returns to the main list; no sid is stored because no
        // redirect was ever handled.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shownFragment(main) instanceof MainListFragment);
        assertNull(new WebKlinikaApi(main).getSid());
    }
}
