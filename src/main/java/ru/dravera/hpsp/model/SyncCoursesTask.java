/*
 * Mirrors the server's course catalogue into the local SQLite database on a background thread.
 * doInBackground first pages through two course lists, the course groups and the ids of ungrouped
 * courses, publishing progress and checking cancellation between steps. Then, inside one
 * transaction, it merges the downloaded courses with the stored ones by api id, and syncCourse
 * fetches each course's programs and writes programs, contents and course links; group membership
 * is rebuilt last. Helpers return 0 on success or one of the negative codes below, and the
 * transaction is committed only if the result's error code stays 0.
 */
package ru.dravera.hpsp.model;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import androidx.collection.LongSparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dravera.hpsp.api.WebKlinikaApi;
import ru.dravera.hpsp.database.DatabaseHandler;

public class SyncCoursesTask extends AsyncTask<Void, Integer, SyncCoursesResult> {
    /**
     * Result codes are negative and 0 means success throughout the class; this group covers the
     * general kinds of failure.
     */
    public static final int UNKNOWN_ERROR_CODE = -5;
    public static final int CANCEL_ERROR_CODE = -4;
    public static final int SQL_ERROR_CODE = -3;
    public static final int NET_ERROR_CODE = -2;
    public static final int JSON_ERROR_CODE = -1;

    /**
     * Finer network codes taken from the HTTP status of a WebclinicServerException: 5xx gives -21,
     * 401 gives -22 and 406 gives -23.
     */
    public static final int NET_SERVER_ERROR_CODE = -21;
    public static final int NET_SESSION_ERROR_CODE = -22;
    public static final int NET_API_ERROR_CODE = -23;

    /**
     * Programs already stored with an api id, keyed by that api id; filled in doInBackground
     * before the merge so syncProgram can update a row rather than insert one.
     */
    protected final LongSparseArray<Program> availablePrograms = new LongSparseArray<>();
    /**
     * Programs written during this run, keyed by api id, so a program shared by several courses is
     * written once and later courses only take over its row id.
     */
    private final LongSparseArray<Program> syncedPrograms = new LongSparseArray<>();
    private final String LOG_TAG = SyncCoursesTask.class.getName();
    protected DatabaseHandler databaseHandler;
    protected final WebKlinikaApi apiInstance;
    private SyncCoursesListener listener;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public SyncCoursesListener getListener() {
        return listener;
    }

    public void setListener(SyncCoursesListener listener) {
        this.listener = listener;
    }

