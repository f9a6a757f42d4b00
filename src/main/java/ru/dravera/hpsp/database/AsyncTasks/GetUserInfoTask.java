/*
 * Fetches the user's profile from the web API in the background and uses the reply to keep two
 * deadlines in default shared preferences. The first deadline, UPDATE_DATE, is pushed one month
 * ahead after every successful fetch. While fetches fail, checkDatabaseUpdate warns the user as
 * that deadline nears and, once it passes, deletes the downloaded courses. A successful reply also
 * drives checkSubscription, which fills the subscription status and end-date views on
 * MainActivity. If the subscription is inactive, it triggers a course reset at most once a day
 * through UPDATE_COURSES_DATE. The Context passed to execute() must be a MainActivity, because
 * views, dialogs and the database handler are all reached through that cast.
 */
package ru.dravera.hpsp.database.AsyncTasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.dravera.hpsp.LocaleManager;
import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.api.WebKlinikaApi;
import ru.dravera.hpsp.database.DatabaseHandler;
import ru.dravera.hpsp.model.Course;
import ru.dravera.hpsp.model.UserInfoResponse;
import ru.dravera.hpsp.model.WebclinicServerException;

public class GetUserInfoTask extends AsyncTask<Context, Object, UserInfoResponse> {
    private final String LOG_TAG = getClass().getName();
    /**
     * Days before the deadline at which a warning is shown; the whole-day distance must equal one
     * of these exactly.
     */
    private static final long FIRST_NOTICE_DAYS_COUNT = 7; // 7 дней
    private static final long SECOND_NOTICE_DAYS_COUNT = 3; // 3 дня
    private static final long LAST_NOTICE_DAYS_COUNT = 1; // 1 день
    /**
     * Week counts inserted into the warning text: 3 for the 7-day notice, 4 for the 3-day and
     * 1-day notices.
     */
    private static final int MIN_WEEKS_PASSED = 3;
    private static final int MAX_WEEKS_PASSED = 4;
    /**
     * Preference keys; both dates are stored as Date.toString() text and parsed back with the
     * matching English pattern.
     */
    public static final String UPDATE_DATE = "update_date";
    public static final String UPDATE_COURSES_DATE = "update_courses_date";
    public static final String NOTICE_STATE = "notice_state";
    /**
     * Set at the start of doInBackground and read by every helper, so no helper may run before it.
     */
    private Context context;

    @Override
    protected UserInfoResponse doInBackground(Context... params) {
        context = params[0];
        WebKlinikaApi webKlinikaApi = new WebKlinikaApi(context);
        // Without a session id, the status and date views are hidden on the UI thread; the fetch
        // below still runs.
        if (webKlinikaApi.getSid() == null) {
            final TextView subscriptionStatus = ((MainActivity) context).findViewById(R.id.subscription_status);
            final TextView subscriptionDate = ((MainActivity) context).findViewById(R.id.subscription_date);
            ((MainActivity) context).runOnUiThread(() -> {
                if (subscriptionStatus.getVisibility() == View.VISIBLE)
                    subscriptionStatus.setVisibility(View.INVISIBLE);
                if (subscriptionDate.getVisibility() == View.VISIBLE)
                    subscriptionDate.setVisibility(View.INVISIBLE);
            });
        }
        UserInfoResponse userInfoResponse = getUserInfo(webKlinikaApi);
        // A null reply covers network, server and JSON failures alike; only then is the offline
        // deadline checked.
        if (userInfoResponse == null) {
            checkDatabaseUpdate();
            return null;
        }
        // The one-month deadline is moved before the subscription check, so every successful fetch
        // restarts the offline grace period.
        updateNextDate();
        checkSubscription(userInfoResponse);
        return userInfoResponse;
    }

