// Stand-in for the platform's web-service call context (security framework, not available here):
// the locale of the calling thread.
package com.qualara.security.ws.context;

import java.util.Locale;

/**
 * Per-thread call context: the locale texts are given in.
 */
public class BaseContext
{
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

    /**
     * The locale set for this thread, or the default locale when none was set.
     */
    public static Locale getLocale()
    {
        Locale locale = LOCALE.get();
        return locale == null ? Locale.getDefault() : locale;
    }

    /**
     * Sets the thread's locale from its name, for example "en_US".
     */
    public static void setI18nText(String localeName)
    {
        String[] parts = localeName.split("_", 3);
        Locale locale;
        if (parts.length == 1)
        {
            locale = new Locale(parts[0]);
        }
        else if (parts.length == 2)
        {
            locale = new Locale(parts[0], parts[1]);
        }
        else
        {
            locale = new Locale(parts[0], parts[1], parts[2]);
        }
        LOCALE.set(locale);
    }
}
