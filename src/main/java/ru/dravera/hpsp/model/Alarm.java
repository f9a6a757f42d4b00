package ru.dravera.hpsp.model;

import java.sql.Time;

/**
 * A daily alarm time with its on/off status. The database keeps the time as its "HH:mm:ss" text,
 * which getDate returns and setDate parses back.
 */
public class Alarm {
    private int id;
    private Time time;
    private boolean status;

    public Alarm() {
    }

    public Alarm(Time time, boolean status) {
        this.time = time;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Time getTime() {
        return time;
    }

    public String getDate() {
        return time != null ? time.toString() : null;
    }

    public void setDate(String date) {
        this.time = date != null ? Time.valueOf(date) : null;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
