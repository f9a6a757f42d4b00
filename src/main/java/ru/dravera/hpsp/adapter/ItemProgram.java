/*
 * Binds cursor rows of programs to list items, where each row is read into a Program, its title is
 * shown, the edit button opens ProgramContentEdit with the row id as the "ProgramID" extra, and a
 * long press hands the Program to the hosting ProgramEdit's CreateDialog.
 */
package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.oldact.ProgramContentEdit;
import ru.dravera.hpsp.oldact.ProgramEdit;

public class ItemProgram extends SimpleCursorAdapter {

    public ItemProgram(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * The cursor must have _id, title, description and api_id columns, or getColumnIndexOrThrow
     * throws IllegalArgumentException; the isNull check keeps a NULL api_id as null rather than
     * whatever getLong would return for it.
     */
    private Program getProgramFromCursor(Cursor cursor) {
        int idColIndex = cursor.getColumnIndexOrThrow("_id");
        int titleColIndex = cursor.getColumnIndexOrThrow("title");
        int descriptionColIndex = cursor.getColumnIndexOrThrow("description");
        int apiIdColIndex = cursor.getColumnIndexOrThrow("api_id");

        long id = cursor.getLong(idColIndex);
        String desc = cursor.getString(descriptionColIndex);
        String title = cursor.getString(titleColIndex);
        Long apiId = !cursor.isNull(apiIdColIndex) ? cursor.getLong(apiIdColIndex) : null;

        Program program = new Program();
        program.setId(id);
        program.setApiId(apiId);
        program.setDescription(desc);
        program.setTitle(title);

        return program;
    }


    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        // Built once per bind, so the listeners below capture this row's values instead of reading
        // the cursor later, when it may point at another row.
        final Program program = getProgramFromCursor(cursor);

        ((TextView) view.findViewById(R.id.textViewCureName)).setText(program.getTitle());
        View button = view.findViewById(R.id.buttonEditCure);
        button
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProgramContentEdit.class);
                        // NEW_TASK is needed in case context is not an Activity, since starting an
                        // activity from a non-Activity context requires it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("ProgramID", program.getId());
                        context.startActivity(intent);
                    }
                });
        // The cast works only when the adapter was created with a ProgramEdit context; any other
        // context throws ClassCastException on long press. Returning false leaves the long click
        // unconsumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((ProgramEdit) context).CreateDialog(program);
                return false;
            }
        });
    }
}
