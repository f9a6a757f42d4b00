/*
 * Keeps one locale string in an AndroidViewModel, so a fragment can store it and read it back
 * later; getOldLocale returns null until setOldLocale is called.
 */
package ru.dravera.hpsp.fragment.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class SettingsFragmentViewModel extends AndroidViewModel {

    private String oldLocale = null;

    public SettingsFragmentViewModel(Application app) {
        super(app);
    }

    public String getOldLocale() {
        return oldLocale;
    }

    public void setOldLocale(String locale) {
        oldLocale = locale;
    }
}
