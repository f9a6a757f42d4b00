/*
 * Shows the splash layout for three seconds while an asynchronous task loads groups and courses.
 * It then closes itself and starts MainActivity unless back was pressed, passing along a course id
 * when the load picked one.
 */
package ru.dravera.hpsp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicLong;

import ru.dravera.hpsp.database.AsyncTasks.GetGroupsAndCoursesTask;
import ru.dravera.hpsp.database.DatabaseHandler;

public class SplashScreen extends AppCompatActivity {
    private final long DELAY_BEFORE_START = 3000L; // delay in ms

    private boolean mIsBackButtonPressed = false;

    // Holds the delayed start, so a splash destroyed before it runs (e.g. on rotation) drops it.
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        // Shared between the task callback and the delayed runnable. 0 means no course was chosen,
        // and it stays 0 if the task has not finished before the delay ends.
        AtomicLong courseIdToOpen = new AtomicLong();
        // with no groups and exactly one course, that course is opened directly
        try {
            DatabaseHandler db = new DatabaseHandler(this);
            new GetGroupsAndCoursesTask(result -> {
                if (result != null && result.getGroups() != null && result.getCourses() != null)
                    if (result.getGroups().size() == 0 && result.getCourses().size() == 1) {
                        courseIdToOpen.set(result.getCourses().get(0).getId());
                    }
            }).execute(db);

        } catch (Exception e) {
            // A failure to open the database or start the task only loses the course id; the
            // delayed start still runs.
            e.printStackTrace();
        }

        handler.postDelayed(() -> {
            finish();
            if (!mIsBackButtonPressed) {
                Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                if (courseIdToOpen.get() > 0) {
                    intent.putExtra(MainActivity.OPEN_COARSE, courseIdToOpen.get());
                }
                startActivity(intent);
            }

        }, DELAY_BEFORE_START);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The delayed runnable reads this flag, so leaving the splash with back skips starting
        // MainActivity.
        mIsBackButtonPressed = true;
        super.onBackPressed();
    }
}
