/*
 * Chooses and applies the app's display locale. The single instance is created on first use. It
 * reads a language tag such as "ru-RU" from the default shared preferences under LOCALE_KEY, or
 * falls back to the system's current language when the user is locked or the preferences throw.
 * updateLanguage then splits the tag into language and country and installs that Locale as the
 * process default and in the resource configuration. getCurrentLocale and getCurrentLanguage
 * supply the fallback from the system default.
 */
package ru.dravera.hpsp;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleManager
{
    private static LocaleManager instance;

    public static LocaleManager getInstance() {
        if ( null == LocaleManager.instance) {
            LocaleManager.instance = new LocaleManager();
        }

        return LocaleManager.instance;
    }

    public static final String LOCALE_KEY = "locale_override";

    public static final String RU_RU_LOCALE = "ru-RU";
    public static final String EN_US_LOCALE = "en-US";

    /**
     * Set new Locale with context
     */
    public Context updateLanguage(Context context)
    {
        // reads the locale saved in shared preferences
        return updateLanguage(context, getSavedLanguage(context));
    }

    /**
     * Set new Locale with context
     */
    public Context updateLanguage(Context context, String language)
    {
        Locale loc;
        Configuration config = context.getResources().getConfiguration();
        // A null or empty tag falls back to the current locale, and so does any tag that does not
        // split into exactly two parts, such as "en" or "zh-Hant-TW".
        if (!TextUtils.isEmpty(language)) {
            String lang_country[]=LocaleTagToLangCountry(language);
            if (lang_country.length==2) loc = new Locale(lang_country[0], lang_country[1]);
            else loc = getCurrentLocale(context); //   если язык не указан явно уст. текущий...
        } else loc = getCurrentLocale(context);

        // From API 24 the locale is set as a one-element default LocaleList, and a new context
        // carrying the updated configuration is returned. Older versions change the shared
        // Resources in place and return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList ll=new LocaleList(loc);//создание списка в единственном экземпляре...
            LocaleList.setDefault(ll);
            config.setLocale(loc);
            context = context.createConfigurationContext(config);
        } else {
            Locale.setDefault(loc);
            config.locale = loc;
            context.getResources().updateConfiguration(config, null);
        }
        return context;
    }

    public Locale getCurrentLocale(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? LocaleList.getDefault().get(0)
                : Locale.getDefault();
    }

    public String getSavedLanguage(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            UserManager um = context.getSystemService(UserManager.class);
            // Before the user unlocks the device, the credential-protected storage behind the
            // default shared preferences cannot be read, so the current language is used instead.
            if(um ==null || !um.isUserUnlocked()){// Проверка, загружен ли пользователь
                return getCurrentLanguage(context);
            }
        }
        String lang;
        try {
            lang= PreferenceManager.getDefaultSharedPreferences(context).getString(LOCALE_KEY, getCurrentLanguage(context));
        } catch (IllegalStateException ex){
            lang = getCurrentLanguage(context);
        }
        return lang;
    }

    public String getCurrentLanguage(Context context){
        String LangTag="";
        Locale loc=getCurrentLocale(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            LangTag=loc.toLanguageTag();
        }
        else LangTag=LangCountryToLocaleTag(loc.getLanguage(),loc.getCountry());
        return LangTag;
    }

    //   ru-RU ---> {ru, RU}
    private String[] LocaleTagToLangCountry(String LocaleTag){
        return TextUtils.split(LocaleTag,"-");
    }

    private String LangCountryToLocaleTag(String Lang,String Country){
        return  TextUtils.join("-",new String[]{Lang,Country});
    }

}
