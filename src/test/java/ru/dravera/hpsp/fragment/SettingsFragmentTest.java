/*
 * Drives the settings screen through MainActivity by clicking radio buttons on the fragment in
 * R.id.container. It then checks the stored connection type and locale, and the activity recreated
 * in the new language. A language change brings up a question dialog: the positive answer runs
 * CoursesUpdateFragment before the language takes effect, and the negative answer applies it with
 * no update. The default LocaleList is captured when the test object is built and restored after
 * each test, so a Russian locale set here does not carry into later tests.
 */
package ru.dravera.hpsp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.app;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.clickDrawer;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.idle;
import static ru.dravera.hpsp.device_connection.DeviceTestSupport.waitFor;

import android.content.DialogInterface;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import ru.dravera.hpsp.LocaleManager;
import ru.dravera.hpsp.CourseServerRule;
import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.device_connection.DeviceConnectionType;

/**
 * The settings screen's connection type and language.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Drawer position handed to clickDrawer to open the settings screen.
     */
    private static final int DRAWER_SETTINGS = 6;

    private final LocaleList originalLocales = LocaleList.getDefault();
    /**
     * Provides the course server the update in the language test fetches courses from after
     * signing in.
     */
    @Rule
    public final CourseServerRule courseServer = new CourseServerRule();

    @After
    public void tearDown() {
        LocaleList.setDefault(originalLocales);
    }

    @Test
    public void connectionTypeIsAppliedAndKeptAcrossStarts() {
        MainActivity main = start().get();
        // A fresh start defaults to the audio connection type, and the settings screen shows that
        // as the checked radio button.
        assertEquals(DeviceConnectionType.audio, main.getDeviceConnectionType());
        clickDrawer(main, DRAWER_SETTINGS);
        assertTrue(radio(main, R.id.audioRadioButton).isChecked());

        // Clicking the radio button changes the activity's type at once, with no separate save
        // step.
        radio(main, R.id.bluetoothLERadioButton).performClick();
        assertEquals(DeviceConnectionType.bluetooth_le, main.getDeviceConnectionType());

        // A second activity reads back the stored type, so the choice is kept across starts.
        MainActivity next = start().get();
        assertEquals(DeviceConnectionType.bluetooth_le, next.getDeviceConnectionType());
        clickDrawer(next, DRAWER_SETTINGS);
        assertTrue(radio(next, R.id.bluetoothLERadioButton).isChecked());
    }

    @Test
    public void newLanguageUpdatesTheCoursesThenTheScreenComesBackInIt() throws IOException {
        // The course update needs a signed-in user to fetch courses from the server.
        courseServer.signIn(app(), "tester");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        clickDrawer(main, DRAWER_SETTINGS);
        // English is the starting language, so Russian is a real change.
        assertTrue(radio(main, R.id.enLocaleRadioButton).isChecked());

        radio(main, R.id.ruLocaleRadioButton).performClick();
        answerLanguageQuestion(DialogInterface.BUTTON_POSITIVE);
        Fragment update = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(update instanceof CoursesUpdateFragment);
        Button ok = update.getView().findViewById(R.id.buttonOk);
        // The OK button is enabled only once the update has ended, which may take up to 20 s.
        waitFor("the course update to end", ok::isEnabled, 20000);
        ok.performClick();
        idle();

        // The language is stored in default shared preferences under LOCALE_KEY as ru-RU.
        assertEquals("ru-RU", PreferenceManager.getDefaultSharedPreferences(app())
                .getString(LocaleManager.LOCALE_KEY, null));
        // The course with API id 101 exists only after the update; the cancelled-answer test
        // checks that it is absent.
        assertNotNull(new DatabaseHandler(app()).getCourseByApiId(101));
        // After the language change the controller holds a recreated activity, which shows the
        // Russian strings.
        MainActivity recreated = controller.get();
        assertNotSame(main, recreated);
        assertEquals("Отмена", recreated.getString(R.string.cancel));
    }

    @Test
    public void cancelledQuestionAppliesTheLanguageWithoutAnUpdate() {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        clickDrawer(main, DRAWER_SETTINGS);

        radio(main, R.id.ruLocaleRadioButton).performClick();
        answerLanguageQuestion(DialogInterface.BUTTON_NEGATIVE);

        // Even without an update, the language is applied and the activity is recreated in it.
        assertEquals("ru-RU", LocaleManager.getInstance().getCurrentLanguage(app()));
        MainActivity recreated = controller.get();
        assertNotSame(main, recreated);
        assertEquals("Отмена", recreated.getString(R.string.cancel));
        assertFalse(recreated.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CoursesUpdateFragment);
        // No course was fetched, because the update never ran.
        assertNull(new DatabaseHandler(app()).getCourseByApiId(101));
    }

    private static ActivityController<MainActivity> start() {
        // idle after setup lets the work posted to the main looper at start-up finish before the
        // test acts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private static RadioButton radio(MainActivity main, int id) {
        // Looks up the radio button on whatever fragment is in R.id.container, so the settings
        // screen has to be open first.
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(id);
    }

    private static void answerLanguageQuestion(int button) {
        // idle before reading the dialog lets the click's posted work show the question; idle
        // after lets the answer's work run.
        idle();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(button).performClick();
        idle();
    }
}
