package ru.dravera.hpsp.model;

/**
 * Immutable pair of ints, progress and dest, set once in the constructor and read through getters.
 */
public class SyncCoursesProgress {
    private final int progress;
    private final int dest;

    public SyncCoursesProgress(int prog, int dest) {
        this.progress = prog;
        this.dest = dest;
    }

    public int getDest() {
        return dest;
    }

    public int getProgress() {
        return progress;
    }
}
