/*
 * Builds a course, its programs and their contents through the editor screens, and checks both
 * what the lists show and what DatabaseHandler stores. Each step starts the next screen from the
 * intent the previous one started, or launches it directly with a "CoursesID" or "ProgramID" extra
 * after storing data straight through the handler. Managed dialogs go through
 * ShadowManagedDialogsActivity, so a dialog's views exist and onPrepareDialog runs on every show.
 * The helpers idle the main looper before reading dialogs, and lay lists out before reading rows,
 * because rows and dialogs only exist after that.
 */
package ru.dravera.hpsp.oldact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CourseProgram;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.model.ProgramContent;

/**
 * The course editor: CoursesEdit -> ProgramEdit -> ProgramExisting / ProgramContentEdit, each
 * driven through its own views, dialogs and the intents one screen hands the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogsActivity.class)
public class CourseEditorTest {
    private Context context;
    /**
     * Opened on the same application context as the activities, so it reads and writes what the
     * screens store; the tests assert empty lists and exact counts, so each test relies on
     * starting with no stored courses.
     */
    private DatabaseHandler db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(context);
    }

    @Test
    public void buildsACourseWithTwoProgramsFromNothing() {
        // setup() takes the activity through create, start and resume, so its views and list
        // adapter are ready to click.
        CoursesEdit coursesEdit = Robolectric.buildActivity(CoursesEdit.class).setup().get();
        addThroughDialog(coursesEdit, R.id.buttonAddCourses, R.id.editTextCourses, "Evening");
        ListView courseList = coursesEdit.findViewById(R.id.listViewCourses);
        View courseRow = firstRow(courseList);
        TextView courseTitle = courseRow.findViewById(R.id.textEditCourseTitle);
        assertEquals("Evening", courseTitle.getText().toString());
        // The row click starts ProgramEdit; getNextStartedActivity below takes that intent off the
        // shadow so it can launch the next screen.
        courseRow.performClick();

        ProgramEdit programEdit = Robolectric.buildActivity(ProgramEdit.class,
                shadowOf(coursesEdit).getNextStartedActivity()).setup().get();
        addThroughDialog(programEdit, R.id.buttonAddCure, R.id.editTextCure, "Warm-up");
        addThroughDialog(programEdit, R.id.buttonAddCure, R.id.editTextCure, "Cool-down");
        ListView programList = programEdit.findViewById(R.id.listViewCure);
        assertEquals(2, programList.getAdapter().getCount());

        // Typed frequency, duration, and the frequency as the row shows it.
        String[][] contents = {{"12.5", "60", "12.5"}, {"8", "120", "8.0"}};
        // Each program row's edit button opens its own content editor, so every pass adds exactly
        // one content item to a different program.
        for (int i = 0; i < 2; i++) {
            rowAt(programList, i).findViewById(R.id.buttonEditCure).performClick();
            ProgramContentEdit contentEdit = Robolectric.buildActivity(ProgramContentEdit.class,
                    shadowOf(programEdit).getNextStartedActivity()).setup().get();
            contentEdit.findViewById(R.id.buttonAddProgramContent).performClick();
            Dialog dialog = latestDialog();
            ((EditText) dialog.findViewById(R.id.editTextFrequency)).setText(contents[i][0]);
            ((EditText) dialog.findViewById(R.id.editTextDuration)).setText(contents[i][1]);
            dialog.findViewById(R.id.buttonAdd).performClick();
            ListView contentList = contentEdit.findViewById(R.id.listViewProgramContent);
            TextView shownFrequency = firstRow(contentList).findViewById(R.id.textFrequency);
            assertEquals(contents[i][2], shownFrequency.getText().toString());
        }

        // The second half checks storage rather than the screens: one user course, two programs in
        // the order they were added, and one content item each.
        List<Course> userCourses = db.getCoursesByType(Course.Type.USER);
        assertEquals(1, userCourses.size());
        List<Program> programs = db.getProgramsByCourse(userCourses.get(0).getId());
        assertEquals(2, programs.size());
        List<ProgramContent> first = db.getProgramContents(programs.get(0).getId());
        List<ProgramContent> second = db.getProgramContents(programs.get(1).getId());
        assertEquals(1, first.size());
        assertEquals(1250, first.get(0).getFrequency());
        assertEquals(60, first.get(0).getDuration());
        assertEquals(1, second.size());
        assertEquals(800, second.get(0).getFrequency());
        assertEquals(120, second.get(0).getDuration());
    }

    @Test
    public void blankCourseTitleIsRejected() {
        CoursesEdit activity = Robolectric.buildActivity(CoursesEdit.class).setup().get();

        // A title of spaces alone counts as blank; the helper's closed-dialog check shows the
        // dialog is dismissed even though nothing is stored.
        addThroughDialog(activity, R.id.buttonAddCourses, R.id.editTextCourses, "   ");

        assertTrue(db.getAllUserCourses().isEmpty());
        assertEquals(activity.getString(R.string.name_field_null_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankProgramTitleIsRejected() {
        // Stored straight through the handler, so the test starts at ProgramEdit without going
        // through CoursesEdit.
        long courseId = db.addCourse(new Course("Morning"));
        ProgramEdit activity = launchProgramEdit(courseId);

        addThroughDialog(activity, R.id.buttonAddCure, R.id.editTextCure, "");

        assertTrue(db.getProgramsByCourse(courseId).isEmpty());
        assertEquals(activity.getString(R.string.empty_title_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressUnlinksAProgramFromTheCourseOnly() {
        long courseId = db.addCourse(new Course("Morning"));
        long otherCourse = db.addCourse(new Course("Other"));
        long programId = linkNewProgram(courseId, "Warm-up");
        // Links the same program to a second course too, so the test can tell unlinking apart from
        // deleting the program.
        db.addCourseProgram(new CourseProgram(otherCourse, programId));
        linkNewProgram(courseId, "Cool-down");
        ProgramEdit activity = launchProgramEdit(courseId);
        ListView list = activity.findViewById(R.id.listViewCure);

        // Row 0 is Warm-up, the first program linked; after the confirmation only Cool-down stays
        // in this course.
        firstRow(list).performLongClick();
        clickLatestAlert(DialogInterface.BUTTON_POSITIVE);

        List<Program> left = db.getProgramsByCourse(courseId);
        assertEquals(1, left.size());
        assertEquals("Cool-down", left.get(0).getTitle());
        assertEquals(1, list.getAdapter().getCount());
        // The other course still has its link, so the program record itself survived.
        assertEquals(1, db.getProgramsByCourse(otherCourse).size());
    }

    @Test
    public void removeButtonDeletesTheCourseAndCloses() {
        long courseId = db.addCourse(new Course("Morning"));
        linkNewProgram(courseId, "Warm-up");
        ProgramEdit activity = launchProgramEdit(courseId);

        activity.findViewById(R.id.buttonRemoveCourse).performClick();
        clickLatestAlert(DialogInterface.BUTTON_POSITIVE);

        assertTrue(db.getAllUserCourses().isEmpty());
        // Removing the course also leaves no programs reachable through its id.
        assertTrue(db.getProgramsByCourse(courseId).isEmpty());
        // The screen finishes itself once the course is gone.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void programExistingSearchesByTitleAndLinksTheTickedProgram() {
        long otherCourse = db.addCourse(new Course("Other"));
        linkNewProgram(otherCourse, "Stretching");
        long breathing = linkNewProgram(otherCourse, "Breathing");
        long courseId = db.addCourse(new Course("Mine"));
        ProgramEdit programEdit = launchProgramEdit(courseId);
        programEdit.findViewById(R.id.buttonAddCureExisting).performClick();
        ProgramExisting activity = Robolectric.buildActivity(ProgramExisting.class,
                shadowOf(programEdit).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.listViewCureExisting);
        // Both programs belong to another course, yet both are offered for linking to this empty
        // one.
        assertEquals(2, list.getAdapter().getCount());

        // The open drawer switches the search to titles.
        ((SlidingDrawer) activity.findViewById(R.id.sliding_drawer)).open();
        ((EditText) activity.findViewById(R.id.editText)).setText("breath");
        // Lower-case "breath" matches "Breathing", so the title search is case-insensitive and
        // matches part of a title.
        activity.findViewById(R.id.buttonSearch).performClick();
        assertEquals(1, list.getAdapter().getCount());
        View row = firstRow(list);
        assertEquals("Breathing", ((TextView) row.findViewById(R.id.textCureExisting)).getText().toString());
        ((CheckBox) row.findViewById(R.id.checkCureExisting)).setChecked(true);
        // Only the ticked row is linked; the screen then finishes.
        activity.findViewById(R.id.addCureExisting).performClick();

        List<Program> linked = db.getProgramsByCourse(courseId);
        assertEquals(1, linked.size());
        assertEquals(breathing, linked.get(0).getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowButtonShowsTheFrequencyAsTheRowDoesAndLongPressDeletes() {
        long programId = linkNewProgram(db.addCourse(new Course("Morning")), "Warm-up");
        // 1250 is the stored form of 12.5, held in hundredths.
        db.addProgramContent(new ProgramContent(programId, 1250, 60));
        Intent intent = new Intent(context, ProgramContentEdit.class).putExtra("ProgramID", programId);
        ProgramContentEdit activity =
                Robolectric.buildActivity(ProgramContentEdit.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listViewProgramContent);
        View row = firstRow(list);
        assertEquals("12.5", ((TextView) row.findViewById(R.id.textFrequency)).getText().toString());

        row.findViewById(R.id.buttonEditProgramContent).performClick();
        Dialog shown = latestDialog();
        // The edit dialog is filled the same way the row shows the value, not with the raw 1250.
        assertEquals("12.5", ((EditText) shown.findViewById(R.id.editTextFrequency)).getText().toString());
        assertEquals("60", ((EditText) shown.findViewById(R.id.editTextDuration)).getText().toString());
        shown.findViewById(R.id.buttonCancel).performClick();

        // Long-press then confirming the alert deletes the content item and empties the list.
        row.performLongClick();
        clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
        assertTrue(db.getProgramContents(programId).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void editDialogSavesTheFrequencyAsShownAndKeepsTheRowOnABlankField() {
        long programId = linkNewProgram(db.addCourse(new Course("Morning")), "Warm-up");
        db.addProgramContent(new ProgramContent(programId, 1250, 60));
        Intent intent = new Intent(context, ProgramContentEdit.class).putExtra("ProgramID", programId);
        ProgramContentEdit activity =
                Robolectric.buildActivity(ProgramContentEdit.class, intent).setup().get();

        // DialogEddit is called directly with the stored item rather than through a row.
        activity.DialogEddit(db.getProgramContents(programId).get(0));
        Dialog dialog = latestDialog();
        assertEquals("12.5", ((EditText) dialog.findViewById(R.id.editTextFrequency)).getText().toString());
        dialog.findViewById(R.id.buttonAdd).performClick();
        // Saving without changes turns "12.5" back into 1250, so the conversion round-trips
        // exactly.
        assertEquals(1250, db.getProgramContents(programId).get(0).getFrequency());

        activity.DialogEddit(db.getProgramContents(programId).get(0));
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDuration)).setText("");
        dialog.findViewById(R.id.buttonAdd).performClick();
        // A blank duration keeps the dialog open and leaves the stored duration at 60.
        assertTrue(dialog.isShowing());
        assertEquals(60, db.getProgramContents(programId).get(0).getDuration());
    }

    private long linkNewProgram(long courseId, String title) {
        Program program = new Program(title);
        db.addProgram(program);
        // Relies on addProgram having set the program's id, since the link is made from
        // program.getId().
        db.addCourseProgram(new CourseProgram(courseId, program.getId()));
        return program.getId();
    }

    private ProgramEdit launchProgramEdit(long courseId) {
        // ProgramEdit reads the course id from the "CoursesID" extra.
        Intent intent = new Intent(context, ProgramEdit.class).putExtra("CoursesID", courseId);
        return Robolectric.buildActivity(ProgramEdit.class, intent).setup().get();
    }

    /** The list's row as the screen shows it, laid out inside the list. */
    private View rowAt(ListView list, int position) {
        // Runs pending main-thread work first, then measures and lays the list out at 480 by 800
        // so the ListView creates its child views. getChildAt counts only the rows laid out on
        // screen, so position must be one of those.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private View firstRow(ListView list) {
        return rowAt(list, 0);
    }

    private Dialog latestDialog() {
        // Dialogs are shown through the looper, so it is idled first; the helper then fails at
        // once if no dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Opens the screen's managed add dialog, types the title and presses its add button. */
    private void addThroughDialog(Activity activity, int openButton, int field, String text) {
        activity.findViewById(openButton).performClick();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.buttonAdd).performClick();
        // Idled again so a dismissal posted by the add button has run before the closed state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private void clickLatestAlert(int which) {
        // The confirmation alerts are androidx AlertDialogs; the cast fails if the latest dialog
        // is another kind.
        AlertDialog alert = (AlertDialog) latestDialog();
        alert.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
