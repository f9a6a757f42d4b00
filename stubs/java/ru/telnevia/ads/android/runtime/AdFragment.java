package ru.telnevia.ads.android.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.telnevia.ads.R;
import ru.telnevia.ads.manager.AdManager;
import ru.telnevia.ads.model.AdModel;

/**
 * Stand-in for the ad and statistics library's ad fragment (that library and its server are not
 * here): shows the stored ad of an adId, and the pushes that come for it while it is open.
 */
public final class AdFragment extends Fragment {
    public static final Companion companion = new Companion();
    /**
     * The ad that an open ad screen shows, or null: pushes for it come as a broadcast instead of a
     * notification.
     */
    public static volatile String currentAdId;

    private static final String ACTION_PUSH = "ru.telnevia.ads.action.PUSH";
    private static final String EXTRA_PUSH_PAYLOAD = "pushPayload";
    private static final String ARG_AD_ID = "adId";
    private static final String ARG_SC_ID = "scId";

    private AdManager adManager;
    private TextView pushTextView;
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushPayload payload = intent.getParcelableExtra(EXTRA_PUSH_PAYLOAD);
            if (payload != null && pushTextView != null) {
                pushTextView.setText(payload.getTitle() + "\n" + payload.getBody());
                pushTextView.setVisibility(View.VISIBLE);
            }
        }
    };

    public static Intent createPushBroadcast(Context context, PushPayload payload) {
        Intent intent = new Intent(ACTION_PUSH);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_PUSH_PAYLOAD, payload);
        return intent;
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
    }

    /**
     * The fragment keeps no back stack of its own, so Back is left to the activity.
     */
    public boolean handleBackPressed() {
        return false;
    }

    private String getAdId() {
        return requireArguments().getString(ARG_AD_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pushTextView = view.findViewById(R.id.adPushTextView);
        // Without a manager (no server settings stored) the database is not opened and the screen
        // stays empty.
        if (adManager != null) {
            for (AdModel ad : adManager.getDatabase().adDao().getAllAds()) {
                if (ad.adId.equals(getAdId())) {
                    ((TextView) view.findViewById(R.id.adNameTextView)).setText(ad.name);
                    ((TextView) view.findViewById(R.id.adContentTextView)).setText(ad.content);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        currentAdId = getAdId();
        IntentFilter filter = new IntentFilter(ACTION_PUSH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(pushReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        requireContext().unregisterReceiver(pushReceiver);
        if (getAdId().equals(currentAdId)) {
            currentAdId = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        pushTextView = null;
        super.onDestroyView();
    }

    public static final class Companion {
        private Companion() {
        }

        public AdFragment newInstance(String adId, Integer scId) {
            Bundle arguments = new Bundle();
            arguments.putString(ARG_AD_ID, adId);
            if (scId != null) {
                arguments.putInt(ARG_SC_ID, scId);
            }
            AdFragment fragment = new AdFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
