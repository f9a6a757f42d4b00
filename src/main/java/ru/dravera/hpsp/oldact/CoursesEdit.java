/*
 * Shows the user's own courses and lets the user add one by name through a managed dialog. onStart
 * reloads the list so it is current whenever the screen becomes visible. The add button calls
 * showDialog: onCreateDialog inflates the dialog the first time, and onPrepareDialog runs before
 * every showing and attaches the button handlers. A non-blank name is inserted and the list is
 * reloaded; a blank one closes the dialog with a toast.
 */
package ru.dravera.hpsp.oldact;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.adapter.ItemCourses;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;

/**
 * Acts as the click listener for its own add button.
 */
public class CoursesEdit extends AppCompatActivity implements View.OnClickListener {

    /**
     * Id that ties showDialog to the matching case in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG = 1;
    private final DatabaseHandler databaseHandler = new DatabaseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_cats);

        Button addButton = findViewById(R.id.buttonAddCourses);
        addButton.setOnClickListener(this);
    }

    /**
     * Reloading here instead of in onCreate also picks up changes made while the activity was
     * stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startItem();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonAddCourses) {

            // Activity-managed dialog: it is created once, kept and reused, and onPrepareDialog
            // runs each time it is shown.
            showDialog(DIALOG);

        }
    }

    private void startItem() {
        ItemCourses coursesAdapter = new ItemCourses(this, databaseHandler
                .getAllUserCourses());
        ListView coursesList;
        coursesList = findViewById(R.id.listViewCourses);
        coursesList.setAdapter(coursesAdapter);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        LayoutInflater inflater;
        View dialogView;
        switch (id) {
            case DIALOG:
                inflater = LayoutInflater.from(this);
                // Inflated with no parent, since the dialog supplies its own container through
                // setView.
                dialogView = inflater.inflate(R.layout.dialog_cats, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(dialogView);
                dialog = builder.create();
                break;


            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch (id) {
            case DIALOG:
                // The cast holds because onCreateDialog builds this id with the androidx
                // AlertDialog.Builder.
                final AlertDialog alertDialog = (AlertDialog) dialog;
                Button buttonAdd;
                Button buttonCancel;
                buttonAdd = alertDialog.findViewById(R.id.buttonAdd);
                buttonCancel = alertDialog.findViewById(R.id.buttonCancel);
                final EditText currentText = alertDialog
                        .findViewById(R.id.editTextCourses);

                // The handlers are set again on every showing and refer to the views of the cached
                // dialog.
                buttonAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Whitespace-only input counts as empty, but a valid name is stored
                        // untrimmed, e.g. " Yoga " keeps its spaces.
                        if (currentText.getText().toString().trim().length() != 0) {
                            Course course = new Course(currentText
                                    .getText().toString());

                            databaseHandler.addCourse(course);

                            startItem();
                            alertDialog.dismiss();
                        } else {
                            alertDialog.dismiss();

                            Toast.makeText(CoursesEdit.this,
                                    getString(R.string.name_field_null_err), Toast.LENGTH_SHORT).show();
                        }
                        // Cleared in both branches, so the cached dialog opens empty next time.
                        currentText
                                .setText("");
                    }
                });
                buttonCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();

                    }
                });

                break;

            default:
                break;
        }
    }

}
