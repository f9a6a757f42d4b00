/*
 * Edits the content rows of one program, each row holding a frequency and a duration; the program
 * comes from the "ProgramID" intent extra. startItem sorts the stored rows and then rebinds the
 * list, and it runs after every add, update and delete. New rows are entered through a managed
 * dialog, while DialogEddit and DeleteDialog act on an existing row passed in. Frequency is kept
 * as an int equal to the entered value times 100 and is divided by 100 again for display.
 * callAlert shows a row's values in a plain dialog whose buttons only close it.
 */
package ru.dravera.hpsp.oldact;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.adapter.ItemProgramContent;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.model.ProgramContent;

/**
 * Acts as the click listener for its own add button.
 */
public class ProgramContentEdit extends AppCompatActivity implements View.OnClickListener {
    /**
     * Ids for the managed dialogs; onCreateDialog builds only DIALOGADD1.
     */
    private static final int DIALOGADD1 = 1;
    private static final int DIALOGADD2 = 2;
    /**
     * Replaced by a new builder on each DeleteDialog call.
     */
    private AlertDialog.Builder ad;

    private ListView listView;

    private DatabaseHandler databaseHandler = new DatabaseHandler(this);

    /**
     * Set from the intent and used as the program id of new rows.
     */
    private long idProgram;

    private ItemProgramContent itemProgramContent;

    /**
     * Loaded once in onCreate; startItem reads the rows by this program's id.
     */
    private Program program;

