/*
 * Shows course groups and courses from the local database in a list, and lets the user search them
 * by course number or, with the sliding drawer open, by title. Each resume reloads the default
 * grouped list through GetGroupsAndCoursesTask, and search results replace it with matching
 * courses and no groups. Item clicks switch the host MainActivity to a course's PLAY_LIST_FULL
 * screen, open a CoursesListFragment for a group, or start the player, reporting play events to
 * both analytics services. Header buttons open the alarm and editor activities.
 */
package ru.dravera.hpsp.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.YandexAppMetricaAccessor;
import ru.dravera.hpsp.adapter.GroupsAndCoursesAdapter;
import ru.dravera.hpsp.database.AsyncTasks.GetGroupsAndCoursesTask;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CoursesGroup;

public class MainListFragment extends Fragment implements View.OnClickListener {
    private DatabaseHandler databaseHandler;
    private static final String EXTRA_COURSE_CATEGORY_ID = "EXTRA_COURSE_CATEGORY_ID";
    private FirebaseAnalytics mFirebaseAnalytics;
    private GroupsAndCoursesAdapter groupsAndCoursesAdapter;
    private RecyclerView recyclerView;
    private long courseCategoryId;
    private AutoCompleteTextView searchQueryText;
    private TextView slidingDrawerText;
    private ImageView ibHandle;
    private boolean textSearch = false;

    /**
     * Stores the category id in the arguments so it survives recreation.
     */
    public static MainListFragment newInstance(long courseCategoryId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_COURSE_CATEGORY_ID, courseCategoryId);
        MainListFragment fragment = new MainListFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // The adapter is built only when the host is MainActivity with a database handler;
        // otherwise it stays null and updateItems does nothing.
        if (getActivity() instanceof MainActivity) {
            databaseHandler = ((MainActivity)getActivity()).getDatabaseHandler();
            if (databaseHandler != null) {
                groupsAndCoursesAdapter = new GroupsAndCoursesAdapter(
                        null,
                        null,
                        new GroupsAndCoursesAdapter.OnItemClickListener() {
                            @Override
                            public void onClick(int index, Course course) {
                                FragmentActivity activity = getActivity();
                                if ( activity instanceof MainActivity) {
                                    ((MainActivity) activity).changeFragment(TypeEnum.PLAY_LIST_FULL, course.getId());
                                }
                            }

                            @Override
                            public void onGroupClick(int index, CoursesGroup group) {
                                FragmentActivity activity = getActivity();
                                if ( activity instanceof MainActivity) {
                                    FragmentManager fragmentManager = ((MainActivity)activity).getSupportFragmentManager();
                                    if (fragmentManager.isStateSaved()) return;//transactions can't be committed after the state is saved
                                    Fragment fragment = null;
                                    // Groups with id -1 are opened by their course type rather
                                    // than by database id.
                                    if (group.getId() != -1)
                                        fragment = CoursesListFragment.newInstance(group.getId());
                                    else
                                        fragment = CoursesListFragment.newInstance(group.getCouresType());
                                    // Added to the back stack so Back returns to this list.
                                    fragmentManager.beginTransaction()
                                            .replace(R.id.container, fragment)
                                            .addToBackStack(null)
                                            .commit();
                                }
                            }

                            @Override
                            public void onPlay(int index, Course course) {
                                FragmentActivity activity = getActivity();
                                if (activity instanceof MainActivity) {
                                    // The course's API id is reported, while the player is opened
                                    // with its local id.
                                    if (mFirebaseAnalytics != null) {
                                        Bundle params = new Bundle();
                                        params.putString("Course", String.valueOf(course.getApiId()));
                                        mFirebaseAnalytics.logEvent("PlayCourse", params);
                                    }
                                    YandexAppMetricaAccessor.reportEvent("PlayCourse", String.format("{\"Course\": \"%s\"}", String.valueOf(course.getApiId())));
                                    ((MainActivity) activity).changeActivity(TypeEnum.PLAY_LIST, course.getId(), 1.0);
                                }
                            }
                        }
                );
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_list, container, false);
        recyclerView = view.findViewById(R.id.listCourses);
        Button alarmButton = view.findViewById(R.id.alarm);
        Button editButton = view.findViewById(R.id.eddit);
        Button searchButton = view.findViewById(R.id.buttonSearch);
        ibHandle = view.findViewById(R.id.sliding_drawer_handle);
        searchQueryText = view.findViewById(R.id.editText);
        slidingDrawerText = view.findViewById(R.id.sliding_drawer_text);
        SlidingDrawer slidingDrawer =  view.findViewById(R.id.sliding_drawer);

        // Numeric input is the default because a closed drawer means search by course number.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        searchQueryText.setInputType(InputType.TYPE_CLASS_NUMBER);
        alarmButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // Opening the drawer switches search to titles with a text keyboard; both listeners clear
        // the query so a number isn't reused as a title or the other way round.
        slidingDrawer.setOnDrawerOpenListener(() -> {//add search by text
            slidingDrawerText.setVisibility(View.INVISIBLE);
            ibHandle.setBackgroundResource(R.drawable.handler1);
            textSearch = true;
            searchQueryText.setInputType(InputType.TYPE_CLASS_TEXT);
            searchQueryText.setText("");
        });
        slidingDrawer.setOnDrawerCloseListener(() -> {
            slidingDrawerText.setVisibility(View.VISIBLE);
            ibHandle.setBackgroundResource(R.drawable.handler);
            textSearch = false;
            searchQueryText.setInputType(InputType.TYPE_CLASS_NUMBER);
            searchQueryText.setText("");
        });

        // May be null when onCreate found no MainActivity or no database handler.
        recyclerView.setAdapter(groupsAndCoursesAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen discards search results and reloads the default list.
        updateToDefault();
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            switch (v.getId()) {
                case R.id.alarm:
                    ((MainActivity) activity).changeActivity(TypeEnum.ALARM, 0, 1.0);
                    break;
                case R.id.eddit:
                    ((MainActivity) activity).changeActivity(TypeEnum.EDITOR, 0, 1.0);
                    break;
                case R.id.buttonSearch:
                    // textSearch follows the drawer state set by its listeners.
                    if (textSearch)
                        searchText();
                    else
                        searchNumber();
                    break;
            }
        }
    }

