/*
 * Shows a list of courses taken from one of three sources: one group by id, all courses of one
 * type, or every course. A newInstance factory stores the choice in the arguments. onCreate reads
 * it back and builds the adapter with click and play handlers, using MainActivity's database
 * handler. onCreateView attaches the adapter and starts the matching loader task, whose listener
 * fills the adapter when the results arrive. A click opens the course's full play list. Play logs
 * an analytics event and starts playback through MainActivity.
 */
package ru.dravera.hpsp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.YandexAppMetricaAccessor;
import ru.dravera.hpsp.adapter.CoursesAdapter;
import ru.dravera.hpsp.database.AsyncTasks.GetAllCoursesTask;
import ru.dravera.hpsp.database.AsyncTasks.GetCoursesByTypeTask;
import ru.dravera.hpsp.database.AsyncTasks.GetCoursesFromGroupTask;
import ru.dravera.hpsp.database.AsyncTasks.GetCoursesListener;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;

/**
 * A fragment representing a list of courses.
 */
public class CoursesListFragment extends Fragment {
    private static final String EXTRA_COURSES_GROUP_ID = "EXTRA_COURSES_GROUP_ID"; // В какой группе искать курсы
    /**
     * Holds the course type as a string when the list is chosen by type, not by group.
     */
    private static final String EXTRA_COURSES_GROUP_TYPE = "EXTRA_COURSES_GROUP_TYPE";

    private DatabaseHandler databaseHandler;                    // Сссылка на базу данных
    private RecyclerView recyclerView;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * -1 means that no group was chosen, so a group with id -1 cannot be selected.
     */
    private long coursesGroupId;                           // Заданный в фрагменте id группы курсов
    /**
     * Stays null when a group id is given or there are no arguments. The loader by type then is
     * not used.
     */
    private String coursesGroupTypeName;
    private CoursesAdapter coursesAdapter;                      // Адаптер списка

    public CoursesListFragment() {
    }

    /**
     * Only the group key is stored, so onCreate never reads a type for this instance.
     */
    public static CoursesListFragment newInstance(long coursesGroupId) {
        CoursesListFragment coursesListFragment = new CoursesListFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_COURSES_GROUP_ID, coursesGroupId);
        coursesListFragment.setArguments(args);

        return coursesListFragment;
    }

    /**
     * Only the type key is stored, so getLong in onCreate returns its -1 default and the type
     * string is used.
     */
    public static CoursesListFragment newInstance(Course.Type coursesGroupType) {
        CoursesListFragment coursesListFragment = new CoursesListFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_COURSES_GROUP_TYPE, coursesGroupType.toString());
        coursesListFragment.setArguments(args);

        return coursesListFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        // Left null without an activity. Every use below checks for null first.
        if (activity != null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        Bundle arguments = getArguments();
        if (arguments != null) {
            coursesGroupId = arguments.getLong(EXTRA_COURSES_GROUP_ID, -1);
            if (coursesGroupId == -1)
                coursesGroupTypeName = arguments.getString(EXTRA_COURSES_GROUP_TYPE, "");
        }
        else
            coursesGroupId = -1;

        // The adapter is built only with a MainActivity host whose handler is non-null. Otherwise
        // coursesAdapter stays null and the loader listener skips its updates.
        if (getActivity() instanceof MainActivity) {
            databaseHandler = ((MainActivity) getActivity()).getDatabaseHandler();
            if (databaseHandler != null) {
                // The adapter starts with no items. updateItems fills it once the loader task
                // finishes.
                coursesAdapter = new CoursesAdapter(null, new CoursesAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(int position, Course course) {
                        // Process onClick
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity)
                            ((MainActivity) activity).changeFragment(TypeEnum.PLAY_LIST_FULL, course.getId());
                    }

                    @Override
                    public void onPlay(int position, Course course) {
                        // play button click
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            // User-made courses are logged without an id. Other courses send their
                            // API id to both services, for example apiId 42 becomes
                            // {"Course_ApiId": "42"} for the Yandex event.
                            if (course.getType() == Course.Type.USER) {
                                if (mFirebaseAnalytics != null)
                                    mFirebaseAnalytics.logEvent("PlayCustomCourse", null);
                                YandexAppMetricaAccessor.reportEvent("PlayCustomCourse", null);
                            } else {
                                if (mFirebaseAnalytics != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("Course_ApiId", String.valueOf(course.getApiId()));
                                    mFirebaseAnalytics.logEvent("PlayCourse", bundle);
                                }
                                YandexAppMetricaAccessor.reportEvent("PlayCourse", String.format("{\"Course_ApiId\": \"%s\"}", String.valueOf(course.getApiId())));
                            }
                            ((MainActivity) activity).changeActivity(TypeEnum.PLAY_LIST, course.getId(), 1.0);
                        }
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_courses_list, container, false);

        recyclerView = view.findViewById(R.id.listCourses);
        // Tells RecyclerView that its own size does not change with the adapter's contents, so
        // item changes skip a full relayout.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(coursesAdapter);
        // Results that are null, or that arrive after the fragment is no longer added, are
        // dropped, so a finished task cannot update a detached fragment.
        GetCoursesListener getCoursesListener = courses -> {
            if (courses != null && coursesAdapter != null && isAdded()) {
                coursesAdapter.updateItems(courses);
            }
        };
        // The group id comes first, then a non-empty type name, then all courses. A new task runs
        // on every onCreateView, so recreating the view reloads the list.
        if (coursesGroupId != -1)
            new GetCoursesFromGroupTask(getCoursesListener).execute(databaseHandler, Long.valueOf(coursesGroupId));
        else if (coursesGroupTypeName != null && !coursesGroupTypeName.isEmpty())
            new GetCoursesByTypeTask(getCoursesListener).execute(databaseHandler, coursesGroupTypeName);
        else
            new GetAllCoursesTask(getCoursesListener).execute(databaseHandler);

        return view;
    }
}
