/*
 * Hosts one ad full screen. It takes the ad id and optional scId from a restored state bundle or
 * from the launching intent, shows them in an AdFragment placed in the layout container, and
 * closes on its close button. An AdManager is built from the saved API URLs when both exist and is
 * shared with the fragment, which also gets first say on the back key. The nested Companion builds
 * the intents that start it directly or through a notification's pending intent.
 */
package ru.telnevia.ads.android.runtime;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import ru.telnevia.ads.R;
import ru.telnevia.ads.manager.AdManager;
import ru.telnevia.ads.runtime.events.AdPushEvent;

public final class TelneViaAdActivity extends androidx.appcompat.app.AppCompatActivity {
    private AdFragment adFragment;
    private AdManager adManager;
    private String adId;
    /**
     * Boxed so that absent (null) differs from any int value; it is only written to saved state
     * when set.
     */
    private Integer scId;
    private HashMap viewCache;
    public static final TelneViaAdActivity.Companion companion = new TelneViaAdActivity.Companion(null);

    /**
     * Looks each view up once and caches it. A lookup that returns null is stored as null and so
     * is repeated on the next call.
     */
    public View findViewCached(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if(view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onBackPressed() {
        // The fragment may consume the back press. Only when it returns false, or no fragment
        // exists, does the default behaviour run.
        if(this.adFragment != null) {
            AdFragment it = this.adFragment;
            if(it == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            if(it.handleBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_ad);
        SharedPreferences sharedPreferences = this.getSharedPreferences(this.getString(R.string.app_preferences), Context.MODE_PRIVATE);
        String key = this.getString(R.string.api_url);
        String apiUrl = sharedPreferences.getString(key, "");
        key = this.getString(R.string.key_api_url);
        String keyApiUrl = sharedPreferences.getString(key, "");
        // adManager stays null unless both preference values are non-empty. A null manager means
        // no push event is sent and the fragment receives null.
        boolean isEmpty = apiUrl == null || apiUrl.length() == 0;
        if(!isEmpty) {
            isEmpty = keyApiUrl == null || keyApiUrl.length() == 0;
            if(!isEmpty) {
                Context applicationContext = this.getApplicationContext();
                Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
                this.adManager = new AdManager(applicationContext, apiUrl, keyApiUrl);
            }
        }

        ((ImageButton)this.findViewCached(R.id.closeImageButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                TelneViaAdActivity.this.finish();
            }
        });
        // Saved state takes priority, so after recreation the ad shown before stays and the intent
        // block below is skipped.
        if(bundle != null) {
            this.adId = bundle.getString("adId", null);
            Object scId = bundle.get("scId");
            if(scId != null && scId instanceof Integer) {
                this.scId = (Integer)scId;
            }
        }

        // Only reached on a first launch, because a recreated activity already has adId from saved
        // state. The AdPushEvent is therefore sent once per launch, not again after each
        // recreation.
        if(this.adId == null && this.getIntent().hasExtra("adId")) {
            this.adId = this.getIntent().getStringExtra("adId");
            if(this.getIntent().hasExtra("pushPayload")) {
                PushPayload pushPayload = this.getIntent().getParcelableExtra("pushPayload");
                // The event needs all three payload fields, so title and message are checked as
                // well as adId.
                if(pushPayload != null && pushPayload.getAdId() != null && pushPayload.getTitle() != null && pushPayload.getMessage() != null) {
                    AdManager manager = this.adManager;
                    if(manager != null) {
                        String adId = pushPayload.getAdId();
                        if(adId == null) {
                            Intrinsics.throwNpe();
                            throw null;
                        }

                        String title = pushPayload.getTitle();
                        String message = pushPayload.getMessage();
                        manager.sendEvent(new AdPushEvent(adId, title, message));
                    }
                }
            }
        }

        if(this.scId == null && this.getIntent().hasExtra("scId")) {
            // The -1 default only applies if the extra exists but is not an int, since hasExtra
            // was checked first.
            this.scId = this.getIntent().getIntExtra("scId", -1);
        }

        String currentAdId = this.adId;
        if(currentAdId != null) {
            // With no adId from either source, no fragment is added and only the layout with its
            // close button shows.
            AdFragment fragment = AdFragment.companion.newInstance(currentAdId, this.scId);
            this.adFragment = fragment;
            if(fragment != null) {
                fragment.setAdManager(this.adManager);
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                Intrinsics.checkExpressionValueIsNotNull(fragmentManager, "supportFragmentManager");
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Intrinsics.checkExpressionValueIsNotNull(transaction, "fm.beginTransaction()");
                transaction.replace(R.id.is_fragment_layout, fragment);
                transaction.commit();
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkParameterIsNotNull(outState, "outState");
        // adId is written even when null, but scId is left out when null. This matches onCreate,
        // which accepts only an Integer.
        outState.putString("adId", this.adId);
        Number scId = this.scId;
        if(scId != null) {
            outState.putInt("scId", scId.intValue());
        }

        super.onSaveInstanceState(outState);
    }

    public static final class Companion {
        public final void start(Context context, String adId, Integer scId) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(adId, "adId");
            Intent intent = new Intent(context, TelneViaAdActivity.class);
            intent.putExtra("adId", adId);
            if(scId != null) {
                intent.putExtra("scId", scId.intValue());
            }

            context.startActivity(intent);
        }

        /**
         * Builds the target of a notification tap. With an adId it opens this activity carrying
         * the payload, and the request code keeps pending intents for different ads apart. With no
         * adId it opens IntentActivity instead.
         */
        public final PendingIntent createPendingIntent(Context context, String adId, PushPayload pushPayload, int requestCode) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(pushPayload, "pushPayload");
            PendingIntent activity;
            if(adId != null) {
                Intent intent = new Intent(context, TelneViaAdActivity.class);
                intent.putExtra("adId", adId);
                intent.putExtra("pushPayload", pushPayload);
                // FLAG_UPDATE_CURRENT: an existing pending intent with the same request code has
                // its extras replaced by these. FLAG_IMMUTABLE: Android 12 and later refuse a
                // pending intent without a mutability flag from an app targeting them.
                activity = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                // Without an ad, the fixed request code 0 opens the trampoline activity.
                activity = PendingIntent.getActivity(context, 0, new Intent(context, IntentActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            Intrinsics.checkExpressionValueIsNotNull(activity, "PendingIntent.getActivit\u2026tent.FLAG_UPDATE_CURRENT)");
            return activity;
        }

        public static PendingIntent createPendingIntentDefault(TelneViaAdActivity.Companion companion, Context context, String adId, PushPayload pushPayload, int requestCode, int defaultsMask, Object marker) {
            // Bit 8 of defaultsMask marks requestCode as left to its default of 0; for example,
            // mask 8 with requestCode 5 still passes 0.
            return companion.createPendingIntent(context, adId, pushPayload, (defaultsMask & 8) != 0 ? 0 : requestCode);
        }

        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
