/*
 * Holds a firmware check answer read from the JSON keys update_needed, url and checksum: a flag, a
 * location and a checksum string.
 */
package ru.dravera.hpsp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FirmwareResponse implements Serializable {
    @Expose
    @SerializedName("update_needed")
    private final boolean updateNeeded;

    @Expose
    @SerializedName("url")
    String url;

    @Expose
    @SerializedName("checksum")
    String checkSum;

    /**
     * With no arguments there is no update and both strings are null. Gson can use this
     * constructor and then set the fields, the final flag included, by reflection.
     */
    public FirmwareResponse() {
        this.updateNeeded = false;
        this.url = null;
        this.checkSum = null;
    }

    public FirmwareResponse(boolean updateNeeded, String url, String checkSum) {
        this.updateNeeded = updateNeeded;
        this.url = url;
        this.checkSum = checkSum;
    }

    public boolean isUpdateNeeded() {
        return updateNeeded;
    }

    public String getUrl() {
        return url;
    }

    public String getCheckSum() {
        return checkSum;
    }
}
