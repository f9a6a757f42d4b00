/*
 * Loads a login page in a WebView and inspects every redirect URL. A URL carrying both
 * access_token and sid query parameters has them saved through WebKlinikaApi, a Login event is
 * reported, a true result is posted, the screen closes and GetUserInfoTask starts. Other redirects
 * post a false result and load normally. resultKey decides the exit path: with a key, results go
 * to the parent fragment manager and closing pops the back stack; without one, no result is posted
 * and the app returns to PLAY_LIST. The cancel button and back press both go through cancel().
 */
package ru.dravera.hpsp.fragment;

import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.YandexAppMetricaAccessor;
import ru.dravera.hpsp.api.WebKlinikaApi;
import ru.dravera.hpsp.database.AsyncTasks.GetUserInfoTask;

public class WebKlinikaLoginFragment extends Fragment implements IOnBackPressed {
    private final static String LOG_TAG = WebKlinikaLoginFragment.class.getSimpleName();
    /**
     * The activity captured in onCreate. It is still usable after the fragment is closed, when
     * getContext() may return null.
     */
    private Context context;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Null unless setResultKey is called. It must be set before login finishes for any result to
     * be posted.
     */
    private String resultKey = null;
    public static final String RESULTKEY = "loginResult";

    /**
     * Public and without arguments, so the fragment manager can recreate the fragment.
     */
    public WebKlinikaLoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        context = activity;
        if (activity != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_webklinika_login, container, false);

        final WebKlinikaApi webKlinikaApi = new WebKlinikaApi(getContext());
        final WebView webView = view.findViewById(R.id.webview);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(LOG_TAG, "Request " + failingUrl + " failed with error: " + description);
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, "Request " + failingUrl + " failed with error: " + description, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The redirect URL may carry the access token, so it is not logged
                Log.d(LOG_TAG, "Url redirect");

                UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(url);
                // Both parameters are needed; a URL with only one of them is handled as an
                // ordinary redirect.
                if (urlQuerySanitizer.hasParameter("access_token") && urlQuerySanitizer.hasParameter("sid")) {
                    Log.d(LOG_TAG, "Url contained access_token, sid");
                    WebKlinikaApi.saveAccessTokenAndSid(getContext(), urlQuerySanitizer.getValue("access_token"), urlQuerySanitizer.getValue("sid"));

                    if (mFirebaseAnalytics != null) {
                        mFirebaseAnalytics.logEvent("Login", new Bundle());
                    }
                    YandexAppMetricaAccessor.reportEvent("Login", "{}");

                    Toast.makeText(getContext(), R.string.login_successful, Toast.LENGTH_LONG).show();

                    // The result is posted first, while the fragment is still added, because
                    // setFragmentResult does nothing once isAdded() is false.
                    setFragmentResult(true);

                    closeFragment();

                    // Runs after closing, so it uses the activity kept in onCreate rather than
                    // getContext().
                    GetUserInfoTask task = new GetUserInfoTask();
                    task.execute(context);

                    return true;
                }

                // Every non-matching redirect posts false, so a listener may receive several false
                // results before a final true.
                setFragmentResult(false);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        Button cancelButton = view.findViewById(android.R.id.closeButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // The start URL is built by IndexRequest from the device's ANDROID_ID.
        WebKlinikaApi.IndexRequest indexRequest = webKlinikaApi.new IndexRequest(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        webView.loadUrl(indexRequest.buildUri(webKlinikaApi).toString());

        return view;
    }

    public void setResultKey(String key) {
        resultKey = key;
    }

    private void closeFragment() {
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Pops the back stack whenever a result key is set or the host is not a
                // MainActivity.
                if (resultKey==null && activity instanceof MainActivity) {
                    ((MainActivity) activity).changeFragment(TypeEnum.PLAY_LIST, -1);
                } else {
                    activity.getSupportFragmentManager().popBackStack();
                }
            });
        }
    }

    /**
     * Does nothing without a key or once the fragment is detached. The login flag is stored under
     * RESULTKEY.
     */
    private void setFragmentResult(Boolean loggedIn) {
        if (resultKey != null) {
            Bundle result = new Bundle();
            result.putBoolean(WebKlinikaLoginFragment.RESULTKEY, loggedIn);
            if (isAdded()) {
                WebKlinikaLoginFragment.this.getParentFragmentManager().setFragmentResult(resultKey, result);
            }
        }
    }

    /**
     * With a key set, it posts false and recreates the activity, then still posts the switch to
     * PLAY_LIST when the host is a MainActivity. Without a key, only that switch happens.
     */
    void cancel() {
        if (resultKey != null) {
            setFragmentResult(false);
        }

        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            if (resultKey != null) {
                activity.recreate();
            }

            activity.runOnUiThread(() -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).changeFragment(TypeEnum.PLAY_LIST, -1);
                }
            });
        }
    }

    /**
     * Always consumes the back press by treating it as a cancel.
     */
    public boolean onBackPressed() {
        cancel();
        return true;
    }
}
