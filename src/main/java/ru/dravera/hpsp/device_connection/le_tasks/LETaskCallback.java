/*
 * Reports a task's start, its upload progress, its result and its completion; the result is null
 * when the task failed or timed out.
 */
package ru.dravera.hpsp.device_connection.le_tasks;

public interface LETaskCallback {
    void processStarted(LETask task);
    void uploadProgress(LETask task, int value);
    void dataResponse(LETask task, LETask.GetDataResponse response);
    void processCompleted(LETask task);
}
