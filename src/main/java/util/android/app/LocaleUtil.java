package util.android.app;

import android.content.Context;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Country and language of the app's configuration and of the system settings.
 */
public class LocaleUtil {

    private LocaleUtil() {
    }

    private static Locale getLocale(Context context) {
        // The app's own configuration, which may differ from the system setting.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null ? Locale.getDefault() : locale;
    }

    public static String getCountry(Context context) {
        return getLocale(context).getCountry();
    }

    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    /** The language chosen in the system settings, e.g. "en_US". */
    public static String getSettingLanguage(Context context) {
        // The system resources ignore any locale override made by the app.
        Locale locale = Resources.getSystem().getConfiguration().locale;
        // Locale.toString joins language and country, e.g. "en_US".
        return (locale == null ? Locale.getDefault() : locale).toString();
    }
}
