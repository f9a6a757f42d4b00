/*
 * Plain holder for one tone. Only frequency and duration carry Gson names and @Expose; id and
 * programId are filled through the constructors or setters.
 */
package ru.dravera.hpsp.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One tone of a program: frequency in hundredths of Hz, duration in seconds.
 */
public class ProgramContent {
    private long id;

    private long programId;

    /**
     * Example: a value of 44000 in this field stands for 440.00 Hz.
     */
    @Expose
    @SerializedName("freq")
    private int frequency;

    /**
     * Whole seconds, so a tone of 2.5 s cannot be held.
     */
    @Expose
    @SerializedName("dur")
    private int duration;

    public ProgramContent() {
    }

    /**
     * Leaves id at 0, for a tone that has no row id yet.
     */
    public ProgramContent(long programId, int frequency, int duration) {
        this.programId = programId;
        this.frequency = frequency;
        this.duration = duration;
    }

    /**
     * Sets all four fields at once, including the row id.
     */
    public ProgramContent(long id, long programId, int frequency, int duration) {
        this.id = id;
        this.programId = programId;
        this.frequency = frequency;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
