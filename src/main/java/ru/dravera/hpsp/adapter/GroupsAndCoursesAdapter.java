/*
 * Mixes groups and ungrouped courses in one RecyclerView list, with the groups at the top.
 * setItems copies both lists into the adapter's own lists, and each position maps to one of them
 * by comparing it with the group count, so getItemViewType, onBindViewHolder and getItemCount must
 * agree on that split. Course rows reuse the holder and item_course layout of CoursesAdapter, so
 * they look and bind like that adapter's rows.
 */
package ru.dravera.hpsp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CoursesGroup;

/**
 * Main list: the groups first, then the courses outside any group. A group row opens the group;
 * a course row opens the course and its play button plays it.
 */
public class GroupsAndCoursesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Positions 0 to groups.size() - 1 are groups and the rest are courses. With 2 groups and 3
     * courses there are 5 rows: rows 0 and 1 are groups, and rows 2 to 4 are courses 0 to 2.
     */
    private static final int VIEW_TYPE_GROUP = 0;
    private static final int VIEW_TYPE_COURSE = 1;

    public interface OnItemClickListener {
        void onClick(int index, Course course);

        void onGroupClick(int index, CoursesGroup group);

        void onPlay(int index, Course course);
    }

    private final List<Course> courses = new ArrayList<>();
    private final List<CoursesGroup> groups = new ArrayList<>();
    private final OnItemClickListener listener;

    /**
     * Null lists start the adapter empty.
     */
    public GroupsAndCoursesAdapter(List<Course> courses, List<CoursesGroup> groups, OnItemClickListener listener) {
        // setItems does no notify; updateItems adds it after the refill.
        this.listener = listener;
        setItems(courses, groups);
    }

    public void updateItems(List<Course> courses, List<CoursesGroup> groups) {
        setItems(courses, groups);
        notifyDataSetChanged();
    }

    private void setItems(List<Course> courses, List<CoursesGroup> groups) {
        this.courses.clear();
        this.groups.clear();
        if (courses != null)
            this.courses.addAll(courses);
        if (groups != null)
            this.groups.addAll(groups);
    }

    @Override
    public int getItemViewType(int position) {
        return position < groups.size() ? VIEW_TYPE_GROUP : VIEW_TYPE_COURSE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_GROUP)
            return new GroupViewHolder(inflater.inflate(R.layout.item_group, parent, false));
        return new CoursesAdapter.CourseViewHolder(inflater.inflate(R.layout.item_course, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder class follows the view type that getItemViewType gave for this position, so a
        // GroupViewHolder here sits at a group position.
        if (holder instanceof GroupViewHolder) {
            final CoursesGroup group = groups.get(position);
            ((GroupViewHolder) holder).titleText.setText(group.getTitle());
            holder.itemView.setOnClickListener(v -> {
                if (listener != null)
                    listener.onGroupClick(holder.getAdapterPosition(), group);
            });
        } else {
            // The course index is the position minus the group count: with 2 groups, position 4
            // binds courses.get(2).
            final Course course = courses.get(position - groups.size());
            CoursesAdapter.CourseViewHolder courseHolder = (CoursesAdapter.CourseViewHolder) holder;
            courseHolder.bind(course);
            holder.itemView.setOnClickListener(v -> {
                // The index passed to the listener is the position in the whole list, groups
                // included, not the index into the course list.
                if (listener != null)
                    listener.onClick(holder.getAdapterPosition(), course);
            });
            courseHolder.playButton.setOnClickListener(v -> {
                if (listener != null)
                    listener.onPlay(holder.getAdapterPosition(), course);
            });
        }
    }

    @Override
    public int getItemCount() {
        return groups.size() + courses.size();
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;

        GroupViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.textGroupTitle);
        }
    }
}
