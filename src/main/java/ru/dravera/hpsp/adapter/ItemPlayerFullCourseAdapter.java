/*
 * Lists the programs of a course with title and duration, each row with its own play button.
 * Programs are copied into the adapter's own list, and updateItems replaces them and redraws the
 * list. Play is handed to MainActivity with the program id and duration coefficient, so the button
 * only works when the adapter was built with that activity as its context.
 */
package ru.dravera.hpsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.playback.utils.DurationFormat;

/**
 * Programs of one course with their durations. A row's play button plays that one program,
 * scaled by the program's duration coefficient.
 */
public class ItemPlayerFullCourseAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<Program> programs = new ArrayList<>();

    /**
     * A null list starts the adapter empty.
     */
    public ItemPlayerFullCourseAdapter(Context context, List<Program> programs) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        if (programs != null)
            this.programs.addAll(programs);
    }

    /**
     * As in the constructor, null leaves the list empty; the view is then told to redraw.
     */
    public void updateItems(List<Program> programs) {
        this.programs.clear();
        if (programs != null)
            this.programs.addAll(programs);
        notifyDataSetChanged();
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
        return programs.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_program_play, container, false);
        }
        // The duration is in seconds and is turned into milliseconds for DurationFormat, so 90
        // becomes 90000; a null duration shows --:-- instead.
        final Program program = programs.get(position);

        ((TextView) view.findViewById(R.id.textProgramTitle)).setText(program.getTitle());
        // A program without contents has no duration.
        Integer duration = program.getDuration();
        ((TextView) view.findViewById(R.id.textProgramDuration)).setText(duration != null
                ? DurationFormat.fromMilliseconds(TimeUnit.SECONDS.toMillis(duration))
                : "--:--");
        // The listener is set on every call so a reused row plays the program it shows now.
        view.findViewById(R.id.buttonPlayProgram).setOnClickListener(v -> {
            // With any other context the click does nothing.
            if (context instanceof MainActivity)
                ((MainActivity) context).changeActivity(TypeEnum.PLAY_LIST_FULL, program.getId(), program.getDurationCoef());
        });

        return view;
    }
}
