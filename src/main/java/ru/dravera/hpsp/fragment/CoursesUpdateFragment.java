/*
 * Shows the progress of a background course sync and turns its outcome into screen text, analytics
 * events and a fragment result. When the view is built, updateCourses checks for a session id,
 * then starts a SyncCoursesTask or attaches to a running or finished one as its listener. The
 * task's callbacks drive the progress bar and the final message. resumeSync parks the worker
 * thread on an exchanger until the Retry or Cancel button hands it a decision. Closing publishes a
 * boolean under resultKey when one is set, then either pops the back stack or returns to the
 * playlist screen.
 */
package ru.dravera.hpsp.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.Exchanger;

import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.YandexAppMetricaAccessor;
import ru.dravera.hpsp.api.WebKlinikaApi;
import ru.dravera.hpsp.model.SyncCoursesListener;
import ru.dravera.hpsp.model.SyncCoursesProgress;
import ru.dravera.hpsp.model.SyncCoursesResult;
import ru.dravera.hpsp.model.SyncCoursesTask;

public class CoursesUpdateFragment extends Fragment implements SyncCoursesListener, IOnBackPressed {
    /**
     * Result key handed to the authorization dialog when no session id is stored.
     */
    private final String toCoursesUpdateResultKey = "toCoursesUpdate";

    private boolean isCancelable;
    private TextView captionTextView;
    private TextView messageTextView;
    private ProgressBar progressBar;
    private Button retryButton;
    private Button cancelButton;
    private Button okButton;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SyncCoursesTask syncCoursesTask = null;
    private MainActivity mainActivity = null;
    /**
     * When true, a successful sync closes the fragment at once instead of waiting for OK.
     */
    private Boolean autoClose = true;
    /**
     * Key under which the parent fragment manager receives the outcome; when null, no result is
     * sent and closing goes to the playlist screen instead of popping the back stack.
     */
    private String resultKey = null;
    public static final String RESULTKEY = "syncResult";
    /**
     * Carries the user's decision from the UI thread to the worker parked in resumeSync: true from
     * Retry, false from cancelSync.
     */
    private Exchanger<Boolean> resumeExchanger = new Exchanger<>();
    /**
     * True only while the worker is blocked in the exchanger; volatile because the UI thread reads
     * it to check that an exchange has a partner, since exchanging without one would block the UI
     * thread.
     */
    private volatile boolean waitingExchange = false;
    /**
     * Counts how often the task has changed the progress maximum, which picks the message shown in
     * onProgressUpdate.
     */
    private int step = 0;

    private static final String ARG_CANCELABLE = "cancelable";

    /**
     * Used by the fragment manager when it recreates the fragment; isCancelable comes back from
     * the arguments, and updateCourses creates a fresh task.
     */
    public CoursesUpdateFragment() {
    }

