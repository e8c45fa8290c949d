// Stand-in for the stream engine API (host program, not available here): the factory the app server binds under the JNDI name PSAPI_SessionFactory.
package com.qualara.psapi.ra;

import com.qualara.psapi.session.Session;

import java.util.Locale;

import javax.resource.ResourceException;

/**
 * Opens sessions. A program playing the app server binds one under "PSAPI_SessionFactory".
 */
public class SessionFactory
{
    public Session create(Locale locale) throws ResourceException
    {
        if (locale == null)
            throw new ResourceException("No locale given");
        return new Session(locale);
    }
}
