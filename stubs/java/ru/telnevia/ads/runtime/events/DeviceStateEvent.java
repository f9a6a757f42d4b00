package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.device.DeviceInfoManager;
import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's device state event (that library and its server are
 * not here).
 */
public final class DeviceStateEvent extends BaseEvent {
    public DeviceStateEvent(DeviceInfoManager manager) {
        super("device_state");
        put("batteryLevel", manager.getBatteryLevel());
    }
}
