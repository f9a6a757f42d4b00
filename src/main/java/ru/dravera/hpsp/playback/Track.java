/*
 * Parcelable reference to a playable item: an id, the `Class` of its type and a duration
 * coefficient. It is passed between components in intent extras. The parcel is written as id,
 * class name, coefficient and read back in that order. The type is restored with `Class.forName`,
 * and an unknown name throws `RuntimeException`.
 */
package ru.dravera.hpsp.playback;

import android.os.Parcel;
import android.os.Parcelable;

public class Track implements Parcelable {
    private long id;
    /**
     * Defaults to 1.0 for tracks made with the two-argument constructor.
     */
    private double durationCoefficient = 1.0;
    private Class<?> type;

    public Track(Class<?> type, long id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Reads must follow the exact field order of `writeToParcel`, or later values are read from
     * the wrong positions.
     */
    protected Track(Parcel in) {
        id = in.readLong();
        try {
            type = Class.forName(in.readString());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        durationCoefficient = in.readDouble();
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    public Track(Class<?> type, long id, double durationCoefficient) {
        this.type = type;
        this.id = id;
        this.durationCoefficient = durationCoefficient;
    }

    public Class<?> getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public double getDurationCoefficient() {
        return durationCoefficient;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(type.getName());
        dest.writeDouble(durationCoefficient);
    }
}
