// Stand-in for the platform's service registry (server program, not available here): the URL of
// a service comes from the system property adv.service.url.<serviceId>, and by default is
// http://localhost/<serviceId> (this machine).
package com.qualara.capabilities.service;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Service addresses by service id.
 */
public final class ServiceServices
{
    /** Prefix of the settings naming a service's URL. */
    public static final String URL_PROPERTY_PREFIX = "adv.service.url.";

    private ServiceServices()
    {
    }

    /** The URL of a service, e.g. repository/ContentRepository. */
    public static URL getURL(String serviceId)
    {
        String url = System.getProperty(URL_PROPERTY_PREFIX + serviceId, "http://localhost/" + serviceId);
        try
        {
            return new URL(url);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException("Setting " + URL_PROPERTY_PREFIX + serviceId + " is no URL: " + url, e);
        }
    }
}
