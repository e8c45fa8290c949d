// Stand-in for the platform's access checker (security framework, not available here):
// a principal is restricted when its subject says so.
package com.qualara.security.access;

import com.qualara.security.core.Subject;

/**
 * Answers access questions about a subject.
 */
public class AccessChecker
{
    /**
     * A subject marked restricted at sign-in, or no subject at all, is restricted.
     */
    public boolean isRestrictedPrincipal(Subject subject)
    {
        return subject == null || subject.isRestricted();
    }
}
