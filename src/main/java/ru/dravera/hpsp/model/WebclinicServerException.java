/*
 * Checked exception carrying the HTTP status of a failed server request; SyncCoursesTask maps 5xx,
 * 401 and 406 to its negative codes.
 */
package ru.dravera.hpsp.model;

import java.net.HttpURLConnection;

public class WebclinicServerException extends Exception {
    private int responceCode = HttpURLConnection.HTTP_OK;

    public WebclinicServerException(int responceCode) {
        setResponceCode(responceCode);
    }

    public int getResponceCode() {
        return responceCode;
    }

    public void setResponceCode(int responceCode) {
        this.responceCode = responceCode;
    }
}
