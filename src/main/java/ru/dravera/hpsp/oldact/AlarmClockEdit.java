/*
 * Lets the user pick an alarm time and browse a list of courses, then stores a new alarm that is
 * switched on. One text field serves two searches: while the sliding drawer is closed it takes a
 * numeric course id, and while it is open it takes free text matched against course titles. The
 * drawer listeners switch the `search` flag and the input type, and the search button reads the
 * flag to choose between searchNumber and searchText. Both searches show their result through
 * startItemArray, which swaps a new adapter into the course list.
 */
package ru.dravera.hpsp.oldact;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.adapter.ItemAlarmCourses;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Alarm;
import ru.dravera.hpsp.model.Course;

/**
 * Screen for adding an alarm; it only writes the alarm row and leaves scheduling to
 * AlarmClockActivity.
 */
public class AlarmClockEdit extends AppCompatActivity {

    /**
     * Built from `this` while the activity is being constructed; every query and the insert below
     * go through it.
     */
    private DatabaseHandler databaseHandler = new DatabaseHandler(this);

    /**
     * Shared by both search modes, with its input type switched to match the current mode.
     */
    private AutoCompleteTextView editText;
    // true: search by title (drawer open), false: search by number
    private boolean search;
    private ImageView ibHandle;
    private TimePicker timePicker;

    /**
     * The add button saves nothing while this is null; nothing in this class assigns it.
     */
    public Course course;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alram_add);

        final SlidingDrawer slidingDrawer = findViewById(R.id.sliding_drawer);
        editText = findViewById(R.id.editText);
        ibHandle = findViewById(R.id.sliding_drawer_handle);
        Button addAlarmButton = findViewById(R.id.buttonAddClock);
        Button button = findViewById(R.id.buttonSearch);
        timePicker = findViewById(R.id.timePicker1);
        final TextView slidingDrawerText = findViewById(R.id.sliding_drawer_text);

        // Starts in numeric mode, which matches the closed drawer and the false default of
        // `search`.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Get all courses names
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.dropdown_item, databaseHandler.getAllCoursesName());
        editText.setAdapter(arrayAdapter);

        // Shows every course before any search has run.
        startItemArray(databaseHandler.getAllCourses());

        timePicker.setIs24HourView(true);
        Calendar rightNow = Calendar.getInstance();

        // Only the hour is preset to the current one; the minute keeps whatever the picker shows
        // by default.
        timePicker.setCurrentHour(rightNow.get(Calendar.HOUR_OF_DAY));

        addAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (course != null) {
                    // Hour and minute are joined without zero padding, e.g. 7 and 5 give "7:5:00",
                    // which Time.valueOf reads as 07:05:00.
                    Time t = Time.valueOf(String.valueOf(timePicker.getCurrentHour())
                            + ":" + String.valueOf(timePicker.getCurrentMinute())
                            + ":00");

                    Alarm alarm = new Alarm(t, true);
                    databaseHandler.addAlarm(alarm);
                    // The alarm is saved as on and is scheduled by AlarmClockActivity when it next
                    // runs applyAlarms.
                    finish();
                }
            }
        });

        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                slidingDrawerText.setVisibility(View.INVISIBLE);

                ibHandle.setBackgroundResource(R.drawable.handler1);
                search = true;
                editText.setInputType(InputType.TYPE_CLASS_TEXT);

                // Clears the field because text typed for the other mode would not fit the new
                // input type.
                editText.setText("");
            }

        });
        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                slidingDrawerText.setVisibility(View.VISIBLE);

                ibHandle.setBackgroundResource(R.drawable.handler);
                search = false;
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setText("");
            }

        });

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is set only by the drawer listeners, so the mode follows the drawer
                // state.
                if (search) {
                    searchText();
                } else {
                    searchNumber();
                }

            }
        });

    }

    /**
     * Blank input shows all courses. Non-numeric or overflowing text such as "99999999999" fails
     * the parse inside the try and is shown as not found.
     */
    private void searchNumber() {

        if (!editText.getText().toString().trim().equals("")) {
            Course course;
            try {
                // The blank check trims, but the parse does not, so input such as "12 " throws
                // here and ends in the not-found branch.
                int courseId = Integer.parseInt(editText.getText().toString());
                // Any exception from the parse or the lookup falls back to the full list plus a
                // "not found" toast.
                course = databaseHandler.getCourseById(courseId);

                List<Course> courseList = new ArrayList<>();
                courseList.add(course);

                startItemArray(courseList);
            } catch (Exception e) {
                startItemArray(databaseHandler.getAllCourses());
                Toast.makeText(this, R.string.complex_not_found, Toast.LENGTH_SHORT).show();
            }
        } else {
            startItemArray(databaseHandler.getAllCourses());
        }
    }

    private void searchText() {

        if (!editText.getText().toString().trim().equals("")) {
            try {
                List<Course> coursesList = databaseHandler.getAllCourses();
                List<Course> courses = new ArrayList<>();

                for (Course c : coursesList) {
                    Log.d("TAG", c.getTitle());
                    // Case-insensitive substring match, e.g. "yo" matches a title "Yoga"; the
                    // empty branch skips courses that do not match.
                    if (!c.getTitle().toLowerCase().contains(editText.getText().toString().toLowerCase())) {
                        ;
                    } else {
                        courses.add(c);
                    }
                }

                // No match is handled like a failed search: the full list comes back along with
                // the toast.
                if (courses.size() == 0) {
                    startItemArray(databaseHandler.getAllCourses());
                    Toast.makeText(this, R.string.complex_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    startItemArray(courses);
                }
            } catch (Exception e) {
                startItemArray(databaseHandler.getAllCourses());
                Toast.makeText(this, R.string.complex_not_found, Toast.LENGTH_SHORT).show();
            }
        } else {
            startItemArray(databaseHandler.getAllCourses());
        }
    }

    /**
     * Builds a fresh adapter on each call; if anything throws, the trace is printed and the list
     * keeps its previous adapter.
     */
    private void startItemArray(List<Course> courses) {
        try {
            ListView coursesList;
            ItemAlarmCourses itemAlarmCourses = new ItemAlarmCourses(this, courses);
            coursesList = findViewById(R.id.listDialogCast);
            coursesList.setAdapter(itemAlarmCourses);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