    /**
     * Fills a dialog from the given row for viewing; both buttons only dismiss it, so nothing is
     * written back.
     */
    public static void callAlert(Context context, ProgramContent programContent) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_procedure);
        Button addButton;
        Button buttonCancel;
        addButton = dialog.findViewById(R.id.buttonAdd);
        buttonCancel = dialog.findViewById(R.id.buttonCancel);
        final EditText durationText = dialog
                .findViewById(R.id.editTextDuration);
        final EditText frequencyText = dialog
                .findViewById(R.id.editTextFrequency);
        durationText.setText(String.valueOf(programContent.getDuration()));
        // Frequency is stored as the entered value times 100, e.g. 12.5 becomes 1250, so it is
        // divided back for display, as a double like the row shows it.
        frequencyText.setText(String.valueOf((double) programContent.getFrequency() / 100));

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }

        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_procedure);
        // Becomes 0 when the intent has no "ProgramID" extra.
        idProgram = getIntent().getLongExtra("ProgramID", 0);

        program = databaseHandler.getProgram(idProgram);

        startItem();

        Button buttonAddProgramContent = findViewById(R.id.buttonAddProgramContent);
        buttonAddProgramContent.setOnClickListener(this);
    }

    /**
     * Sorting runs before the read, so the list shows the stored order after each change. Any
     * exception is swallowed and the list keeps its previous adapter.
     */
    private void startItem() {
        try {
            // Sorting
            databaseHandler.sortProgramContent(idProgram);

            List<ProgramContent> programContentList = databaseHandler
                    .getProgramContents(program.getId());
            Log.d("TEST", String.valueOf(programContentList.size()));

            // The cast requires getProgramContents to return an ArrayList.
            itemProgramContent = new ItemProgramContent(this,
                    (ArrayList<ProgramContent>) programContentList);

            listView = findViewById(R.id.listViewProgramContent);
            listView.setAdapter(itemProgramContent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add button uses this listener, so every click opens the add dialog.
        showDialog(DIALOGADD1);
    }

    /**
     * Called once for an id that showDialog has not yet created; any id other than DIALOGADD1
     * yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        LayoutInflater inflater;
        View dialogView;
        switch (id) {
            case DIALOGADD1:
                inflater = LayoutInflater.from(this);
                dialogView = inflater.inflate(R.layout.dialog_procedure, null);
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
        final AlertDialog alertDialog = (AlertDialog) dialog;

        Button addButton;
        Button buttonCancel;

        if (id == DIALOGADD1) {
            addButton = alertDialog.findViewById(R.id.buttonAdd);
            buttonCancel = alertDialog.findViewById(R.id.buttonCancel);
            final EditText durationText = alertDialog
                    .findViewById(R.id.editTextDuration);
            final EditText frequencyText = alertDialog
                    .findViewById(R.id.editTextFrequency);

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both fields must contain non-whitespace text before the values are parsed.
                    if (durationText.getText().toString().trim().length() != 0
                            && frequencyText.getText().toString().trim().length() != 0) {
                        // Argument order is program id, frequency, duration. Frequency is parsed
                        // as a double, multiplied by 100 and rounded, e.g. "12.5" gives 1250 and
                        // "0.29" gives 29. Duration must be a whole number; "1.5" throws
                        // NumberFormatException.
                        ProgramContent programContent = new ProgramContent(
                                idProgram, (int) Math.round((Double
                                .parseDouble(frequencyText.getText()
                                        .toString())) * 100),
                                Integer.parseInt(durationText.getText()
                                        .toString()));
                        // The following startItem sorts again, so the new row shows in its sorted
                        // place instead of at the end.
                        databaseHandler.addProgramContent(programContent);
                        startItem();
                        alertDialog.dismiss();
                        durationText.setText("");
                        frequencyText.setText("");
                    } else {
                        // With a blank field the dialog closes and both fields are cleared before
                        // the toast, so nothing is half-entered next time.
                        alertDialog.dismiss();
                        durationText.setText("");
                        frequencyText.setText("");
                        Toast.makeText(ProgramContentEdit.this,
                                "Поля не должны быть пустыми", Toast.LENGTH_SHORT)
                                .show();
                    }

                }

            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }

            });

        }
    }

    /**
     * Builds a new, unmanaged dialog on each call, with fields prefilled from the row. A field that
     * does not parse, such as an empty one, is not saved; the dialog stays open with a toast.
     */
    public void DialogEddit(final ProgramContent programContent) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_procedure, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        // The dialog content is not installed before show(), so look up views in the inflated layout
        Button addButton;
        Button buttonCancel;
        addButton = dialogView.findViewById(R.id.buttonAdd);
        buttonCancel = dialogView.findViewById(R.id.buttonCancel);
        final EditText durationText = dialogView
                .findViewById(R.id.editTextDuration);
        final EditText frequencyText = dialogView
                .findViewById(R.id.editTextFrequency);

        // Prefilled from the row, e.g. a stored frequency of 1250 appears as "12.5".
        durationText.setText(String.valueOf(programContent.getDuration()));
        frequencyText
                .setText(String.valueOf((double) programContent.getFrequency() / 100));

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgramContent changedContent;
                try {
                    // Keeps the row's own id and program id, so the update replaces that row and
                    // only frequency and duration change.
                    changedContent = new ProgramContent(programContent
                            .getId(), programContent.getProgramId(),
                            (int) Math.round(Double.parseDouble(frequencyText.getText()
                                    .toString()) * 100), Integer
                            .parseInt(durationText.getText().toString()));
                } catch (NumberFormatException e) {
                    Toast.makeText(ProgramContentEdit.this,
                            "Поля не должны быть пустыми", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                databaseHandler.updateProgramContent(changedContent);
                startItem();
                dialog.dismiss();
                // The fields belong to this dialog alone, which is built again on the next call.
                durationText.setText("");
                frequencyText.setText("");
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
        dialog.show();
    }

    public void DeleteDialog(final ProgramContent programContent) {
        // The builder stores the chosen row through the final parameter captured by the Yes
        // handler.
        ad = new AlertDialog.Builder(this);
        ad.setTitle("Удаление");
        ad.setMessage("Вы точно хотите удалить процедуру?");
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                // Deletes the row, then reloads the list so it disappears; No leaves everything as
                // it is.
                databaseHandler.deleteProgramContent(programContent);
                startItem();
            }
        });
        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        ad.show();
    }
}
