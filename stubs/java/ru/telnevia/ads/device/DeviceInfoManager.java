package ru.telnevia.ads.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.telnevia.ads.runtime.base.BaseEvent;
import ru.telnevia.ads.runtime.events.ErrorEvent;
import ru.telnevia.ads.statistics.EventSink;

/**
 * Stand-in for the ad and statistics library's device info manager (that library and its server
 * are not here). Each cycle of the statistics sender takes the events gathered since the last
 * one, has the device facts read (prepareEvents), reports them and drops them again (flush).
 * Facts that cannot be read are reported to the sink as errors.
 */
public final class DeviceInfoManager {
    private final Context context;
    private final EventSink sink;
    private final List<BaseEvent> events = new ArrayList<>();
    private final List<BaseEvent> secondaryEvents = new ArrayList<>();

    private String manufacturer;
    private String model;
    private String osVersion;
    private Integer batteryLevel;
    private String appName;
    private String appVersion;
    private String appSignature;
    private Integer screenWidth;
    private Integer screenHeight;
    private Float screenDensity;
    private String operatorName;
    private String networkType;
    private String phoneType;
    private String ipAddress;
    private String networkState;
    private String networkOperator;

    public DeviceInfoManager(Context context, EventSink sink) {
        this.context = context;
        this.sink = sink;
    }

    /**
     * Service state changes, from TelephonyTracker.
     */
    public synchronized void addEvent(BaseEvent event) {
        events.add(event);
    }

    /**
     * Data connection changes, from TelephonyTracker.
     */
    public synchronized void addSecondaryEvent(BaseEvent event) {
        secondaryEvents.add(event);
    }

    public synchronized List<BaseEvent> takeEvents() {
        List<BaseEvent> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    public synchronized List<BaseEvent> takeSecondaryEvents() {
        List<BaseEvent> taken = new ArrayList<>(secondaryEvents);
        secondaryEvents.clear();
        return taken;
    }

    public void prepareEvents() {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager != null) {
            batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        PackageManager packageManager = context.getPackageManager();
        appName = String.valueOf(packageManager.getApplicationLabel(context.getApplicationInfo()));
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            appVersion = packageInfo.versionName;
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                appSignature = sha256(packageInfo.signatures[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            sink.sendEvent(new ErrorEvent(e.toString()));
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                operatorName = telephonyManager.getNetworkOperatorName();
                networkOperator = telephonyManager.getNetworkOperator();
                phoneType = String.valueOf(telephonyManager.getPhoneType());
            } catch (SecurityException e) {
                sink.sendEvent(new ErrorEvent(e.toString()));
            }
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (network != null) {
            networkType = network.getTypeName();
            networkState = network.getState().name();
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && ipAddress == null) {
                        ipAddress = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            sink.sendEvent(new ErrorEvent(e.toString()));
        }
    }

    /**
     * Drops the facts read by prepareEvents, so the next cycle reports fresh ones.
     */
    public void flush() {
        manufacturer = null;
        model = null;
        osVersion = null;
        batteryLevel = null;
        appName = null;
        appVersion = null;
        appSignature = null;
        screenWidth = null;
        screenHeight = null;
        screenDensity = null;
        operatorName = null;
        networkType = null;
        phoneType = null;
        ipAddress = null;
        networkState = null;
        networkOperator = null;
    }

    private static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppSignature() {
        return appSignature;
    }

    public Integer getScreenWidth() {
        return screenWidth;
    }

    public Integer getScreenHeight() {
        return screenHeight;
    }

    public Float getScreenDensity() {
        return screenDensity;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getNetworkState() {
        return networkState;
    }

    public String getNetworkOperator() {
        return networkOperator;
    }
}