    private void checkDatabaseUpdate() {
        Date actualDate = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key or unparseable text leaves updateDate null, which the last branch treats
        // like a first run.
        String updateDateString = prefs.getString(UPDATE_DATE, null);
        Date updateDate = null;
        try {
            if (updateDateString != null)
                updateDate = dateFormat.parse(updateDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (updateDate != null) {
            // The deadline has passed, so courses are deleted and the key is removed, since
            // putString with null removes the key. The next offline run therefore takes the null
            // branch and sets a fresh deadline a month out.
            if (updateDate.before(actualDate)) {
                updateDatabase();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(UPDATE_DATE, null);
                editor.apply();
            } else {
                long diffInMillies = Math.abs(updateDate.getTime() - actualDate.getTime());
                // The distance is truncated to whole days, so 7 days 20 hours counts as 7,
                // matching the first notice.
                long diff = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
                if ((diff == FIRST_NOTICE_DAYS_COUNT) || (diff == SECOND_NOTICE_DAYS_COUNT) || (diff == LAST_NOTICE_DAYS_COUNT)) {
                    long noticeState = prefs.getLong(NOTICE_STATE, 0);
                    // NOTICE_STATE remembers the last notice shown, so the 7-day and 3-day notices
                    // appear once each; the 1-day notice repeats on every run that day. For
                    // example, with 3 days left and a stored 7, it stores 3 and shows the message
                    // once.
                    if ((diff != LAST_NOTICE_DAYS_COUNT) && diff == noticeState)
                        return;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(NOTICE_STATE, diff);
                    editor.apply();
                    // For example, with 3 or 1 days left the message reports 4 weeks, and with 7
                    // days left it reports 3.
                    int wCount = (diff == SECOND_NOTICE_DAYS_COUNT) || (diff == LAST_NOTICE_DAYS_COUNT) ?
                            MAX_WEEKS_PASSED : MIN_WEEKS_PASSED;
                    String message = String.format(context.getString(R.string.subscription_update_err_msg), wCount);
                    ((MainActivity) context).startTask(null);
                    ((MainActivity) context).messageTask(null, message);
                    ((MainActivity) context).runOnUiThread(() -> ((MainActivity) context).dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true));

                }
            }
        } else {
            // There is no stored deadline, so courses are deleted at once and a new deadline one
            // month out is written.
            updateDatabase();
            updateNextDate();
        }
    }

    /**
     * Stores now plus one calendar month in Date.toString() form, the same form the English parse
     * pattern reads back.
     */
    private void updateNextDate() {
        Calendar nextUpdateDate = Calendar.getInstance();
        nextUpdateDate.setTime(Calendar.getInstance().getTime());
        nextUpdateDate.add(Calendar.MONTH, 1);
        String nextDate = nextUpdateDate.getTime().toString();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(UPDATE_DATE, nextDate);
        editor.apply();
        Log.d(LOG_TAG, "Next update date is " + nextDate);
    }

    /**
     * Deletes every course returned by getApiCourses except DEFINED and USER types, all in one
     * transaction. Per-course failures are logged and skipped.
     */
    private void updateDatabase() {
        DatabaseHandler dbh = ((MainActivity) context).getDatabaseHandler();
        SQLiteDatabase db = dbh.getWritableDatabase();
        List<Course> courses = dbh.getApiCourses(db);
        int iter = 0;
        db.beginTransaction();
        for (Course course : courses) {
            if ((course.getType() == Course.Type.DEFINED) || (course.getType() == Course.Type.USER))
                continue;
            try {
                iter += dbh.deleteCourse(db, course.getId());
            } catch (Exception e) {
                Log.e(LOG_TAG, "deleteCourse error:");
                Log.e(LOG_TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        // The transaction is marked successful only if at least one row was deleted; otherwise
        // endTransaction rolls back.
        if (iter > 0)
            try {
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(LOG_TAG, "setTransactionSuccessful error:");
                Log.e(LOG_TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }
        try {
            db.endTransaction();
            db.close();
        } catch (Exception e) {
            Log.e(LOG_TAG, "endTransaction error:");
            Log.e(LOG_TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
        // The play list is reloaded only when something was actually deleted.
        if (iter > 0)
            ((MainActivity) context).changeFragment(TypeEnum.PLAY_LIST, -1);
    }

    /**
     * Returns true when the stored date is absent, unparseable or already past; it shares the
     * Date.toString() pattern with checkDatabaseUpdate.
     */
    private boolean isNeedUpdate(String dateString) {
        Date actualDate = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy", Locale.ENGLISH);
        Date date = null;
        try {
            if (dateString != null)
                date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            return date.before(actualDate);
        }
        return true;
    }

    /**
     * The status line is always made visible. An inactive subscription shows the inactive text and
     * hides the end date. An active one shows the end date only when the reply carries one.
     */
    private void checkSubscription(UserInfoResponse userInfoResponse) {
        final TextView subscriptionStatus = ((MainActivity) context).findViewById(R.id.subscription_status);
        final TextView subscriptionDate = ((MainActivity) context).findViewById(R.id.subscription_date);
        ((MainActivity) context).runOnUiThread(() -> {
            if (subscriptionStatus.getVisibility() == View.INVISIBLE)
                subscriptionStatus.setVisibility(View.VISIBLE);
        });
        if (!userInfoResponse.isSubscriptionActive()) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final String updateCoursesDateString = prefs.getString(UPDATE_COURSES_DATE, null);
            // The course reset is throttled to once per day by writing UPDATE_COURSES_DATE one day
            // ahead after each reset.
            if (isNeedUpdate(updateCoursesDateString)) {
                resetCourses();
                Calendar nextUpdateDate = Calendar.getInstance();
                nextUpdateDate.setTime(Calendar.getInstance().getTime());
                nextUpdateDate.add(Calendar.DATE, 1);
                String nextDate = nextUpdateDate.getTime().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(UPDATE_COURSES_DATE, nextDate);
                editor.apply();
                Log.d(LOG_TAG, "Next course update date is " + nextDate);
            }
            ((MainActivity) context).runOnUiThread(() -> {
                subscriptionStatus.setText(String.format(context.getString(R.string.subscription_status), context.getString(R.string.subscription_inactive)));
                if (subscriptionDate.getVisibility() == View.VISIBLE)
                    subscriptionDate.setVisibility(View.INVISIBLE);
            });
            return;
        }
        ((MainActivity) context).runOnUiThread(() -> subscriptionStatus.setText(String.format(context.getString(R.string.subscription_status), context.getString(R.string.subscription_active))));
        if (userInfoResponse.getSubscriptionEnd() == null) {
            ((MainActivity) context).runOnUiThread(() -> {
                if (subscriptionDate.getVisibility() == View.VISIBLE)
                    subscriptionDate.setVisibility(View.INVISIBLE);
            });
            return;
        }
        ((MainActivity) context).runOnUiThread(() -> {
            if (subscriptionDate.getVisibility() == View.INVISIBLE)
                subscriptionDate.setVisibility(View.VISIBLE);
        });
        setSubscriptionDate(userInfoResponse.getSubscriptionEnd(), subscriptionDate);
    }

    private void resetCourses() {
        ((MainActivity) context).showCoursesUpdateFragment(null, false, null);
    }

    /**
     * Parses a yyyyMMdd string and shows it as dd.MM.yyyy for ru-RU or MM.dd.yyyy for en-US. For
     * any other language the text is left as it was.
     */
    private void setSubscriptionDate(String dateString, final TextView subscriptionDate) {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        try {
            Date date = dateFormat.parse(dateString);
            if (date == null)
                return;
            String localeLang = LocaleManager.getInstance().getCurrentLanguage(context);
            DateFormat df = null;
            if (localeLang.equals("ru-RU"))
                df = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            else if (localeLang.equals("en-US"))
                df = new SimpleDateFormat("MM.dd.yyyy", Locale.getDefault());
            if (df != null) {
                final DateFormat finalDf = df;
                ((MainActivity) context).runOnUiThread(() -> subscriptionDate.setText(String.format(context.getString(R.string.subscription_date), finalDf.format(date))));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the request throws, returns nothing, or the body cannot be mapped by Gson
     * into UserInfoResponse.
     */
    private UserInfoResponse getUserInfo(WebKlinikaApi wa) {
        WebKlinikaApi.UserInfoRequest r1 = wa.new UserInfoRequest();
        String res = null;
        try {
            res = r1.getResponse(wa);
        } catch (IOException | WebclinicServerException e) {
            e.printStackTrace();
        }
        UserInfoResponse userInfoResponse = null;
        if (res == null)
            return null;
        Gson gson = new Gson();
        try {
            userInfoResponse = gson.fromJson(res, UserInfoResponse.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return userInfoResponse;

    }

}