    /**
     * Toasts must be shown on the main looper, so a call from another thread reposts itself to the
     * UI thread; without an activity it is dropped.
     */
    private void showComplexNotFoundToast() {
        if (Looper.myLooper() == Looper.getMainLooper())
            Toast.makeText(getActivity(), R.string.complex_not_found, Toast.LENGTH_SHORT).show();
        else {
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(MainListFragment.this::showComplexNotFoundToast);
        }
    }

    /**
     * An empty query restores the default list. A match replaces the list with that single course
     * and no groups; no match keeps the list and shows the toast. A query that fails to parse or
     * load, such as 99999999999, which is beyond int range, falls back to the default list plus
     * the toast.
     */
    private void searchNumber() {
        String searchQuery = searchQueryText.getText().toString().trim();
        if (!searchQuery.isEmpty()) {
            try {
                int number = Integer.parseInt(searchQuery);
                Course  course= databaseHandler.getCourseByApiId(number);
                if (course == null)  {
                    showComplexNotFoundToast();
                } else  {
                    this.updateItems(Collections.singletonList(course), new ArrayList<>());
                }
            } catch(Exception e) {
                updateToDefault();
                showComplexNotFoundToast();
            }
        }
        else {//default list of courses
            updateToDefault();
        }
    }

    /**
     * This is a case-insensitive substring match on titles, run in memory over all courses. An
     * empty query, no match or a failed load falls back to the default list with the not-found
     * toast.
     */
    private void searchText() {
        // Lowercased once here, so each title only needs lowercasing to compare without regard to
        // case.
        String text = searchQueryText.getText().toString().trim().toLowerCase();
        List<Course> courses = null;
        if (!text.isEmpty()) {
            try {
                List<Course> allCourses = databaseHandler.getAllCourses();
                List<Course> list = new ArrayList<>();
                for(Course course : allCourses) {
                    if (course.getTitle().toLowerCase().contains(text))
                        list.add(course);
                }
                // An empty match list leaves courses null so the not-found path runs.
                if (!list.isEmpty())
                    courses = list;
            } catch(Exception e) {
                // courses stays null, so the default list and the toast follow below
            }
        }
        if (courses != null) {
            this.updateItems(courses, new ArrayList<>());
        }
        else {//default list of courses
            updateToDefault();
            showComplexNotFoundToast();
        }
    }

    /**
     * Loads asynchronously; the callback ignores results that arrive after the fragment is
     * detached, and keeps the current items when any part is null. Nothing loads without a
     * database handler or context; two localized labels go to the task with the handler.
     */
    private void updateToDefault() {
        GetGroupsAndCoursesTask groupsAndCoursesTask = new GetGroupsAndCoursesTask(result -> {
            if (isAdded()) {
                if (result == null || result.getCourses() == null || result.getGroups() == null) {
                    return;
                }
                updateItems(result.getCourses(), result.getGroups());
            }
        });
        Context context = getContext();
        if (databaseHandler !=null && context !=null)
            groupsAndCoursesTask.execute(databaseHandler, context.getResources().getString(R.string.custom_courses), context.getResources().getString(R.string.assigned_automatically_courses));
    }

    /**
     * Does nothing when no adapter was built.
     */
    private void updateItems(List<Course> courses, List<CoursesGroup> groups) {
        if(groupsAndCoursesAdapter != null)
            groupsAndCoursesAdapter.updateItems(courses, groups);
    }
}
