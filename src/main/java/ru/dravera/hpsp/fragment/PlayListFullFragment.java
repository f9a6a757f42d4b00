/*
 * Shows the programs of one course as a list, with the course title and the summed running time of
 * its programs. The course id travels through the arguments bundle into onCreate. onCreateView
 * then starts two background database lookups: one fills the title and logs an open event to
 * Firebase Analytics and AppMetrica, the other loads the programs, sorts them by priority,
 * refreshes the total time and hands them to the adapter. The database handler is created in
 * onAttach, so it exists before either lookup runs. A back press pops the fragment back stack only
 * when more than one entry remains.
 */
package ru.dravera.hpsp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.dravera.hpsp.R;
import ru.dravera.hpsp.YandexAppMetricaAccessor;
import ru.dravera.hpsp.adapter.ItemPlayerFullCourseAdapter;
import ru.dravera.hpsp.database.AsyncTasks.GetCourseByIdTask;
import ru.dravera.hpsp.database.AsyncTasks.GetProgramsWithTimeByCourseTask;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Program;
import ru.dravera.hpsp.playback.utils.DurationFormat;

public class PlayListFullFragment extends Fragment implements IOnBackPressed {
    public DatabaseHandler databaseHandler;
    private static final String TAG = "PlayListFullFragment";
    private static final String EXTRA_COURSE_ID = "EXTRA_COURSE_ID";
    private ListView listView;

    private long courseId;
    private List<Program> programs;
    private ItemPlayerFullCourseAdapter itemPlayerFullCourseAdapter;
    private TextView totalTimeText;
    private TextView courseTitleText;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The id goes into the arguments bundle rather than a field, so a fragment the system
     * recreates still has it when onCreate reads it back.
     */
    public static PlayListFullFragment newInstance(long courseId) {
        PlayListFullFragment fragmentPlayerFullCourse = new PlayListFullFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_COURSE_ID, courseId);
        fragmentPlayerFullCourse.setArguments(args);
        return fragmentPlayerFullCourse;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        databaseHandler = new DatabaseHandler(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection ConstantConditions
        courseId = getArguments().getLong(EXTRA_COURSE_ID, -1);
        // The adapter starts with no items; the programs lookup fills it later through
        // updateItems.
        itemPlayerFullCourseAdapter = new ItemPlayerFullCourseAdapter(getActivity(), null);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_full_play_list, container, false);

        totalTimeText = rootView.findViewById(R.id.textTimeSelectCourses);
        courseTitleText = rootView.findViewById(R.id.textNameSelectCourses);
        listView = rootView.findViewById(R.id.listCure);

        new GetCourseByIdTask(course -> {
            // Lookups finish asynchronously, so the callback returns early when no course was
            // found or the fragment is no longer attached to its activity.
            if (course == null) return;
            if (!isAdded()) return;

            Context context = getActivity();
            if(context != null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Bundle params = new Bundle();
                params.putString("Course_ApiId", String.valueOf(course.getApiId()));
                mFirebaseAnalytics.logEvent("OpenPlayListFullFragment", params);
            }

            YandexAppMetricaAccessor.reportEvent("OpenPlayListFullFragment",String.format("{\"Course_ApiId\": \"%s\"}",
                    String.valueOf(course.getApiId())));

            if (courseTitleText != null) {
                if (course.getTitle() != null) {
                    courseTitleText.setText(course.getTitle());
                } else if (course.getId() == -1) {
                    courseTitleText.setText(context.getString(R.string.assigned_automatically_courses));
                }
            }
        }).execute(databaseHandler, courseId);


        // Runs before the programs arrive, while programs is still null, so the label first reads
        // a total of zero; the programs callback calls it again with real data.
        setTime();
        listView.setAdapter(itemPlayerFullCourseAdapter);

        new GetProgramsWithTimeByCourseTask(programs -> {
            // The same detach guard as above; a null result leaves both the list and the total
            // unchanged.
            if (!isAdded() || itemPlayerFullCourseAdapter == null || programs == null) return;
            this.programs = programs;
            //noinspection Java8ListSort
            Collections.sort(programs, new Comparator<Program>() {
                @Override
                public int compare(Program lhs, Program rhs) {
                    return lhs.getPriority().compareTo(rhs.getPriority());
                }
            });

            setTime();

            itemPlayerFullCourseAdapter.updateItems(programs);}).execute(databaseHandler, courseId, 90*60);



        return rootView;
    }

    /**
     * Sums every non-null program duration, treats the sum as seconds and converts it to
     * milliseconds for DurationFormat; for example, durations of 600 and 1200 give 1800 s, passed
     * on as 1,800,000 ms and inserted into the overall_time format string.
     */
    private void setTime() {
        int allTimeSeconds = 0;

        if (programs != null) {
            for (Program program : programs) {
                if (program.getDuration() != null) {
                    allTimeSeconds = allTimeSeconds + program.getDuration().intValue();
                }
            }
        }

        if  (totalTimeText != null) {
            totalTimeText.setText(String.format(getString(R.string.overall_time),
                    DurationFormat.fromMilliseconds(TimeUnit.SECONDS.toMillis(allTimeSeconds))));
        }
    }

    private boolean closeFragment() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // With a single entry left, false is returned so the caller handles the back press
            // itself.
            if (fm.getBackStackEntryCount() > 1) {
                // The pop is posted to the UI thread, since fragment transactions must run there.
                activity.runOnUiThread(() -> fm.popBackStack());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return closeFragment();
    }

}
