/*
 * Shows a settings screen with two radio groups, one for the device connection type and one for
 * the app language. A connection type choice goes straight to MainActivity. A language choice
 * first asks for confirmation. On OK it applies the new locale and opens the courses update screen
 * under toSettingsFragmentResultKey. The result that comes back either saves the locale to default
 * shared preferences and recreates the activity, or restores the locale kept in the view model.
 * The ignoreCheckedChanges flag stops both group listeners from reacting while the code itself
 * checks buttons.
 */
package ru.dravera.hpsp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import ru.dravera.hpsp.LocaleManager;
import ru.dravera.hpsp.MainActivity;
import ru.dravera.hpsp.R;
import ru.dravera.hpsp.TypeEnum;
import ru.dravera.hpsp.YandexAppMetricaAccessor;
import ru.dravera.hpsp.device_connection.DeviceConnectionType;
import ru.dravera.hpsp.fragment.viewmodel.SettingsFragmentViewModel;

public class SettingsFragment extends Fragment implements IOnBackPressed {
    /**
     * Serves both as the request key given to showCoursesUpdateFragment and as the key this
     * fragment listens on, so the update result comes back here.
     */
    public static final String toSettingsFragmentResultKey = "toSettings";
    /**
     * Set in onCreateView only when the host is a MainActivity. The listeners, setLang,
     * updateCourses and cancelSetLoc all use it without a null check.
     */
    MainActivity mainActivity = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ProgressDialog coursesUpdateDialog;
    /**
     * Raised while the code checks buttons itself, so the group listeners return early instead of
     * treating the change as a user choice.
     */
    private Boolean ignoreCheckedChanges = false;
    /**
     * Keeps the language in effect before a change, and survives configuration changes. A non-null
     * oldLocale marks a language change that still waits for the update result.
     */
    private SettingsFragmentViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        }

        viewModel = new ViewModelProvider(this).get(SettingsFragmentViewModel.class);

        // The same key that updateCourses passes to
        // showCoursesUpdateFragment. With this fragment as the lifecycle owner, results are
        // delivered only while it is started.
        this.getParentFragmentManager().setFragmentResultListener(toSettingsFragmentResultKey, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                // Acts only when the bundle has syncResult and a language change is pending. Any
                // other result is ignored.
                if (result.containsKey("syncResult") && viewModel.getOldLocale() != null) {
                    if (result.getBoolean("syncResult")) {
                        // On success the current language, already switched by the OK handler in
                        // setLang, is stored under LOCALE_KEY. Clearing oldLocale then marks the
                        // change as done, and recreating the activity reloads its resources.
                        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
                        preferencesEditor.putString(LocaleManager.LOCALE_KEY, LocaleManager.getInstance().getCurrentLanguage(mainActivity));
                        preferencesEditor.apply();
                        viewModel.setOldLocale(null);
                        // If recreating throws, the message is reported to Firebase, when
                        // available, and to AppMetrica, and no exception escapes the callback.
                        try {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.recreate();
                            }
                        } catch (NullPointerException e) {
                            if (mFirebaseAnalytics != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("LocalizedMessage", e.getLocalizedMessage());
                                mFirebaseAnalytics.logEvent("NullPointerException_after_change_lang", bundle);
                            }
                            YandexAppMetricaAccessor.reportEvent("NullPointerException_after_change_lang", String.format("{\"LocalizedMessage\": \"%s\"}", e.getLocalizedMessage()));
                        } catch (IllegalStateException e) {
                            if (mFirebaseAnalytics != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("LocalizedMessage", e.getLocalizedMessage());
                                mFirebaseAnalytics.logEvent("IllegalStateException_after_change_lang", bundle);
                            }
                            YandexAppMetricaAccessor.reportEvent("IllegalStateException_after_change_lang", String.format("{\"LocalizedMessage\": \"%s\"}", e.getLocalizedMessage()));
                        }
                    } else {
                        // A failed update puts the previous language back.
                        cancelSetLoc();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings, container, false);
        // With any other host nothing is preselected or wired, and the bare layout is returned.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                DeviceConnectionType deviceConnectionType = mainActivity.getDeviceConnectionType();
                // These buttons are checked before the listener below is attached, so preselecting
                // the current type makes no setDeviceConnectionType call. A type outside these
                // four leaves the group unchecked.
                if (deviceConnectionType == DeviceConnectionType.audio) {
                    ((RadioButton) view.findViewById(R.id.audioRadioButton)).setChecked(true);
                } else if (deviceConnectionType == DeviceConnectionType.bluetooth) {
                    ((RadioButton) view.findViewById(R.id.bluetoothRadioButton)).setChecked(true);
                } else if (deviceConnectionType == DeviceConnectionType.bluetooth_le) {
                    ((RadioButton) view.findViewById(R.id.bluetoothLERadioButton)).setChecked(true);
                } else if (deviceConnectionType == DeviceConnectionType.bluetooth_dock_station) {
                    ((RadioButton) view.findViewById(R.id.bluetoothDSRadioButton)).setChecked(true);
                }

                RadioGroup radioGroup = view.findViewById(R.id.device_connection_items);
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (ignoreCheckedChanges) return;
                        switch (checkedId) {
                            case R.id.audioRadioButton:
                                mainActivity.setDeviceConnectionType(DeviceConnectionType.audio);
                                break;
                            case R.id.bluetoothRadioButton:
                                mainActivity.setDeviceConnectionType(DeviceConnectionType.bluetooth);
                                break;
                            case R.id.bluetoothLERadioButton:
                                mainActivity.setDeviceConnectionType(DeviceConnectionType.bluetooth_le);
                                break;
                            case R.id.bluetoothDSRadioButton:
                                mainActivity.setDeviceConnectionType(DeviceConnectionType.bluetooth_dock_station);
                                break;
                        }
                    }
                });

                // Both the flag and the order of steps keep this preselection from reaching
                // setLang, because the locale listener is attached afterwards.
                setLocRadioButton(view);
                radioGroup = view.findViewById(R.id.locale_items);
                // Only the two known buttons start a change; any other id does nothing.
                radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    if (ignoreCheckedChanges) return;
                    if (checkedId == R.id.enLocaleRadioButton) {
                        setLang(LocaleManager.EN_US_LOCALE);
                    } else if (checkedId == R.id.ruLocaleRadioButton) {
                        setLang(LocaleManager.RU_RU_LOCALE);
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the locale group's listener is removed here; the device group keeps its listener.
        View view = getView();
        if (view != null) {
            RadioGroup radioGroup = view.findViewById(R.id.locale_items);
            radioGroup.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Checks the button for the current language with the flag raised, so setLang is not called. A
     * language other than the two known ones leaves the group as it is. The view must be non-null.
     */
    private void setLocRadioButton(View view) {
        ignoreCheckedChanges = true;
        String locale = LocaleManager.getInstance().getCurrentLanguage(mainActivity);
        if (locale.equals(LocaleManager.RU_RU_LOCALE)) {
            ((RadioButton) view.findViewById(R.id.ruLocaleRadioButton)).setChecked(true);
        } else if (locale.equals(LocaleManager.EN_US_LOCALE)) {
            ((RadioButton) view.findViewById(R.id.enLocaleRadioButton)).setChecked(true);
        }
        ignoreCheckedChanges = false;
    }

    /**
     * Runs when the confirmation dialog is declined or cancelled. With no activity, it only
     * rechecks the button for currentLanguage and leaves the flag down. The listener then calls
     * setLang with that same value, which returns early. With an activity and a newValue different
     * from currentLanguage, it checks the newValue button under the flag, applies newValue through
     * LocaleManager and recreates the activity. Equal values change nothing.
     */
    private void updateLanguage(String newValue, String currentLanguage, View view) {
        Activity activity = getActivity();
        if (activity == null) {
            if (view == null) {
                return;
            }
            if (currentLanguage.equals(LocaleManager.RU_RU_LOCALE)) {
                ((RadioButton) view.findViewById(R.id.ruLocaleRadioButton)).setChecked(true);
            } else if (currentLanguage.equals(LocaleManager.EN_US_LOCALE)) {
                ((RadioButton) view.findViewById(R.id.enLocaleRadioButton)).setChecked(true);
            }
        } else {
            ignoreCheckedChanges = true;
            if (!newValue.equals(currentLanguage)) {
                if (newValue.equals(LocaleManager.RU_RU_LOCALE)) {
                    ((RadioButton) view.findViewById(R.id.ruLocaleRadioButton)).setChecked(true);
                } else if (newValue.equals(LocaleManager.EN_US_LOCALE)) {
                    ((RadioButton) view.findViewById(R.id.enLocaleRadioButton)).setChecked(true);
                }

                LocaleManager.getInstance().updateLanguage(mainActivity, newValue);
                activity.recreate();
            }
            ignoreCheckedChanges = false;
        }
    }

    /**
     * Stores the current language as oldLocale before comparing. For example, with EN_US_LOCALE
     * current and RU_RU_LOCALE tapped, oldLocale becomes EN_US_LOCALE and the dialog opens. OK
     * applies RU_RU_LOCALE, and a false syncResult later restores EN_US_LOCALE. Tapping the
     * language already in use returns without a dialog.
     */
    private void setLang(String newValue) {

        String currentLanguage = LocaleManager.getInstance().getCurrentLanguage(mainActivity);
        viewModel.setOldLocale(currentLanguage);

        if (viewModel.getOldLocale().equals(newValue)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(R.string.updateCoursesForLocale);
        // The locale is switched before the update starts, so the result handler persists
        // getCurrentLanguage as the new value.
        builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            LocaleManager.getInstance().updateLanguage(mainActivity, newValue);
            updateCourses();
        });
        // Both the cancel button and dismissing the dialog pass the language captured before the
        // dialog opened. getView() may be null by the time they run.
        builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> updateLanguage(newValue, currentLanguage, getView()));
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> updateLanguage(newValue, currentLanguage, getView()));
        builder.show();
    }

    private void updateCourses() {
        // The key tells the update screen where to post its syncResult bundle.
        mainActivity.showCoursesUpdateFragment(toSettingsFragmentResultKey, true, null);
    }

    /**
     * Restores the language recorded in setLang, which the check in the result listener guarantees
     * is non-null, then rechecks its button. oldLocale is left set.
     */
    private void cancelSetLoc() {
        LocaleManager.getInstance().updateLanguage(mainActivity, viewModel.getOldLocale());
        setLocRadioButton(getView());
    }

    /**
     * Always consumes the back press. Navigation runs on the UI thread: a MainActivity host goes
     * to PLAY_LIST, and any other host pops the back stack.
     */
    public boolean onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).changeFragment(TypeEnum.PLAY_LIST, -1);
                } else {
                    activity.getSupportFragmentManager().popBackStack();
                }
            });
        }

        return true;
    }
}
