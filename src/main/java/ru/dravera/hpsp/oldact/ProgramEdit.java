/*
 * Shows the programs attached to one course, whose id arrives in the CoursesID extra, and lets the
 * user add a new program, attach existing ones, detach a program or delete the whole course. A
 * DatabaseHandler cursor feeds the ItemProgram adapter. startItem swaps in a fresh cursor after
 * each change and after the activity restarts, so the list follows the database. A new program is
 * entered through the managed dialog pair showDialog, onCreateDialog and onPrepareDialog, while
 * removals go through AlertDialog confirmations. The attach-existing button hands the same course
 * id to ProgramExisting, and the list refreshes when that screen closes.
 */
package ru.dravera.hpsp.oldact;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import ru.dravera.hpsp.adapter.ItemProgram;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.CourseProgram;
import ru.dravera.hpsp.model.Program;

public class ProgramEdit extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = "ProgramEdit";

    /**
     * Created as a field with this activity as context, and shared by every method here for both
     * queries and writes.
     */
    public DatabaseHandler databaseHandler = new DatabaseHandler(this);
    /**
     * Id passed to showDialog and checked in onCreateDialog and onPrepareDialog; any other id
     * yields a null dialog and no button setup.
     */
    private final static int DIALOG = 1; //идентификатор диалога
    private ListView programsListView;
    private ItemProgram programCursorAdapter;
    private long courseId;
    /**
     * Cursor currently held by the adapter; startItem replaces it and onDestroy closes it.
     */
    private Cursor programsCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_course);

        programsListView = findViewById(R.id.listViewCure);

        Intent intent = getIntent();
        // Becomes -1 when the caller supplied no CoursesID extra, and that value is then used as
        // is in every query and write below.
        courseId = intent.getLongExtra("CoursesID", -1);

        Button btnAdd = findViewById(R.id.buttonAddCure);
        Button btnAddExisting = findViewById(R.id.buttonAddCureExisting);
        Button btnRemove = findViewById(R.id.buttonRemoveCourse);
        //устанавливаем для кнопки обработчик нажатия
        btnAdd.setOnClickListener(this);
        btnAddExisting.setOnClickListener(this);
        btnRemove.setOnClickListener(this);

        programsCursor = databaseHandler.getProgramsByCourseCursor(courseId);
        // The cursor must contain a title column, which the adapter binds to textViewCureName in
        // each cure_item row.
        programCursorAdapter = new ItemProgram(this, R.layout.cure_item, programsCursor, new String[]{"title"}, new int[]{R.id.textViewCureName}, 0);

        programsListView.setAdapter(programCursorAdapter);
    }

    //refreshing the list when returning to the screen
    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the activity returns from being stopped, for instance after ProgramExisting
        // finishes, so programs attached there appear without recreating this screen.
        startItem();
    }

    @Override
    protected void onDestroy() {
        // Closes whichever cursor startItem installed last.
        programsCursor.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAddCure:
                // The first call builds the dialog through onCreateDialog; onPrepareDialog then
                // runs before every showing.
                showDialog(DIALOG);
                break;
            case R.id.buttonAddCureExisting:
                Intent intent = new Intent(this, ProgramExisting.class);
                // Forwards this course id so the programs chosen there are linked to this course.
                intent.putExtra("CoursesID", courseId);
                startActivity(intent);
                break;
            case R.id.buttonRemoveCourse:
                CreateDialog(courseId);
                break;
            default:
                break;
        }
    }

    //course removal confirmation dialog
    private void CreateDialog(final long courseId) {
        // создаем билдер AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // заполняем AlertDialog
        builder.setTitle(R.string.removal);
        builder.setMessage(R.string.course_program_removal_confirmation);
        // Setting Positive "Yes" Button
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Deletes the course by id, then finishes this activity so the previous
                        // screen shows again.
                        databaseHandler.deleteCourse(courseId);
                        //finishing the class(pseudo)
                        finish();
                    }
                });

        // No only dismisses the dialog.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    //method creates dialog window add program to course
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The view is inflated from dialog_cure with no parent; its buttons get their listeners in
        // onPrepareDialog, not here.
        if (id == DIALOG) {
            // получаем вид с файла dialog_cure.xml, который применится для диалогового окна
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_cure, null);
            // создаем AlertDialog
            AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(this);
            // настраиваем dialog_cure.xml
            mDialogBuilder.setView(dialogView);
            // настраиваем отображение диалогового окна
            dialog = mDialogBuilder.create();
        }
        return dialog;
    }

    //sets up the buttons of the add program dialog
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        if (id == DIALOG) {
            // The cast holds because onCreateDialog builds this id with AlertDialog.Builder.
            final AlertDialog alertDialog = (AlertDialog) dialog;

            // The lookups and listeners are redone on every preparation, and each new listener
            // replaces the previous one on the same button.
            Button btnAdd = alertDialog.findViewById(R.id.buttonAdd);
            Button btnCancel = alertDialog.findViewById(R.id.buttonCancel);
            final EditText currentText = alertDialog.findViewById(R.id.editTextCure);

            btnAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Whitespace-only input counts as empty: "  " trims to length 0 and takes the
                    // else branch.
                    if (currentText.getText().toString().trim().length() != 0) {
                        Program program = new Program(currentText.getText().toString());
                        SQLiteDatabase db = databaseHandler.getReadableDatabase();
                        // Both inserts share one transaction. It is marked successful only when
                        // addProgram and addCourseProgram both return something other than -1, so
                        // otherwise endTransaction rolls back a new program that could not be
                        // linked to the course.
                        db.beginTransaction();
                        try {
                            if (databaseHandler.addProgram(db, program) == -1) {
                                Toast.makeText(getApplicationContext(), getString(R.string.create_program_err), Toast.LENGTH_LONG).show();
                            } else {
                                // Links this course to program.getId(), the program object just
                                // passed to addProgram.
                                if (databaseHandler.addCourseProgram(db, new CourseProgram(courseId, program.getId())) != -1) {
                                    startItem();
                                    db.setTransactionSuccessful();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.add_program_err), Toast.LENGTH_LONG).show();
                                }
                            }
                        } finally {
                            // Runs even if an insert throws, so the transaction is always ended.
                            db.endTransaction();
                        }
                        // The dialog closes and the field clears whatever the outcome, so the next
                        // showing starts empty.
                        alertDialog.dismiss();

                        currentText.setText("");
                    } else {

                        alertDialog.dismiss();
                        currentText.setText("");

                        // Empty titles also close the dialog instead of leaving it open for
                        // another try.
                        Toast.makeText(ProgramEdit.this, getString(R.string.empty_title_error), Toast.LENGTH_SHORT).show();

                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // закрываем диалоговое окно
                    alertDialog.dismiss();
                }
            });
        }
    }

    //updating list method
    private void startItem() {
        // Requeries the course's programs and changes the existing adapter to the new cursor,
        // which closes the old one.
        programsCursor = databaseHandler.getProgramsByCourseCursor(courseId);
        databaseHandler.getProgramsFromCursor(programsCursor);
        programCursorAdapter.changeCursor(programsCursor);
    }

    //basic removal cure confirmation
    public void CreateDialog(final Program program) {
        // создаем билдер AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // заполняем AlertDialog
        builder.setTitle(getString(R.string.removal));
        builder.setMessage(getString(R.string.course_program_removal_confirmation));
        // Setting Positive "Yes" Button
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds the pair from this screen's course and the given program and
                        // passes it to deleteCourseProgram, unlike the course-level dialog above,
                        // which calls deleteCourse. startItem then re-queries so the list matches
                        // the database.
                        CourseProgram courseProgram = new CourseProgram(courseId, program.getId());
                        databaseHandler.deleteCourseProgram(courseProgram);
                        //Обновляем список
                        startItem();
                    }
                });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
