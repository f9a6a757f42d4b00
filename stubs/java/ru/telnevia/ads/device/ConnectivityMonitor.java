package ru.telnevia.ads.device;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import ru.telnevia.ads.runtime.events.ConnectivityEvent;
import ru.telnevia.ads.statistics.EventSink;

/**
 * Stand-in for the ad and statistics library's connectivity monitor (that library and its server
 * are not here): gives the current connectivity state, and from API 24 reports each change of the
 * default network to the sink.
 */
public final class ConnectivityMonitor {
    private final ConnectivityManager connectivityManager;

    public ConnectivityMonitor(ConnectivityManager connectivityManager, final EventSink sink) {
        this.connectivityManager = connectivityManager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    sink.sendEvent(new ConnectivityEvent(getState()));
                }

                @Override
                public void onLost(Network network) {
                    sink.sendEvent(new ConnectivityEvent(getState()));
                }
            });
        }
    }

    /**
     * The active network's type and state, e.g. "WIFI CONNECTED", or "NONE".
     */
    public String getState() {
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network == null ? "NONE" : network.getTypeName() + " " + network.getState().name();
    }
}
