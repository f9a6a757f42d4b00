package ru.telnevia.ads.runtime.events;

import ru.telnevia.ads.device.DeviceInfoManager;
import ru.telnevia.ads.runtime.base.BaseEvent;

/**
 * Stand-in for the ad and statistics library's device info event (that library and its server are
 * not here).
 */
public final class DeviceInfoEvent extends BaseEvent {
    public DeviceInfoEvent(DeviceInfoManager manager) {
        super("device_info");
        put("manufacturer", manager.getManufacturer());
        put("model", manager.getModel());
        put("osVersion", manager.getOsVersion());
    }
}
