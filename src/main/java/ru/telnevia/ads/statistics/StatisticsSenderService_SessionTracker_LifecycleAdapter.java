/*
 * Routes lifecycle events to a SessionTracker: ON_START calls onLifecycleStart and ON_STOP calls
 * onLifecycleStop, while other events and the onAny pass do nothing.
 */
package ru.telnevia.ads.statistics;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class StatisticsSenderService_SessionTracker_LifecycleAdapter implements GeneratedAdapter {
    final StatisticsSenderService.SessionTracker mReceiver;

    StatisticsSenderService_SessionTracker_LifecycleAdapter(StatisticsSenderService.SessionTracker sessionTracker) {
        this.mReceiver = sessionTracker;
    }

    @Override // androidx.lifecycle.GeneratedAdapter
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_START) {
                // When a MethodCallsLogger is given, approveCall lets each named method run only
                // once per event dispatch, even if several adapters report the same receiver.
                if (!hasLogger || logger.approveCall("onLifecycleStart", 1)) {
                    this.mReceiver.onLifecycleStart();
                    return;
                }
                return;
            }
            if (event == Lifecycle.Event.ON_STOP && (!hasLogger || logger.approveCall("onLifecycleStop", 1))) {
                this.mReceiver.onLifecycleStop();
            }
        }
    }
}
