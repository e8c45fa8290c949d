// Stand-in for the platform's configuration system (outside code, not available here): a
// configuration item is read from the Java system property of the same name.
package com.qualara.configsys;

import org.apache.log4j.Logger;

/**
 * Configuration items, read from system properties.
 */
public final class Configuration
{
    private Configuration()
    {
    }

    /**
     * @param key the item name, e.g. <code>adv.realtime.rowLimit.default</code>
     * @param defaultValue the value when the property is not set
     * @return the property as a number; a value that is not a number gives the default
     */
    public static int getPropertyValue(String key, int defaultValue)
    {
        String value = System.getProperty(key);
        if (value == null || value.trim().isEmpty())
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            Logger.getLogger(Configuration.class).warn("Setting " + key + " is not a number: " + value);
            return defaultValue;
        }
    }
}
