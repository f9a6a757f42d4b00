/*
 * Shows a checklist of Program objects, with each row giving title and id plus a checkbox whose
 * state lives in that Program's _box field, so it survives view recycling. getBox later collects
 * the checked programs, and the single shared listener finds its Program through the position
 * stored as the checkbox tag.
 */
package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.model.Program;

public class ItemProgramExisting extends BaseAdapter
{// адаптер
    private List<Program> 	 programs;
    private LayoutInflater 	 layoutInflater;

    /**
     * A single listener serves every row; it depends on getView having set the box's tag to that
     * row's position.
     */
    private CompoundButton.OnCheckedChangeListener	   checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            getProgram((Integer) buttonView.getTag())._box = isChecked;
        }
    };

    public ItemProgramExisting(Context context, List<Program> programs) {
        this.programs = programs;
        layoutInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return programs.size();
    }

    @Override
    public Object getItem(int position) {
        return programs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is used as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup container)
    {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_cure_existing, container,
                    false);
        }

        Program cure = getProgram(position);

        if (cure == null) {
            return view;
        }

        ((TextView) view.findViewById(R.id.textCureExisting)).
                setText(cure.getTitle());
        ((TextView) view.findViewById(R.id.textCureExistingNum)).
                setText(String.valueOf(cure.getId()));

        CheckBox cBox = view.findViewById(R.id.checkCureExisting);
        // Listener and tag must be set before setChecked: a recycled box that flips state then
        // writes into this row's Program, and since the value equals cure._box, that write changes
        // nothing, whereas the old tag would overwrite the previous row's flag.
        cBox.setOnCheckedChangeListener(checkedChangeListener);
        cBox.setTag(Integer.valueOf(position));
        cBox.setChecked(cure._box);

        return view;
    }

    private Program getProgram(int position)
    {
        return (Program) getItem(position);
    }

    /**
     * Returns a new list of programs whose _box is true, in list order, and an empty list when
     * none are checked.
     */
    public List<Program> getBox()
    {
        List<Program> box = new ArrayList<>();
        for (Program p : programs) {
            if (p._box)
                box.add(p);
        }
        return box;
    }

}