    public SyncCoursesTask(DatabaseHandler databaseHandler, WebKlinikaApi apiInstance) {
        this.databaseHandler = databaseHandler;
        this.apiInstance = apiInstance;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    /**
     * Protected so a subclass can change how a course missing from the server is removed; the row
     * is addressed by its local id.
     */
    protected int deleteCourse(SQLiteDatabase database, Course course) {
        return databaseHandler.deleteCourse(database, course.getId());
    }

    /**
     * Links the programs in list order and stops at the first failure, returning its code; an
     * empty list yields 0.
     */
    private int linkCoursePrograms(SQLiteDatabase database, Course course, List<Program> programs) {
        int responceCode;

        for (Program program : programs) {
            if ((responceCode = linkCourseProgram(database, course, program)) != 0) {
                return responceCode;
            }
        }

        return 0;
    }

    /**
     * Writes one course-program row, using the program's priority from the server as the link
     * priority; addCourseProgram returning -1 is treated as a failed insert.
     */
    private int linkCourseProgram(SQLiteDatabase database, Course course, Program program) {
        CourseProgram courseProgram = new CourseProgram();

        courseProgram.setCourseId(course.getId());
        courseProgram.setProgramId(program.getId());
        courseProgram.setPriority(program.getPriority());

        if (databaseHandler.addCourseProgram(database, courseProgram) == -1) {
            Log.e(LOG_TAG, "Failed to add course program for course (id: " + course.getId() + "), program (id: " + program.getId() + ")");
            return SQL_ERROR_CODE;
        } else {
            Log.d(LOG_TAG, "Added course program for course (id: " + course.getId() + "), program (id: " + program.getId() + ")");
        }

        return 0;
    }

    /**
     * Inserts every content item under the program's row id, overwriting the program id the parsed
     * item held. The first failed insert stops the loop with SQL_ERROR_CODE, so later items are
     * not written.
     */
    private int syncProgramContents(SQLiteDatabase database, Program program) {
        for (ProgramContent programContent : program.getProgramContents()) {
            programContent.setProgramId(program.getId());

            if (databaseHandler.addProgramContent(database, programContent) == -1) {
                Log.e(LOG_TAG, "Failed to add program content");

                return SQL_ERROR_CODE;
            }
        }

        Log.d(LOG_TAG, "Added " + program.getProgramContents().size() + " program contents");

        return 0;
    }

    /**
     * Picks one of three paths by api id: a program already written in this run only takes over
     * that row id; a stored program is updated, its old contents deleted and the new ones
     * inserted; any other program is inserted with its contents. Only the first path reaches the
     * final return 0.
     */
    private int syncProgram(SQLiteDatabase database, Program program) {
        Program addedProgram;

        if ((addedProgram = syncedPrograms.get(program.getApiId())) != null) {
            program.setId(addedProgram.getId());
        } else if ((addedProgram = availablePrograms.get(program.getApiId())) != null) {
            program.setId(addedProgram.getId());

            // updateProgram returning 0 means no row changed, which counts as a failure.
            if (databaseHandler.updateProgram(database, program) == 0) {
                Log.e(LOG_TAG, "Failed to update program (id: " + program.getId() + ")");
                return SQL_ERROR_CODE;
            }

            // Old contents are removed before reinserting so the stored list matches the download,
            // including items that were dropped or reordered.
            int deleted = databaseHandler.deleteProgramContentsByProgramId(database, program);

            Log.d(LOG_TAG, "Removed " + deleted + " previous program (id: " + program.getId() + ") contents");

            int responceCode;
            // The contents result is returned as is, so a content failure reaches syncPrograms as
            // SQL_ERROR_CODE.
            if ((responceCode = syncProgramContents(database, program)) < 0) {
                Log.e(LOG_TAG, "Failed to sync program contents for program (id: " + program.getId() + ")");
            }

            return responceCode;
        } else if (databaseHandler.addProgram(database, program) == -1) {
            Log.e(LOG_TAG, "Failed to add program");

            return SQL_ERROR_CODE;
        } else {
            int responceCode;
            if ((responceCode = syncProgramContents(database, program)) < 0) {
                Log.e(LOG_TAG, "Failed to sync program contents for program (id: " + program.getId() + ")");
            }

            return responceCode;
        }

        return 0;
    }

    /**
     * Records each written program in syncedPrograms so later courses sharing it reuse the row;
     * the first failure ends the loop and its code is returned.
     */
    private int syncPrograms(SQLiteDatabase database, List<Program> programs) {
        int responceCode;

        for (Program program : programs) {
            if ((responceCode = syncProgram(database, program)) == 0) {
                syncedPrograms.put(program.getApiId(), program);
            } else {
                Log.e(LOG_TAG, "Failed to sync program");
                return responceCode;
            }
        }

        return 0;
    }

    /**
     * Downloads the course's program list, writes the programs, then adds (isNew) or updates the
     * course row and rebuilds its program links. Each stage returns its own negative code on
     * failure, and the course row is not touched when program syncing fails.
     */
    protected int syncCourse(SQLiteDatabase database, Course course, boolean isNew) {
        WebKlinikaApi.ApiRequest coursesRequest = apiInstance.new CourseRequest(course.getApiId());
        List<Program> programs = null;
        int responceCode;
        boolean retry;

        // Only an IOException can repeat the request, and only when the listener's resumeSync()
        // agrees. Without a listener (its screen is gone) it is not repeated. Every other error
        // ends the loop with its code.
        do {
            retry = false;
            responceCode = 0;

            try {
                String response = coursesRequest.getResponse(apiInstance);

                // getString yields the text of the value under course and programs, which Gson
                // then parses as a list of Program.
                String programsResponseString = new JSONObject(response).getJSONObject("course").getString("programs");

                Type listType = new TypeToken<List<Program>>() {
                }.getType();

                programs = gson.fromJson(programsResponseString, listType);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                responceCode = JSON_ERROR_CODE;
                Log.e(LOG_TAG, "Error parsing courses response: " + e.getMessage());
            } catch (IllegalStateException e) {
                e.printStackTrace();
                responceCode = JSON_ERROR_CODE;
                Log.e(LOG_TAG, "Error parsing courses response: " + e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                responceCode = JSON_ERROR_CODE;
                Log.e(LOG_TAG, "Error parsing programs response: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                responceCode = NET_ERROR_CODE;
                Log.e(LOG_TAG, "Error downloading programs: " + e.getMessage());
                retry = listener != null && listener.resumeSync();
            } catch (WebclinicServerException e) {
                // The HTTP status picks a finer code; any other status falls back to
                // NET_ERROR_CODE.
                if (e.getResponceCode() >= 500) {
                    responceCode = NET_SERVER_ERROR_CODE;
                } else if (e.getResponceCode() == 401) {
                    responceCode = NET_SESSION_ERROR_CODE;
                } else if (e.getResponceCode() == 406) {
                    responceCode = NET_API_ERROR_CODE;
                } else {
                    responceCode = NET_ERROR_CODE;
                }
                e.printStackTrace();
                Log.e(LOG_TAG, "Error downloading programs, responce code: " + e.getResponceCode());
            } catch (Exception e) {
                // Any other exception ends the loop with UNKNOWN_ERROR_CODE and is never retried.
                responceCode = UNKNOWN_ERROR_CODE;
                Log.e(LOG_TAG, "Error: " + e.getMessage());
            }
        } while (retry);
        if (responceCode != 0) {
            return responceCode;
        }

        if ((responceCode = syncPrograms(database, programs)) == 0) {
            // addCourse signals failure with -1, updateCourse with 0 changed rows.
            if (isNew ? databaseHandler.addCourse(database, course) != -1 : databaseHandler.updateCourse(database, course) != 0) {
                // Links stored for this course are cleared first so the relinked set matches the
                // downloaded list; otherwise an updated course would keep links to programs it no
                // longer has.
                database.delete("course_program",
                        "course_id=?",
                        new String[]{String.valueOf(course.getId())});

                responceCode = linkCoursePrograms(database, course, programs);
            } else {
                Log.e(LOG_TAG, "Failed to insert/update course");
                responceCode = SQL_ERROR_CODE;
            }
        } else {
            Log.e(LOG_TAG, "Course syncing cancelled, error occurred during programs sync");
        }

        return responceCode;
    }

    /**
     * Rebuilds grouping from scratch: all groups are removed, courses with source AUTO get an
     * auto-course sign numbered 1, 2, … in list order, each group is stored with links to its
     * courses, and ungrouped course ids get signs numbered 1, 2, …. Server ids become local row
     * ids through courseIdByApiId, and ids without an entry are skipped silently. Failed link
     * inserts are only logged, so they never change the task's result.
     */
    private void syncCoursesGroups(SQLiteDatabase database, List<CoursesGroup> coursesGroups, List<Course> courses, List<Long> coursesWithoutGroup) {
        int priority = 0;
        Map<Long, Long> courseIdByApiId = new HashMap<>();
        databaseHandler.removeAllCoursesGroups(database);
        for (Course course : courses) {
            // Courses whose id is -1 are left out of the map, so group and ungrouped entries
            // naming them are skipped.
            if (course.getId() == -1) {
                continue;
            }
            courseIdByApiId.put(course.getApiId(), course.getId());
            if (Objects.equals(course.getSource(), Course.SourceValues.AUTO))
                databaseHandler.addSourceAutoCourseSign(database, course.getId(), ++priority);
        }

        // Reset so ungrouped courses are numbered from 1 independently of the auto-course signs;
        // the group loop below uses the list index instead.
        priority = 0;
        for (CoursesGroup coursesGroup : coursesGroups) {
            databaseHandler.addCoursesGroup(database, coursesGroup);

            for (int i = 0; i < coursesGroup.getCourses().size(); i++) {
                Long ourCourseId;
                if ((ourCourseId = courseIdByApiId.get(coursesGroup.getCourses().get(i))) != null) {
                    CoursesGroupCourse coursesGroupCourse = new CoursesGroupCourse(coursesGroup.getId(), ourCourseId);
                    // Priority is the course's position in the group's list, kept even when
                    // earlier entries are skipped: for api ids [5, 9, 7] with 9 unknown, 5 gets 0
                    // and 7 gets 2.
                    coursesGroupCourse.setPriority(i);

                    if (databaseHandler.addGroupCourseLinks(database, coursesGroupCourse) == -1) {
                        Log.e(LOG_TAG, "Failed to add course for coursesGroup (id: " + ourCourseId + "), coursesGroup (id: " + coursesGroup.getId() + ")");
                    } else {
                        Log.d(LOG_TAG, "Added course for coursesGroup (id: " + ourCourseId + "), coursesGroup (id: " + coursesGroup.getId() + ")");
                    }
                }
            }
        }

        for (Long courseId : coursesWithoutGroup) {
            try {
                Long ourCourseId = courseIdByApiId.get(courseId);
                if (ourCourseId != null)
                    databaseHandler.addWithoutCourseSign(database, ourCourseId, ++priority);
            } catch (SQLException e) {
                Log.e(LOG_TAG, "Failed to add course without group (id: " + courseId + ")");
            }
        }
    }

    /**
     * Pages through groups 20 at a time, appending each page to coursesGroups; a page shorter than
     * 20 ends the loop. With 45 groups the offsets are 0, 20 and 40 and the pages hold 20, 20 and
     * 5; with exactly 40 a third, empty page is fetched. Returns the first page error, and pages
     * already appended stay in the list.
     */
    private int downloadCoursesGroups(WebKlinikaApi.CoursesGroupsRequest coursesGroupsRequest, List<CoursesGroup> coursesGroups) {
        int offset = 0;
        int amount = 0;

        coursesGroupsRequest.setLimit(20);

        do {
            int responceCode;
            boolean retry;
            do {
                retry = false;
                // Preset to NET_ERROR_CODE, so a server status other than 5xx, 401 or 406 leaves
                // this value, as that branch has no fallback of its own.
                responceCode = NET_ERROR_CODE;
                try {
                    coursesGroupsRequest.setOffset(offset);

                    List<CoursesGroup> coursesGroupsDownloaded = coursesGroupsRequest.getCoursesGroups(apiInstance, gson);

                    amount = coursesGroupsDownloaded.size();

                    coursesGroups.addAll(coursesGroupsDownloaded);
                    responceCode = 0;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    responceCode = JSON_ERROR_CODE;
                    Log.e(LOG_TAG, "Error parsing courses response: " + e.getMessage());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    responceCode = JSON_ERROR_CODE;
                    Log.e(LOG_TAG, "Error parsing courses response: " + e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    responceCode = JSON_ERROR_CODE;
                    Log.e(LOG_TAG, "Error parsing courses response: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    responceCode = NET_ERROR_CODE;
                    Log.e(LOG_TAG, "Error downloading courses: " + e.getMessage());
                    retry = listener != null && listener.resumeSync();
                } catch (WebclinicServerException e) {
                    if (e.getResponceCode() >= 500) {
                        responceCode = NET_SERVER_ERROR_CODE;
                    } else if (e.getResponceCode() == 401) {
                        responceCode = NET_SESSION_ERROR_CODE;
                    } else if (e.getResponceCode() == 406) {
                        responceCode = NET_API_ERROR_CODE;
                    }
                } catch (Exception e) {
                    responceCode = UNKNOWN_ERROR_CODE;
                    Log.e(LOG_TAG, "Error: " + e.getMessage());
                }
            } while (retry);
            if (responceCode != 0)
                return responceCode;
            offset += 20;
        } while (amount >= 20);
        return 0;
    }

    /**
     * Same paging as downloadCoursesGroups but with 200 ids per page; for example 450 ids take
     * offsets 0, 200 and 400.
     */
    private int downloadIdsNonGroupCourses(WebKlinikaApi.NonGroupCoursesRequest nonGroupCoursesRequest, List<Long> coursesId) {
        int offset = 0;
        int amount = 0;

        nonGroupCoursesRequest.setLimit(200);

        do {
            int responceCode;
            boolean retry;
            do {
                retry = false;
                responceCode = NET_ERROR_CODE;
                try {
                    nonGroupCoursesRequest.setOffset(offset);

                    List<Long> nonGroupCoursesDownloaded = nonGroupCoursesRequest.getNoGroupCoursesIds(apiInstance, gson);

                    amount = nonGroupCoursesDownloaded.size();

                    coursesId.addAll(nonGroupCoursesDownloaded);
                    responceCode = 0;

                } catch (JsonSyntaxException | IllegalStateException | JSONException e) {
                    e.printStackTrace();
                    responceCode = JSON_ERROR_CODE;
                    Log.e(LOG_TAG, "Error parsing courses response: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    responceCode = NET_ERROR_CODE;
                    Log.e(LOG_TAG, "Error downloading courses: " + e.getMessage());
                    retry = listener != null && listener.resumeSync();
                } catch (WebclinicServerException e) {
                    if (e.getResponceCode() >= 500) {
                        responceCode = NET_SERVER_ERROR_CODE;
                    } else if (e.getResponceCode() == 401) {
                        responceCode = NET_SESSION_ERROR_CODE;
                    } else if (e.getResponceCode() == 406) {
                        responceCode = NET_API_ERROR_CODE;
                    }
                } catch (Exception e) {
                    responceCode = UNKNOWN_ERROR_CODE;
                    Log.e(LOG_TAG, "Error: " + e.getMessage());
                }
            } while (retry);
            if (responceCode != 0)
             return responceCode;
            offset += 200;
        } while (amount >= 200);
        return 0;
    }

    /**
     * Pages through one course list 20 at a time into a fresh result. It does not return early: an
     * error is stored in the result and ends the loop, so the result can hold the courses of
     * earlier pages together with a negative error code, which doInBackground checks.
     */
    protected SyncCoursesResult downloadCourses(WebKlinikaApi.CoursesRequest coursesRequest) {
        int responceCode;
        SyncCoursesResult syncCoursesResult = new SyncCoursesResult();
        int offset = 0;
        int amount = 0;

        coursesRequest.setLimit(20);

        syncCoursesResult.setCourses(new LinkedList<>());

        do {
            boolean retry;
            do {
                retry = false;
                responceCode = NET_ERROR_CODE;

                try {
                    coursesRequest.setOffset(offset);

                    List<Course> coursesDownloaded = coursesRequest.getCourses(apiInstance, gson);

                    amount = coursesDownloaded.size();

                    syncCoursesResult.getCourses().addAll(coursesDownloaded);
                    responceCode = 0;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    responceCode = JSON_ERROR_CODE;
                    Log.e(LOG_TAG, "Error parsing courses response: " + e.getMessage());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    responceCode = JSON_ERROR_CODE;
                    Log.e(LOG_TAG, "Error parsing courses response: " + e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    responceCode = JSON_ERROR_CODE;
                    Log.e(LOG_TAG, "Error parsing courses response: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    responceCode = NET_ERROR_CODE;
                    Log.e(LOG_TAG, "Error downloading courses: " + e.getMessage());
                    retry = listener != null && listener.resumeSync();
                } catch (WebclinicServerException e) {
                    if (e.getResponceCode() >= 500) {
                        responceCode = NET_SERVER_ERROR_CODE;
                    } else if (e.getResponceCode() == 401) {
                        responceCode = NET_SESSION_ERROR_CODE;
                    } else if (e.getResponceCode() == 406) {
                        responceCode = NET_API_ERROR_CODE;
                    }
                } catch (Exception e) {
                    responceCode = UNKNOWN_ERROR_CODE;
                    Log.e(LOG_TAG, "Error: " + e.getMessage());
                }
            } while (retry);

            if (responceCode != 0) {
                syncCoursesResult.setErrorCode(responceCode);
            }

            offset += 20;
        } while (amount >= 20 && responceCode == 0);

        return syncCoursesResult;
    }


    @Override
    protected SyncCoursesResult doInBackground(Void... params) {
        List<Course> courses = databaseHandler.getAllCourses();
        int responceCode;

        for (int i = 0; i < courses.size(); i++) {
            courses.get(i).setPrograms(databaseHandler.getProgramsByCourse(courses.get(i).getId()));
        }

        SyncCoursesResult syncCoursesResult = new SyncCoursesResult();

        syncCoursesResult.setCourses(new LinkedList<>());

        List<Course> apiCourses = databaseHandler.getApiCourses();

        publishProgress(0, 4);

        if (isCancelled()) {
            syncCoursesResult.setErrorCode(CANCEL_ERROR_CODE);
            return syncCoursesResult;
        }

        SyncCoursesResult subSyncCoursesResult;

        // Courses from CommonCoursesRequest are appended to these next, so one api id can appear
        // twice in the combined list; getNextTarget later skips such repeats.
        subSyncCoursesResult = downloadCourses(apiInstance.new CoursesRequest());

        if (subSyncCoursesResult.getErrorCode() < 0) {
            return subSyncCoursesResult;
        }

        syncCoursesResult.getCourses().addAll(subSyncCoursesResult.getCourses());

        publishProgress(1, 4);

        if (isCancelled()) {
            syncCoursesResult.setErrorCode(CANCEL_ERROR_CODE);
            return syncCoursesResult;
        }

        subSyncCoursesResult = downloadCourses(apiInstance.new CommonCoursesRequest());

        if (subSyncCoursesResult.getErrorCode() < 0) {
            return subSyncCoursesResult;
        }

        syncCoursesResult.getCourses().addAll(subSyncCoursesResult.getCourses());

        publishProgress(2, 4);

        if (isCancelled()) {
            syncCoursesResult.setErrorCode(CANCEL_ERROR_CODE);
            return syncCoursesResult;
        }

        WebKlinikaApi.CoursesGroupsRequest groupsRequest = apiInstance.new CoursesGroupsRequest();

        List<CoursesGroup> coursesGroups = new ArrayList<>();

        // The group download returns only a code, which is stored in the reused sub-result so the
        // same error check applies.
        subSyncCoursesResult.setErrorCode(downloadCoursesGroups(groupsRequest, coursesGroups));


        if (subSyncCoursesResult.getErrorCode() < 0) {
            return subSyncCoursesResult;
        }

        publishProgress(3, 4);

        if (isCancelled()) {
            syncCoursesResult.setErrorCode(CANCEL_ERROR_CODE);
            return syncCoursesResult;
        }

        WebKlinikaApi.NonGroupCoursesRequest nonGroupCoursesRequest = apiInstance.new NonGroupCoursesRequest();

        List<Long> coursesWithoutGroup = new ArrayList<>();

        subSyncCoursesResult.setErrorCode(downloadIdsNonGroupCourses(nonGroupCoursesRequest, coursesWithoutGroup));


        if (subSyncCoursesResult.getErrorCode() < 0) {
            return subSyncCoursesResult;
        }

        publishProgress(4, 4);

        if (isCancelled()) {
            syncCoursesResult.setErrorCode(CANCEL_ERROR_CODE);
            return syncCoursesResult;
        }

        SQLiteDatabase database = databaseHandler.getWritableDatabase();
        // Stored programs with an api id are indexed so syncProgram finds rows to update instead
        // of inserting duplicates.
        List<Program> apiPrograms = databaseHandler.getApiPrograms(database);

        for (Program program : apiPrograms) {
            availablePrograms.put(program.getApiId(), program);
        }

        // Both lists are sorted ascending by api id, which the merge loop relies on to pair equal
        // ids and to detect additions and removals in one pass.
        Collections.sort(syncCoursesResult.getCourses(), (c1, c2) -> c1.getApiId() > c2.getApiId() ? 1 : (c1.getApiId() < c2.getApiId() ? -1 : 0));
        Collections.sort(apiCourses, (c1, c2) -> c1.getApiId() > c2.getApiId() ? 1 : (c1.getApiId() < c2.getApiId() ? -1 : 0));

        if (isCancelled()) {
            // Closed here because the merge transaction has not begun yet.
            database.close();
            syncCoursesResult.setErrorCode(CANCEL_ERROR_CODE);

            return syncCoursesResult;
        }

        publishProgress(0, syncCoursesResult.getCourses().size());

        Iterator<Course> downloadedCoursesIterator = syncCoursesResult.getCourses().iterator();
        Iterator<Course> availableCoursesIterator = apiCourses.iterator();

        Course downloadedCourse = downloadedCoursesIterator.hasNext() ? downloadedCoursesIterator.next() : null;
        Course availableCourse = availableCoursesIterator.hasNext() ? availableCoursesIterator.next() : null;

        Log.d(LOG_TAG, "Courses database synchronization started");

        // All merge and group writes share this transaction; it is committed only when the error
        // code is still 0, otherwise endTransaction rolls it back.
        database.beginTransaction();

        int handledCourses = 0;

        // Merge downloaded and stored courses, both sorted by api id
        while (downloadedCourse != null || availableCourse != null) {
            // Example with downloaded api ids [1, 3, 4] and stored [2, 3]: 1 is added, 2 is
            // deleted, 3 is updated and 4 is added. A downloaded course without an api id is
            // skipped with only a log entry.
            if (downloadedCourse != null && downloadedCourse.getApiId() == null) {
                Log.e(LOG_TAG, "Failed to process course, api id is empty");

                downloadedCourse = downloadedCoursesIterator.hasNext() ? downloadedCoursesIterator.next() : null;
            } else if (downloadedCourse == null || availableCourse != null
                    && downloadedCourse.getApiId() > availableCourse.getApiId()) {
                // The stored course is missing from the download, because the current downloaded
                // id is larger or the download is used up, so it is deleted.
                deleteCourse(database, availableCourse);

                availableCourse = availableCoursesIterator.hasNext() ? availableCoursesIterator.next() : null;
            } else if (availableCourse == null
                    || downloadedCourse.getApiId() < availableCourse.getApiId()) {
                // A downloaded id below the current stored id, or with no stored courses left, is
                // a new course. Any failure stops the merge and keeps its code, which prevents the
                // commit.
                if ((responceCode = syncCourse(database, downloadedCourse, true)) != 0) {
                    syncCoursesResult.setErrorCode(responceCode);

                    break;
                }

                downloadedCourse = getNextTarget(downloadedCoursesIterator, downloadedCourse.getApiId());
            } else {
                // Matching ids: the stored row id is copied so syncCourse updates that row.
                downloadedCourse.setId(availableCourse.getId());
                if ((responceCode = syncCourse(database, downloadedCourse, false)) != 0) {
                    syncCoursesResult.setErrorCode(responceCode);

                    break;
                }

                downloadedCourse = getNextTarget(downloadedCoursesIterator, downloadedCourse.getApiId());
                availableCourse = availableCoursesIterator.hasNext() ? availableCoursesIterator.next() : null;
            }

            // Counts every loop pass, including skipped and deleted courses, against the
            // downloaded course count.
            publishProgress(++handledCourses, syncCoursesResult.getCourses().size());

            if (isCancelled()) {
                syncCoursesResult.setErrorCode(CANCEL_ERROR_CODE);
                break;
            }
        }

        // Runs even after an error or cancellation; in those cases its writes are rolled back with
        // the rest of the transaction.
        syncCoursesGroups(database, coursesGroups, syncCoursesResult.getCourses(), coursesWithoutGroup);

        if (syncCoursesResult.getErrorCode() == 0) {
            Log.d(LOG_TAG, "Courses database synchronization finished");
            try {
                // A failure here is only logged.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(LOG_TAG, "setTransactionSuccessful error:");
                Log.e(LOG_TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        try {
            database.endTransaction();
            database.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "endTransaction error:");
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }

        return syncCoursesResult;
    }

    /**
     * Returns the next downloaded course whose api id differs from currentTargetApiId, or null at
     * the end. Since the list is sorted, this skips every repeat of the course just synced, so
     * each api id is written once: for [3, 3, 5], after syncing 3 it returns 5.
     */
    protected Course getNextTarget(Iterator<Course> downloadedCoursesIterator, long currentTargetApiId) {
        Course course = downloadedCoursesIterator.hasNext() ? downloadedCoursesIterator.next() : null;

        while (course != null && course.getApiId() == currentTargetApiId) {
            course = downloadedCoursesIterator.hasNext() ? downloadedCoursesIterator.next() : null;
        }

        return course;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onProgressUpdate(new SyncCoursesProgress(values[0], values[1]));
        }
    }

    @Override
    protected void onPostExecute(SyncCoursesResult result) {
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (listener != null) {
            listener.onCancelled();
        }

        Log.d(LOG_TAG, "Running task cancelled");
    }

    private void ending() {
        this.listener = null;
        this.databaseHandler = null;
    }
}
