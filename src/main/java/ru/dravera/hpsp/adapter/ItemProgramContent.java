/*
 * Backs a list of in-memory ProgramContent entries: each row shows frequency divided by 100 (1250
 * shows as 12.5) and duration, the edit button calls ProgramContentEdit.callAlert, and a long
 * press asks the hosting ProgramContentEdit to open DeleteDialog for that entry.
 */
package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.model.ProgramContent;
import ru.dravera.hpsp.oldact.ProgramContentEdit;

public class ItemProgramContent extends BaseAdapter
{
    /**
     * Kept by reference, so edits the caller makes to this list appear once the adapter is told
     * the data changed.
     */
    private ArrayList<ProgramContent> programContentList;
    private LayoutInflater			layoutInflater;
    /**
     * Must be a ProgramContentEdit, because the long-press handler in getView casts it to that
     * type.
     */
    private Context context;

    public ItemProgramContent(Context context, ArrayList<ProgramContent> programContentList) {
        this.context = context;
        this.programContentList = programContentList;
        layoutInflater = (LayoutInflater) this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return programContentList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return programContentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever entries are inserted or removed.
        return position;
    }


    @Override
    public View getView(int position, View view, ViewGroup container)
    {
        // A recycled view is reused as is; both listeners are replaced below on every call, so a
        // reused row never acts on the entry it showed before.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.procedure_item, container,
                    false);
        }
        final ProgramContent programContent = getProgramContent(position);

        // Only a null element in the list reaches this branch; the view is then returned with
        // whatever text a recycled row already held.
        if (programContent == null) {
            return view;
        }

        // frequency is stored in hundredths
        ((TextView) view.findViewById(R.id.textFrequency)).
                setText(String.valueOf((double)programContent.getFrequency()/100));
        ((TextView) view.findViewById(R.id.textDuration)).
                setText(String.valueOf(programContent.getDuration()));
        view
                .findViewById(R.id.buttonEditProgramContent)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProgramContentEdit.callAlert(context, programContent);
                    }
                });
        // Returning false leaves the long press unconsumed.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((ProgramContentEdit) context).DeleteDialog(programContent);
                return false;
            }
        });

        return view;
    }

    private ProgramContent getProgramContent(int position)
    {
        return (ProgramContent) getItem(position);
    }

}
