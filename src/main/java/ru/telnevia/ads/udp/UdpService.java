/*
 * Runs a UdpReceiverTask for each queued intent that carries both a WORD string and a RECEIVER
 * ResultReceiver, on the IntentService worker thread; the fixed MAX_COUNT limit is exposed through
 * getLimit and its Companion mirror.
 */
package ru.telnevia.ads.udp;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UdpService extends IntentService {
    private static final String EXTRA_RECEIVER = "RECEIVER";
    private static final String EXTRA_WORD = "WORD";
    private static final int MAX_COUNT = 200;
    public static final Companion Companion = new Companion(null);
    private UdpReceiverTask currentTask;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getLimit() {
            return UdpService.getLimit();
        }
    }

    public static final int getLimit() {
        return MAX_COUNT;
    }

    public UdpService() {
        super("UdpService");
    }

    public void onDestroy() {
        System.out.println("UdpService onDestroy!!!");
        super.onDestroy();
    }

    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            String word = intent.getStringExtra(EXTRA_WORD);
            ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            // If either extra is missing, the intent is skipped and only the end message is
            // printed.
            if (!(word == null || resultReceiver == null)) {
                this.currentTask = new UdpReceiverTask(word, resultReceiver, this);
                // Runs synchronously on the worker thread, so the next intent waits until this
                // task finishes; currentTask keeps only the latest task.
                this.currentTask.run();
            }
        }
        System.out.println("onHandleIntent end!!!");
    }
}
