/*
 * Callbacks for a course sync that receive progress and result objects, plus a boolean resumeSync
 * query.
 */
package ru.dravera.hpsp.model;

public interface SyncCoursesListener {
    void onPreExecute();
    void onProgressUpdate(SyncCoursesProgress progress);
    void onPostExecute(SyncCoursesResult result);
    void onCancelled();
    boolean resumeSync();
}
