/*
 * Runs without CourseServerRule, so only the seeded database and local screens take part. The
 * splash must finish and launch MainActivity, which shows the nine-entry drawer, the version label
 * and the main list. The advertisements entry must open a refreshing screen, and back must return
 * from it to the main list. The categories screen must list every stored category, and back must
 * close an open drawer without leaving the activity.
 */
package ru.dravera.hpsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.dravera.hpsp.fragment.AdvertisementsFragment;
import ru.dravera.hpsp.fragment.CategoriesFragment;
import ru.dravera.hpsp.fragment.MainListFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainActivityWithDrawerAndMainList() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Three seconds of looper time let the splash's delayed launch run and finish the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = main.findViewById(R.id.drawer_list);
        assertEquals(9, drawer.getAdapter().getCount());
        TextView version = main.findViewById(R.id.app_name_textview);
        assertTrue(version.getText().toString().contains("1.5.08"));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof MainListFragment);
    }

    /**
     * Builds MainActivity directly, skipping the splash, and runs pending main-thread work so the
     * first fragment is in place.
     */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Local variant of the rule's helper: the click is given a null view and the position as both
     * position and id, then pending main-thread work runs so the new fragment is shown.
     */
    private void clickDrawerEntry(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void advertisementsEntryOpensTheAdvertisementsScreenAndBackReturnsToTheMainList() {
        MainActivity main = startMain();
        clickDrawerEntry(main, 5);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof AdvertisementsFragment);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // The advertisements list is refreshing right after opening; no server is set up here, so
        // only that state is checked.
        assertTrue(swipe.isRefreshing());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainListFragment);
        // Back must pop to the main list, not finish the activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void categoriesFragmentListsTheStoredCategories() {
        MainActivity main = startMain();
        main.showFragment(new CategoriesFragment());
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listCategories);
        // The adapter must show exactly the stored categories; the seed must hold at least one, so
        // the comparison cannot pass as 0 against 0.
        assertEquals(main.getDatabaseHandler().getAllCategories().size(), list.getAdapter().getCount());
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void backClosesAnOpenDrawerAndStays() {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        main.onBackPressed();
        // The drawer slides shut as frames are drawn; Robolectric draws none, so draw its scroll.
        for (int frame = 0; frame < 60; frame++) {
            // Sixty frames of 16 ms give just under a second of simulated time, each computeScroll
            // moving the drawer one step further toward closed.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Back is used up by the drawer: the activity keeps running and the main list stays shown.
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainListFragment);
    }
}