    /**
     * The flag goes into the arguments so it survives recreation, while the task lives only in the
     * field; the object must be a SyncCoursesTask or null or the cast throws.
     */
    public CoursesUpdateFragment(boolean isCancelable, Object syncCoursesTaskObject) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_CANCELABLE, isCancelable);
        setArguments(args);
        this.syncCoursesTask = (SyncCoursesTask)syncCoursesTaskObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments mean the sync can't be cancelled.
        isCancelable = getArguments() != null && getArguments().getBoolean(ARG_CANCELABLE);
        FragmentActivity activity = getActivity();
        if (activity != null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coursesupdate, container, false);
        captionTextView = view.findViewById(R.id.textView2);
        messageTextView = view.findViewById(R.id.messageTextView);
        progressBar = view.findViewById(R.id.progressBar);
        // Stays indeterminate until the task's second change of the maximum, when the course count
        // is shown.
        progressBar.setIndeterminate(true);
        retryButton = view.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(clickListener);
        retryButton.setEnabled(false);
        cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(clickListener);
        cancelButton.setEnabled(isCancelable);
        okButton = view.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(clickListener);
        okButton.setEnabled(false);

        // The sync needs the activity's database handler and authorization dialog, so it starts
        // only under MainActivity; it runs here because updateCourses writes to the views just
        // found.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity)getActivity();
            updateCourses();
        }
        return view;
    }
    public void setCancelable(boolean cancelable) {
    }

    private void updateCourses() {
        WebKlinikaApi webKlinikaApi = new WebKlinikaApi(mainActivity);
        // Without a session id the sync can't call the API, so the user is sent to log in and the
        // screen stays idle.
        if(null == webKlinikaApi.getSid()) {
            Toast.makeText(mainActivity, R.string.authorization_required, Toast.LENGTH_LONG).show();
            mainActivity.showAuthorizationDialog(toCoursesUpdateResultKey);
        }
        else {
            captionTextView.setText(R.string.updating_courses_database);
            messageTextView.setText(R.string.update_is_launching);
            // A task passed to the constructor is reused; otherwise a new one is built from the
            // activity's database handler and the API client.
            if (syncCoursesTask == null)
                syncCoursesTask = new SyncCoursesTask(mainActivity.getDatabaseHandler(),webKlinikaApi);
            syncCoursesTask.setListener(this);
            // An AsyncTask can be executed only once, so execute runs only from the PENDING state;
            // a running task just gets this listener, and a finished one shows the completed
            // state.
            if (!(syncCoursesTask.getStatus() == AsyncTask.Status.RUNNING || syncCoursesTask.getStatus() == AsyncTask.Status.FINISHED))
                syncCoursesTask.execute(new Void[0]);
            else if (syncCoursesTask.getStatus() == AsyncTask.Status.FINISHED) {
                this.captionTextView.setText(R.string.download_completed);
                this.okButton.setEnabled(true);
                this.cancelButton.setEnabled(false);
            }
        }
    }
    public void setAutoClose(Boolean autoClose) {
        this.autoClose = autoClose;
    }

    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }

    @Override
    public void onPreExecute() {
        step = 0;//step becomes 1 only after the first change of the progress maximum
    }

    @Override
    public void onProgressUpdate(SyncCoursesProgress progress)  {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                this.progressBar.setProgress(progress.getProgress());
                if (this.progressBar.getMax() != progress.getDest()) {
                    step++;
                    this.progressBar.setMax(progress.getDest());
                    if (step==1)
                        this.messageTextView.setText(R.string.calculating_courses);
                    else if (step==2) {
                        this.progressBar.setIndeterminate(false);
                        this.messageTextView.setText(String.format(getString(R.string.downloading_n_courses), progress.getDest()));
                    }
                }
                if (step>=2 && progress.getProgress()>0) {
                    this.messageTextView.setText(String.format(getString(R.string.processed_x_from_n_courses), progress.getProgress(), progress.getDest()));
                }
            });
        }
    }

    @Override
    public void onPostExecute(SyncCoursesResult result) {
        this.captionTextView.setText(R.string.download_completed);
        if (result.getErrorCode() == SyncCoursesTask.CANCEL_ERROR_CODE) {
            this.messageTextView.setText(getString(R.string.update_cancelled));
            setFragmentResult(false);
            if (mFirebaseAnalytics !=null)
                mFirebaseAnalytics.logEvent("SyncCoursesCancelled", null);
            YandexAppMetricaAccessor.reportEvent("SyncCoursesCancelled", null);
            closeFragment();
        }
        else if (result.getErrorCode() < 0) {
            String mes = "UPDATE_ERROR";
            // A bar still at a maximum of 0 or Integer.MAX_VALUE is reset to 0 of 100, so the
            // error screen shows an empty determinate bar.
            if (this.progressBar.getMax() == Integer.MAX_VALUE || this.progressBar.getMax() == 0) {
                this.progressBar.setIndeterminate(false);
                this.progressBar.setMax(100);
                this.progressBar.setProgress(0);
            }
            this.captionTextView.setText(R.string.download_error);
            // Codes not matched below keep the generic try-again text and the UPDATE_ERROR event
            // name.
            int id = R.string.update_error_try_again;
            if (result.getErrorCode() == SyncCoursesTask.NET_ERROR_CODE) {
                id = R.string.error_connection;
                mes = "NET_ERROR";
            }
            else if (result.getErrorCode() == SyncCoursesTask.NET_SERVER_ERROR_CODE) {
                id = R.string.error_server;
                mes = "NET_SERVER_ERROR";
            }
            else if (result.getErrorCode() == SyncCoursesTask.NET_SESSION_ERROR_CODE) {
                // A session error drops the stored token and sid, so the next updateCourses sends
                // the user to authorization.
                WebKlinikaApi.removeAuthTokenAndSid(getContext());
                id = R.string.error_session;
                mes = "NET_SESSION_ERROR";
            }
            else if (result.getErrorCode() == SyncCoursesTask.NET_API_ERROR_CODE) {
                id = R.string.error_api_version;
                mes = "NET_API_ERROR";
            }
            else if (result.getErrorCode() == SyncCoursesTask.JSON_ERROR_CODE) {
                id = R.string.error_json;
                mes = "JSON_ERROR";
            }
            else if (result.getErrorCode() == SyncCoursesTask.SQL_ERROR_CODE) {
                id = R.string.error_sql;
                mes = "SQL_ERROR";
            }
            else if (result.getErrorCode() == SyncCoursesTask.UNKNOWN_ERROR_CODE) {
                id = R.string.error_unknown;
                mes = "UNKNOWN_ERROR";
            }
            this.messageTextView.setText(id);
            setFragmentResult(false);
            if (mFirebaseAnalytics != null) {
                Bundle params = new Bundle();
                params.putString("ErrorEventData", mes);
                this.mFirebaseAnalytics.logEvent("ErrorSyncCourses", params);
            }
            YandexAppMetricaAccessor.reportEvent("ErrorSyncCourses", String.format("{\"ErrorEventData\": \"%s\"}", mes));
            // After an error the fragment stays open until OK is pressed, and Cancel is disabled
            // because the task has ended.
            this.okButton.setEnabled(true);
            this.cancelButton.setEnabled(false);
        }
        else {//sync is successfully
            setFragmentResult(true);
            if (autoClose)
                closeFragment();
            else {
                // Shows the number of synced courses against the bar's last maximum.
                this.messageTextView.setText(String.format(getString(R.string.processed_x_from_n_courses), result.getCourses().size(), progressBar.getMax()));
                this.okButton.setEnabled(true);
                this.cancelButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onCancelled() {
        // A cancelled task reports false to the result listener and leaves the screen.
        setFragmentResult(false);
        closeFragment();
    }

    @Override
    public boolean resumeSync() {
        boolean res = false;
        Activity activity = getActivity();
        if (activity == null)
            return false;
        final CharSequence message = this.messageTextView.getText();
        activity.runOnUiThread(() -> {
            retryButton.setEnabled(true);
            messageTextView.setText(R.string.error_sync_general);
        });

        try {
            waitingExchange = true;
            // Returns the value the UI thread passes in; if this thread is interrupted, res keeps
            // false.
            res = resumeExchanger.exchange(null);
            waitingExchange = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        activity.runOnUiThread(() -> {
            messageTextView.setText(message);
            retryButton.setEnabled(false);
        });
        return res;
    }

    @Override
    public boolean onBackPressed() {
        if(syncCoursesTask != null)
            cancelSync();
        closeFragment(); //можно закрыть фрагмент без остановки потока, но будет видно в фоне |= делаем обязательно закрытие потока
        return true;
    }
    /**
     * Navigation is posted to the UI thread so this can be called from any thread; without an
     * activity nothing happens.
     */
    private void closeFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (resultKey == null && activity instanceof MainActivity)
                    ((MainActivity) activity).changeFragment(TypeEnum.PLAY_LIST, -1L);
                else
                    activity.getSupportFragmentManager().popBackStack();
            });
        }
    }

    @Override
    public void onDestroy() {
        // The listener is detached first so no later callback reaches a destroyed fragment. A
        // worker parked in resumeSync is interrupted out of the exchanger, so it ends.
        if (syncCoursesTask != null) {
            syncCoursesTask.setListener(null);
            if (!syncCoursesTask.isCancelled()) {
                // mayInterruptIfRunning is true only while the worker waits in the exchanger;
                // otherwise the task is only flagged as cancelled.
                syncCoursesTask.cancel(waitingExchange);
                syncCoursesTask = null;
            }
        }
        super.onDestroy();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonOk:
                    closeFragment();
                    break;
                case R.id.cancelButton:
                    if (syncCoursesTask != null) {
                        cancelSync();
                    }
                    break;
                case R.id.retryButton:
                    if (syncCoursesTask != null) {
                        // Exchanging true releases the parked worker to retry; with no waiting
                        // worker the press does nothing, because exchange would block the UI
                        // thread.
                        if (waitingExchange) {
                            try {
                                resumeExchanger.exchange(true);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    break;
            }
        }
    };
    /**
     * Sends the outcome to the parent fragment manager under resultKey, with the boolean stored
     * under RESULTKEY; nothing is sent without a key or while the fragment isn't added.
     */
    private void setFragmentResult(Boolean result) {
        if (resultKey != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(RESULTKEY, result);
            if (isAdded())
                getParentFragmentManager().setFragmentResult(resultKey, bundle);
        }
    }

    /**
     * A parked worker gets false, so resumeSync returns false to the task; otherwise the task is
     * cancelled without interrupting its thread.
     */
    private void cancelSync() {
        if (waitingExchange) {
            try {
                resumeExchanger.exchange(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        else
            syncCoursesTask.cancel(false);
    }
}
