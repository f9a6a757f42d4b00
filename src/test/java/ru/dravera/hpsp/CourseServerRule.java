package ru.dravera.hpsp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dravera.hpsp.api.WebKlinikaApi;
import ru.dravera.hpsp.stub.CourseData;
import ru.dravera.hpsp.stub.CourseServer;

/**
 * Starts the course server stand-in (stubs/server) on a free loopback port for one test and points
 * WebKlinikaApi at it through the hpsp.api.url property. On the JVM, HttpURLConnection reports a
 * 401 or 5xx answer as a plain IOException, where Android reports every status of 400 and above
 * as a FileNotFoundException, which the app relies on; so http URLs are opened with Android's own
 * handler from android-all, as on a device.
 */
public class CourseServerRule extends ExternalResource {
    private static final String API_URL_PROPERTY = "hpsp.api.url";
    private static final long TIMEOUT_MS = 20000;

    private CourseServer server;
    private String previousApiUrl;

    @Override
    protected void before() throws Throwable {
        useAndroidHttp();
        server = new CourseServer(CourseData.loadDefault(), 0);
        server.start();
        previousApiUrl = System.getProperty(API_URL_PROPERTY);
        System.setProperty(API_URL_PROPERTY, server.getBaseUrl());
    }

    @Override
    protected void after() {
        server.stop();
        if (previousApiUrl == null) {
            System.clearProperty(API_URL_PROPERTY);
        } else {
            System.setProperty(API_URL_PROPERTY, previousApiUrl);
        }
    }

    public CourseServer server() {
        return server;
    }

    private static void useAndroidHttp() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> {
                if (!"http".equals(protocol)) {
                    return null;
                }
                try {
                    return (URLStreamHandler) Class.forName("com.android.okhttp.HttpHandler").getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Error alreadySet) {
            // The factory can be set once per JVM; an earlier test class has set it.
        }
    }

    // region THE LOGIN PAGE, AS THE WEBVIEW WOULD USE IT

    /** The URL the login page's form submits to when the given name is typed in. */
    public static String loginFormSubmitUrl(String pageUrl, String name) throws IOException {
        String html = new String(read(open(pageUrl)), StandardCharsets.UTF_8);
        Matcher form = Pattern.compile("<form method=\"get\" action=\"([^\"]*)\">(.*?)</form>").matcher(html);
        if (!form.find()) {
            fail("No login form in " + html);
        }
        Uri page = Uri.parse(pageUrl);
        Uri.Builder submit = page.buildUpon().encodedPath(form.group(1)).clearQuery();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(form.group(2));
        while (hidden.find()) {
            submit.appendQueryParameter(hidden.group(1), hidden.group(2));
        }
        return submit.appendQueryParameter("name", name).build().toString();
    }

    /** Loads the form submission and returns where the stand-in redirects it. */
    public static String loginRedirect(String submitUrl) throws IOException {
        HttpURLConnection connection = open(submitUrl);
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        assertNotNull("login gives no redirect", location);
        return location;
    }

    /** Signs a name in on the stand-in's login page and stores the session as the app does. */
    public void signIn(Context context, String name) throws IOException {
        Uri redirect = Uri.parse(loginRedirect(loginFormSubmitUrl(server.getBaseUrl() + "?op=index", name)));
        WebKlinikaApi.saveAccessTokenAndSid(context, redirect.getQueryParameter("access_token"), redirect.getQueryParameter("sid"));
    }

    private static HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    // endregion

    // region RUNNING THE APP

    /**
     * Runs the main looper until the condition holds; the app's AsyncTasks run on real background
     * threads and post their results to it.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs the main looper, waits until the AsyncTasks queued so far have run, then runs what they
     * posted.
     */
    public static void drainTasks() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        if (!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            fail("AsyncTasks did not finish");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a drawer entry; positions follow R.array.drawer_menu_entries. */
    public static void clickDrawerEntry(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Downloads the stand-in's courses through the drawer's update entry and closes the screen. */
    public static void updateCourses(MainActivity activity) throws InterruptedException {
        clickDrawerEntry(activity, 3);
        View okButton = shownFragment(activity).requireView().findViewById(R.id.buttonOk);
        waitFor("the course update to end", okButton::isEnabled);
        okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of a RecyclerView, bound by its adapter. */
    public static View row(RecyclerView list, int position) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The titles of a list of groups and courses, as its rows show them. */
    public static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView title = row.findViewById(R.id.textGroupTitle);
            if (title == null) {
                title = row.findViewById(R.id.textCourseTitle);
            }
            titles.add(title.getText().toString());
        }
        return titles;
    }

    // endregion
}
