/*
 * Holds the settings shared by every way of sending courses to a device: the activity, the item
 * id, the duration coefficient, the item type and a listener. createDeviceConnection picks the
 * concrete subclass for a connection type, attaches the activity and then calls init(). That order
 * matters because init() in subclasses may use the activity. writeCourses() only reaches the
 * subclass hook startWriteCourses() once both the type and the activity are set.
 */
package ru.dravera.hpsp.device_connection;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.TypeEnum;

public abstract class DeviceConnection {
    private MainActivity context;
    /**
     * -1 is the default id; the Bluetooth subclasses read it as the automatic course for
     * PLAY_LIST.
     */
    private long mId = -1;
    /**
     * Multiplier applied to durations before sending; 1 means unscaled.
     */
    private double coef=1;
    private TypeEnum typeEnum;
    protected DeviceConnectionListener listener = null;

    private DeviceConnectionType deviceConnectionType;

    public DeviceConnectionType getDeviceConnectionType() {
        return deviceConnectionType;
    }

    protected void setDeviceConnectionType(DeviceConnectionType deviceConnectionType) {
        this.deviceConnectionType = deviceConnectionType;
    }

    public long getmId() {
        return mId;
    }

    public void setmId(long mId) {
        this.mId = mId;
    }

    public TypeEnum getTypeEnum() {
        return typeEnum;
    }

    public void setTypeEnum(TypeEnum typeEnum) {
        this.typeEnum = typeEnum;
    }

    public double getCoef() {
        return coef;
    }

    public void setCoef(double coef) {
        this.coef = coef;
    }

    protected MainActivity getContext() {
        return context;
    }

    public void setContext(MainActivity context) {
        this.context = context;
    }

    public void setListener(DeviceConnectionListener listener) {
        this.listener = listener;
    }

    public void init() {
    }

    /**
     * Does nothing silently when the type or activity is missing; subclasses override
     * startWriteCourses for the real work.
     */
    public void writeCourses() {
        if (this.typeEnum != null && this.context != null)
            startWriteCourses();

    }

    protected void startWriteCourses()	{

    }

    public static DeviceConnection createDeviceConnection(DeviceConnectionType deviceConnectionType, MainActivity mainActivity) {
        DeviceConnection deviceConnection = null;
        switch (deviceConnectionType) {
            case bluetooth_le:
                deviceConnection = new DeviceConnectionBluetoothLE();
                break;
            case bluetooth:
                deviceConnection = new DeviceConnectionBluetooth();
                break;
            case bluetooth_dock_station:
                deviceConnection = new DeviceConnectionBluetoothDS();
                break;
            case audio:
                deviceConnection = new DeviceConnectionAudio();
                break;
        }
        // The activity is attached before init() because DeviceConnectionBluetoothBase.init builds
        // its DatabaseHandler from it.
        deviceConnection.setContext(mainActivity);
        deviceConnection.init();
        return deviceConnection;
    }
}
