// Stand-in for the platform's web-service security helper (security framework, not available
// here): puts a security token (the signed-in subject, or a user name and password) into a
// client's request context, where the repository client stand-in checks it.
package com.qualara.security.ws.jaxws;

import com.qualara.security.core.Subject;

import javax.xml.ws.BindingProvider;

/**
 * Adds security tokens to web-service clients.
 */
public final class WSSecurityUtil
{
    /** Request-context key of the subject a binary security token stands for. */
    public static final String SUBJECT_TOKEN = "adv.ws.security.subject";
    /** Request-context key of the user name of a username token. */
    public static final String USERNAME_TOKEN = "adv.ws.security.username";
    /** Request-context key of the password of a username token. */
    public static final String PASSWORD_TOKEN = "adv.ws.security.password";

    private WSSecurityUtil()
    {
    }

    /** Authenticates the client's requests as the subject. */
    public static void addBinarySecurityToken(BindingProvider client, Subject subject)
    {
        client.getRequestContext().remove(USERNAME_TOKEN);
        client.getRequestContext().put(SUBJECT_TOKEN, subject);
    }

    /** Authenticates the client's requests with a user name and password. */
    public static void addUsernameToken(BindingProvider client, String username, String password)
    {
        client.getRequestContext().remove(SUBJECT_TOKEN);
        client.getRequestContext().put(USERNAME_TOKEN, username);
        client.getRequestContext().put(PASSWORD_TOKEN, password);
    }
}
