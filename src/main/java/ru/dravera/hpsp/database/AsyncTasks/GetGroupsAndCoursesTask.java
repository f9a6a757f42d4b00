/*
 * Builds the lists for browsing courses off the UI thread. The groups list holds every stored
 * group plus, when user courses exist, a synthetic group of type USER. The courses list holds the
 * ungrouped courses plus, when auto courses exist, a synthetic COMMON course with id -1 that wraps
 * one program, also with id -1. Both lists reach the listener in one result object, and the result
 * is null when no handler is passed.
 */
package ru.dravera.hpsp.database.AsyncTasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.CoursesGroup;
import ru.dravera.hpsp.model.Program;

public class GetGroupsAndCoursesTask extends AsyncTask<Object, Object, GetGroupsAndCoursesTask.GetGroupsAndCoursesResult> {


    private GetGroupsAndCoursesListener listener;

    public GetGroupsAndCoursesTask(GetGroupsAndCoursesListener listener) {
        this.listener = listener;
    }

    @Override
    protected GetGroupsAndCoursesResult doInBackground(Object... params) {

        GetGroupsAndCoursesResult result = null;

        if (params.length > 0 && params[0] instanceof DatabaseHandler) {
            DatabaseHandler dbH = (DatabaseHandler) params[0];
            // Optional second and third arguments supply the titles of the two synthetic entries;
            // without them the English defaults are used.
            String own_course_name = params.length > 1 && params[1] instanceof String ? (String) params[1] : "Custom Group";
            String auto_course_name = params.length > 2 && params[2] instanceof String ? (String) params[2] : "Assigned Automatically Course";
            List<CoursesGroup> coursesGroups = dbH.getAllCoursesGroup();
            List<Course> nonGroupCourses = dbH.getNonGroupCourses();
            // The user group goes last and carries only a title and a type, with no id or courses.
            if (dbH.getUserCoursesCount() > 0) {
                CoursesGroup userCourses = new CoursesGroup(own_course_name);
                userCourses.setCouresType(Course.Type.USER);
                // A null list from the handler is replaced with a new one, so the entry can still
                // be added.
                if (coursesGroups == null) {
                    coursesGroups = new ArrayList<>();
                }
                coursesGroups.add(userCourses);
            }
            // Id -1 marks the auto course: GetCourseByIdTask and GetDataMethods handle that id
            // specially and do not query it.
            if (dbH.getAutoCourses().size() > 0) {
                Course auto = new Course();
                auto.setType(Course.Type.COMMON);
                Program autop = new Program();
                auto.setId(-1);
                autop.setId(-1);
                auto.setTitle(auto_course_name);
                autop.setTitle(auto_course_name);
                ArrayList<Program> progs = new ArrayList<>();
                progs.add(autop);
                auto.setPrograms(progs);
                if (nonGroupCourses == null) {
                    nonGroupCourses = new ArrayList<>();
                }
                nonGroupCourses.add(auto);
            }
            result = new GetGroupsAndCoursesResult(coursesGroups, nonGroupCourses);
        }

        return result;
    }

    @Override
    protected void onPostExecute(GetGroupsAndCoursesResult getGroupsAndCoursesResult) {
        if (listener != null) {
            listener.run(getGroupsAndCoursesResult);
        }
    }

    /**
     * Non-static inner class, so each instance needs an enclosing task, as the one in
     * doInBackground has.
     */
    public class GetGroupsAndCoursesResult {

        private List<CoursesGroup> groups;
        private List<Course> courses;

        public GetGroupsAndCoursesResult(List<CoursesGroup> groups, List<Course> courses) {
            this.groups = groups;
            this.courses = courses;
        }

        public List<Course> getCourses() {
            return courses;
        }

        public List<CoursesGroup> getGroups() {
            return groups;
        }
    }

    public interface GetGroupsAndCoursesListener {
        void run(GetGroupsAndCoursesResult result);
    }
}
