/*
 * Shows a list of courses as item_course rows in a RecyclerView. The adapter keeps its own
 * ArrayList, filled with addAll from whatever list it is given, so later changes to the caller's
 * list change nothing here until updateItems is called. Each bind fills a CourseViewHolder and
 * wires both the row and its play button to the listener, which may be null.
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

/**
 * Course rows of a group's list: a row click opens the course, its play button plays it.
 */
public class CoursesAdapter extends RecyclerView.Adapter<CoursesAdapter.CourseViewHolder> {

    /**
     * Both methods get the adapter position read at click time, which can differ from the bound
     * position after an update, together with the course captured when the row was bound.
     */
    public interface OnItemClickListener {
        void onClick(int position, Course course);

        void onPlay(int position, Course course);
    }

    private final List<Course> courses = new ArrayList<>();
    private final OnItemClickListener listener;

    /**
     * A null list starts the adapter empty.
     */
    public CoursesAdapter(List<Course> courses, OnItemClickListener listener) {
        if (courses != null)
            this.courses.addAll(courses);
        this.listener = listener;
    }

    /**
     * Replaces all rows, and a null list leaves the adapter empty; notifyDataSetChanged makes
     * every visible row rebind.
     */
    public void updateItems(List<Course> courses) {
        this.courses.clear();
        if (courses != null)
            this.courses.addAll(courses);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course, parent, false);
        return new CourseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CourseViewHolder holder, int position) {
        final Course course = courses.get(position);
        holder.bind(course);
        // Listeners are set again on every bind because holders are reused for other courses; each
        // new listener replaces the old one.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onClick(holder.getAdapterPosition(), course);
        });
        holder.playButton.setOnClickListener(v -> {
            if (listener != null)
                listener.onPlay(holder.getAdapterPosition(), course);
        });
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    /**
     * Also used by GroupsAndCoursesAdapter for its course rows.
     */
    static class CourseViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView numberText;
        final View playButton;

        CourseViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.textCourseTitle);
            numberText = itemView.findViewById(R.id.textCourseNumber);
            playButton = itemView.findViewById(R.id.buttonPlayCourse);
        }

        /**
         * The number row shows the public id and is hidden when the course has none.
         */
        void bind(Course course) {
            titleText.setText(course.getTitle());
            String publicId = course.getPublicId();
            if (publicId != null && !publicId.isEmpty()) {
                numberText.setText(itemView.getContext().getString(R.string.row_course_number, publicId));
                numberText.setVisibility(View.VISIBLE);
            } else {
                // Visibility is set in both branches because a reused holder keeps whatever the
                // last course left, so a hidden number row would otherwise stay hidden, or a stale
                // number stay shown.
                numberText.setVisibility(View.GONE);
            }
        }
    }
}
