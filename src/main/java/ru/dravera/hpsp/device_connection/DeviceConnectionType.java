package ru.dravera.hpsp.device_connection;

/**
 * How courses reach the user. getValue is what MainActivity stores under "device_connection";
 * getValueForInt turns it back, and the stored default 1 means audio.
 */
public enum DeviceConnectionType {
    audio(1),
    bluetooth(2),
    bluetooth_le(3),
    bluetooth_dock_station(4);

    private final int value;

    DeviceConnectionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives audio, so the result is never null.
     */
    public static DeviceConnectionType getValueForInt(int value) {
        for (DeviceConnectionType type : values()) {
            if (type.value == value)
                return type;
        }
        return audio;
    }
}
