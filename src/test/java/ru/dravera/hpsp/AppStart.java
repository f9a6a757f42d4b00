/*
 * Runs the whole start-up path once and asserts nothing. Its only output is console lines and two
 * PNG files. CourseServerRule supplies the server, the sign-in and the wait helpers used between
 * steps.
 */
package ru.dravera.hpsp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start command (README): starts the course server stand-in and points the app at it, signs a
 * name in on its login page, then runs the app under Robolectric as a device starts it, from the
 * launcher intent through SplashScreen to MainActivity, updates the courses through the drawer,
 * prints the texts the main screen and its drawer show and saves their pictures as
 * app/target/main-screen.png and app/target/drawer.png. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();

    @Test
    public void start() throws Exception {
        System.out.println("== course server stand-in at " + courseServer.server().getBaseUrl());
        // The session is stored before any activity is built, so the app starts already signed in.
        courseServer.signIn(RuntimeEnvironment.getApplication(), "Guest");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Moves the main looper's clock three seconds forward so that delayed work the splash
        // screen posted within that time runs. getNextStartedActivity then returns the intent the
        // splash screen started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Start-up tasks are drained before the update and the update's tasks after it, so the
        // texts read below come from the downloaded data.
        CourseServerRule.drainTasks();
        CourseServerRule.updateCourses(main);
        CourseServerRule.drainTasks();
        System.out.println("== the main screen shows:");
        printTexts(main.findViewById(R.id.toolbarMenu));
        printTexts(main.findViewById(R.id.container));
        save(main, "main-screen.png");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation. The idle call then runs what that queued on the main
        // looper, so the drawer is shown when it is printed and drawn.
        drawer.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== its drawer shows:");
        printTexts(main.findViewById(R.id.drawer_panel));
        save(main, "drawer.png");
    }

    /**
     * Renders the decor view at its current size into an ARGB bitmap and writes it as a PNG under
     * target, relative to the working directory. The PNG format ignores the quality value of 100.
     */
    private static void save(Activity activity, String pngName) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", pngName);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first and prints the text of each non-empty TextView. A view that
     * is not VISIBLE is skipped together with everything under it.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Rows are built from the adapter, one per item, rather than taken as children, so items
        // outside any laid-out window are printed too. The return stops the view's own children
        // from being printed a second time.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                printTexts(list.getAdapter().getView(i, null, list));
            }
            return;
        }
        // The same applies to a RecyclerView, whose rows are bound through CourseServerRule.row.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                printTexts(CourseServerRule.row(list, i));
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
