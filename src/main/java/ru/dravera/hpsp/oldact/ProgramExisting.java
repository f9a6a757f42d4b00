/*
 * Lists every program from baseProgram with a checkbox per row, links the checked ones to the
 * course named by the CoursesID extra, and then closes. One AutoCompleteTextView serves two search
 * modes chosen by the search flag. With the sliding drawer closed it takes a number and looks up a
 * single program by id; with it open it takes text and filters titles by substring. Each search
 * rebuilds the adapter through listItem, and a blank, empty or failed search falls back to the
 * full list.
 */
package ru.dravera.hpsp.oldact;

import android.content.Intent;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.adapter.ItemProgramExisting;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.CourseProgram;
import ru.dravera.hpsp.model.Program;

public class ProgramExisting extends AppCompatActivity {

    private static final String LOG_TAG = "ProgramExisting";

    private DatabaseHandler databaseHandler = new DatabaseHandler(this);
    /**
     * Replaced on every listItem call; the add button reads the checked flags from whichever
     * adapter is current.
     */
    private ItemProgramExisting existingPrograms; //array with CheckBoxes
    private long courseId;
    /**
     * True while the drawer is open, which makes the search button call searchText instead of
     * searchNumber.
     */
    private boolean search;

    private AutoCompleteTextView editText;
    private ImageView ibHandle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cure_existing);

        editText = findViewById(R.id.editText);
        ibHandle = findViewById(R.id.sliding_drawer_handle);
        final TextView slidingDrawerText = findViewById(R.id.sliding_drawer_text);

        // Number input matches the initial false value of search, so searches are by id until the
        // drawer opens.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        Intent intent = getIntent();
        courseId = intent.getLongExtra("CoursesID", -1);

        // The suggestion titles are read once, when the screen is created.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, databaseHandler.baseProgramTitles());
        editText.setAdapter(adapter);

        listItem(databaseHandler.baseProgram());

        Button buttonAdd = findViewById(R.id.addCureExisting);
        Button buttonSearch = findViewById(R.id.buttonSearch);

        final SlidingDrawer drawer = findViewById(R.id.sliding_drawer);
        drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {

                // Opening switches to title search: the drawer label is hidden, the handle image
                // changes, the keyboard becomes text and the old query is cleared.
                slidingDrawerText.setVisibility(View.INVISIBLE);
                ibHandle.setBackgroundResource(R.drawable.handler1);
                search = true;
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setText("");
            }
        });
        drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {

                // Closing reverses each of those steps and goes back to searching by id.
                slidingDrawerText.setVisibility(View.VISIBLE);
                ibHandle.setBackgroundResource(R.drawable.handler);
                search = false;
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setText("");
            }
        });

        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only rows whose _box flag is set are linked. A failed link, signalled by -1, is
                // logged, and the loop continues with the remaining rows.
                for (Program row : existingPrograms.getBox()) {
                    if (row._box) {
                        if (databaseHandler.addCourseProgram(new CourseProgram(courseId, row.getId())) != -1) {
                            Log.d(LOG_TAG, "Program id: " + row.getId() + " successfully added to course id: " + courseId);
                        } else {
                            Log.e(LOG_TAG, "Failed to add program id: " + row.getId() + " course id: " + courseId);
                        }
                    }
                }
                // Finishes even when nothing is checked or some links failed, returning to
                // ProgramEdit, which refreshes in onRestart.
                finish();
            }
        });

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (search) {
                    searchText();
                } else {
                    searchNumber();
                }
            }
        });
    }

    //searching by number(id) method
    private void searchNumber() {
        if (!editText.getText().toString().trim().equals("")) {
            try {
                // Parses the untrimmed text. "0012" parses to 12, while "12a" or a value beyond
                // int range throws and lands in the catch, which shows the full list and a
                // not-found message.
                int number = Integer.parseInt(editText.getText().toString());
                Program program = databaseHandler.getProgram(number);
                // A null result is treated as no match: the full list comes back with a not-found
                // message.
                if (program != null) {
                    List<Program> list = new ArrayList<Program>();
                    list.add(program);
                    listItem(list);
                } else {
                    listItem(databaseHandler.baseProgram());
                    Toast.makeText(ProgramExisting.this, R.string.not_found, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                listItem(databaseHandler.baseProgram());
                Toast.makeText(ProgramExisting.this, R.string.not_found, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Blank input restores the full list without a message.
            listItem(databaseHandler.baseProgram());
        }

    }

    //searching by title
    private void searchText() {
        if (!editText.getText().toString().trim().equals("")) {
            try {
                // Filters in memory over all programs and ignores case, because both sides are
                // lower-cased before contains; the query "ab" keeps a title "Cab".
                List<Program> list = databaseHandler.baseProgram();
                List<Program> listExit = new ArrayList<>();
                for (Program row : list) {
                    if ((row.getTitle().toLowerCase()).contains(editText.getText().toString().toLowerCase())) {
                        listExit.add(row);
                    }
                }
                // No match shows the full list instead of an empty one, together with a not-found
                // message.
                if (listExit.size() == 0) {
                    listItem(databaseHandler.baseProgram());
                    Toast.makeText(ProgramExisting.this, R.string.not_found, Toast.LENGTH_SHORT).show();
                } else {
                    listItem(listExit);
                }
            } catch (Exception e) {
                listItem(databaseHandler.baseProgram());
                Toast.makeText(ProgramExisting.this, R.string.not_found, Toast.LENGTH_SHORT).show();
            }
        } else {
            // As in searchNumber, blank input restores the full list silently.
            listItem(databaseHandler.baseProgram());
        }
    }

    //basic list method
    private void listItem(List<Program> program) {
        // The adapter is always rebuilt but attached only when it has rows, so an empty list
        // leaves the previous rows on screen.
        existingPrograms = new ItemProgramExisting(ProgramExisting.this, program);
        ListView listView = findViewById(R.id.listViewCureExisting);
        if (existingPrograms.getCount() != 0)
            listView.setAdapter(existingPrograms);
    }

}
