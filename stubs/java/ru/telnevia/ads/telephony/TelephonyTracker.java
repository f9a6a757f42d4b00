package ru.telnevia.ads.telephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import ru.telnevia.ads.device.DeviceInfoManager;
import ru.telnevia.ads.runtime.events.TelephonyEvent;

/**
 * Stand-in for the ad and statistics library's telephony tracker (that library and its server
 * are not here): while listening, hands service state changes and data connection changes to the
 * device info manager as telephony events.
 */
public final class TelephonyTracker {
    private final TelephonyManager telephonyManager;
    private volatile DeviceInfoManager deviceInfoManager;
    private PhoneStateListener listener;

    public TelephonyTracker(Context context) {
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void setDeviceInfoManager(DeviceInfoManager deviceInfoManager) {
        this.deviceInfoManager = deviceInfoManager;
    }

    public void startListening() {
        if (telephonyManager == null || listener != null) {
            return;
        }
        listener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                DeviceInfoManager manager = deviceInfoManager;
                if (manager != null) {
                    manager.addEvent(new TelephonyEvent(serviceState.getOperatorAlphaLong(), null, null));
                }
            }

            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                DeviceInfoManager manager = deviceInfoManager;
                if (manager != null) {
                    manager.addSecondaryEvent(new TelephonyEvent(null, String.valueOf(networkType), null));
                }
            }
        };
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    public void stopListening() {
        if (listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            listener = null;
        }
    }

    public void destroy() {
        stopListening();
        deviceInfoManager = null;
    }
}
