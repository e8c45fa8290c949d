// Stand-in for the scoring service's thread context helper (host program, not available here):
// turns a "$$bundle/Key" message key into text from resource bundle "bundle" on the class path,
// in the calling thread's locale.
package com.qualara.scoring.context;

import com.qualara.security.ws.context.BaseContext;
import com.qualara.util.text.StringUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Localizes message keys for the current thread.
 */
public final class ThreadContextHelper
{
    /**
     * Marks a key that names a bundle: <code>$$bundle/Key</code>.
     */
    private static final String KEY_PREFIX = "$$";

    private ThreadContextHelper()
    {
    }

    /**
     * Looks the key up in its bundle (in the thread's locale, BaseContext) and fills the <code>{0}</code>,
     * <code>{1}</code>.. placeholders with the arguments. A key without the
     * <code>$$bundle/</code> form, or one the bundle lacks, is used as the text itself.
     *
     * @param key the key, e.g. <code>$$analyticdataview/MissingTables</code>
     * @param args the placeholder values
     * @return the text
     */
    public static String getLocalizedMessage(String key, Object... args)
    {
        String text = key;
        if (key != null && key.startsWith(KEY_PREFIX) && key.indexOf('/') > KEY_PREFIX.length())
        {
            int slash = key.indexOf('/');
            String bundleName = key.substring(KEY_PREFIX.length(), slash);
            String entry = key.substring(slash + 1);
            try
            {
                text = ResourceBundle.getBundle(bundleName, BaseContext.getLocale(), ThreadContextHelper.class.getClassLoader())
                        .getString(entry);
            }
            catch (MissingResourceException e)
            {
                Logger.getLogger(ThreadContextHelper.class).debug("No text for " + key);
            }
        }
        return StringUtil.format(text, args);
    }
}
